package net.dorlavia.lib;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media scanner index one file. The static scanFile connects, scans and disconnects by
 * itself.
 */
public class SingleFileScanner {

	public SingleFileScanner(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
