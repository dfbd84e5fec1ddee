/*
 * Loads one Typeface from assets on first call and caches it; later calls return it whatever
 * assetPath they pass.
 */
package net.dorlavia.util;

import android.content.Context;
import android.graphics.Typeface;

public class TypeFaces {

	private static Typeface typeFace;

	/**
	 * Singleton for the typeFace.
	 */
	public static Typeface getTypeFaceInstance(final Context context, final String assetPath) {
		if (typeFace == null) {
			typeFace = Typeface.createFromAsset(context.getAssets(), assetPath);
		}
		return typeFace;
	}
}
