/*
 * Holds constants shared across the app: intent extra and bundle keys, a request code, a store
 * link, a support address, an app id, a font asset path and a push channel key.
 */
package net.dorlavia.util;

public class Static {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_LOAD_IMAGE = "load_image";

	public static final String URL_CUTOUTCAM_PRO = "http://play.google.com/store/apps/details?id=net.dorlavia.cutoutcamPro";
	public static final String SUPPORT_EMAIL_ADDRESS = "support@mail.example";

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Not final, so any code can change this padding at runtime.
	 */
	public static int COPY_COMPOSITION_REGION_PADDING = 20;

	public static final String CAPSUULA_FONT_PATH = "fonts/Capsuula/Capsuula.ttf";
	
	public static final String PUSH_DEFAULT_CHANNEL_KEY = "default";

	public static final String KEY_SHAPE_ID = "shape_id";

	public static final String KEY_RETURN_SHAPE_ID = "";

	public static final int REQUEST_CODE_CAMERA_ACTIVITY = 23452;

}
