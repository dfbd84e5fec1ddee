/*
 * An abstract camera activity that layers photos, loaded images and shapes into one composition,
 * using freehand cutout paths drawn by touch. onCreate builds the composition, view controller and
 * saver unless the last run crashed. onResume opens a fresh preview, and onPreviewReady sizes
 * everything on its first call and loads any pending image or shape on each call. The top of
 * modeStack decides what drags, drops and long presses do and which controls show. The flags
 * saving, focusing and shootButtonWasPressed keep the self-repeating autofocus timer and shooting
 * from overlapping, so a press made during either is deferred rather than lost.
 */
package net.dorlavia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;
import net.dorlavia.fragment.ShapeGridFragment;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.CutoutPathManager;
import net.dorlavia.lib.DialogBuilder;
import net.dorlavia.lib.Preview;
import net.dorlavia.lib.ShapeDrawable;
import net.dorlavia.lib.SensorImageRotator;
import net.dorlavia.lib.Statistics;
import net.dorlavia.lib.Tools;
import net.dorlavia.lib.TransformableDrawable;
import net.dorlavia.lib.ViewController;
import net.dorlavia.popup.DialogPopup;
import net.dorlavia.popup.ImportImageDialogPopup;
import net.dorlavia.popup.TutorialPopup;
import net.dorlavia.task.BitmapDecodingTask;
import net.dorlavia.task.BitmapSaveTask;
import net.dorlavia.task.CompositionSaver;
import net.dorlavia.util.Animator;
import net.dorlavia.util.BitmapTools;
import net.dorlavia.util.CG;
import net.dorlavia.util.DatabaseHelper;
import net.dorlavia.util.Globals;
import net.dorlavia.util.Profiler;
import net.dorlavia.util.Static;
import net.dorlavia.util.Tracker;
import net.dorlavia.view.MenuView;
import net.dorlavia.view.TouchView;

/**
 * Also acts as the process-wide uncaught exception handler, so a crash is recorded in Statistics
 * and reported on the next start.
 */
@SuppressLint("Registered")
public abstract class BaseCameraActivity extends Activity implements
		MenuView.MenuViewCallback, CutoutPathManager.CutoutPathManagerCallback, TouchView.OnTouchViewListener,
		Preview.PreviewCallback, Thread.UncaughtExceptionHandler, ShapeGridFragment.ShapeGridFragmentListener,
		CompositionSaver.OnCompositionSaverListener, BitmapDecodingTask.BitmapDecodingListener {

	public static final String TAG = "CutoutCamera";
	public static final String 	EXTRA_IMAGE_TO_LOAD_PATH 	= "image_to_load_path";
	/**
	 * Request codes for startActivityForResult; onActivityResult reacts to LOGIN by opening the
	 * share screen under SHARE.
	 */
	public static final int REGISTER 	= 1;
	public static final int LOGIN 		= 2;
	public static final int SHARE 		= 3;
	public static final int WEBVIEW 	= 4;
	
	/**
	 * Request codes for image sources; onActivityResult maps each to a URI, and loadImage checks
	 * REQUEST_CODE_CUTOUT to replace rather than create the transformable bitmap.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE_FROM_CAMERA = 10;
	public static final int REQUEST_CODE_PICK_IMAGE_FROM_GALLERY = 11;
	public static final int REQUEST_CODE_CUTOUT = 12;
	
	/**
	 * Values kept in modeStack. MODE_CUTOUT is pushed first and stays at the bottom, because
	 * disableMode and popMode never pop the last entry.
	 */
	public static final int MODE_CUTOUT = 1;
	public static final int MODE_EDITPATH = 2;
	public static final int MODE_TRANSFORM_LOAD_IMAGE = 3;
	public static final int MODE_TRANSFORM_SHAPE = 4;
	
	/**
	 * Size of the working image, which is the camera picture divided by the preview's scaling
	 * divisor, e.g. 3264x2448 with divisor 2 gives 1632x1224; set on every preview ready.
	 */
	protected int workingImageWidth;
	protected int workingImageHeight;
	/**
	 * Working-image pixels per view pixel, e.g. 1632 / 816 = 2.0; resetZoom scales by its inverse
	 * so the image fits the view width.
	 */
	private float imageToPortRatio;

	/**
	 * Region copied by onCopyButtonClicked and the rectangle it came from; the previous bitmap is
	 * recycled before a new copy, and pasting hands out a copy so this one stays usable.
	 */
	private Bitmap clipBoardBitmap;
	private RectF clipBoardBoundingRect;

	/**
	 * Top entry is the current mode; enableMode never pushes a mode already on top, so the same
	 * mode is never stacked twice in a row.
	 */
	protected Stack<Integer> modeStack = new Stack<Integer>();
	

	public ViewController viewController;
	protected CutoutComposition composition;

	/**
	 * saving is true from takePicture until the photo is decoded, and focusing is true while an
	 * autofocus is in flight; either one defers a shot.
	 */
	boolean saving = false;
	boolean focusing = false;
	/**
	 * True only after the composition was written; a new photo or a committed loaded image clears
	 * it, and onNewImageButtonClicked asks for confirmation while it is false.
	 */
	private boolean saved = false;

	
	protected CompositionSaver imageSaver;

	protected Statistics stats = null;

	protected TutorialPopup tutorialPopup;
	private boolean smoothingEnabled = true;
	private boolean enableDevLog;

	/**
	 * Image chosen in another activity, waiting for the next onPreviewReady, which loads it and
	 * then clears this field.
	 */
	private Uri loadImageUri = null;

	/**
	 * Self-reposting focus runnable; lastOrientation lets it refocus only when the sensor
	 * orientation changed since the previous tick.
	 */
	Runnable focusTimer = null;
	private int lastOrientation=0;
	
	private Preview preview;
	private Thread.UncaughtExceptionHandler originalUncoughtExceptionHandler;
	private ImportImageDialogPopup importImageDialog;
	/**
	 * URI of the image now being transformed, kept so the cutout editor can open the original file
	 * instead of a re-saved copy.
	 */
	private Uri loadedImageUri;
	/**
	 * Request code of the last successful activity result; loadImage resets it to 0 after handling
	 * REQUEST_CODE_CUTOUT so a later load creates a new bitmap.
	 */
	private int requestCode;
	/**
	 * Set when the shoot button is pressed while busy; the autofocus callback, or a failed focus,
	 * then takes the picture and clears it.
	 */
	private boolean shootButtonWasPressed;

	/**
	 * Only logs on the main thread, because the view controller updates views; calls from other
	 * threads are dropped, including the Logcat line.
	 */
	public void log(String msg) {
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			Log.v("BaseCameraActivity.log", msg);
			viewController.log(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The previous handler is kept so uncaughtException can pass the crash on and onDestroy
		// can restore it.
		originalUncoughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		

		stats = Statistics.getInstance(this);


		// After a crash only the dialog is shown and composition, viewController and imageSaver
		// stay null, which is why onStart, onResume and onDestroy check for that.
		if (stats.crashed) {

			// show crash dialog
			DialogBuilder.getCrashOnLastAppLoadDialog(this, stats.crashMessage, stats.crashStacktrace).show();

		} else {
			composition = new CutoutComposition(this, this);
			viewController = new ViewController();

			modeStack.push(MODE_CUTOUT);
			
			imageSaver = new CompositionSaver(this, this);
		}
	}

	@Override
	protected void onDestroy() {
		// Null checks cover the crashed start, where these were never created.
		if (viewController!=null) {
			viewController.recycle();	
		}
		if (imageSaver!=null) {
			imageSaver.getSensorImageRotator().disable();
		}
		// Hands the previous crash handler back, unless a later activity has taken over since.
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			Thread.setDefaultUncaughtExceptionHandler(originalUncoughtExceptionHandler);
		}
		
		// Releases the ORMLite helper held for this activity and clears the cached one so a later
		// getHelper does not return a released instance.
		if (DatabaseHelper.getHelper(this)!=null) {
			OpenHelperManager.releaseHelper();
			DatabaseHelper.setHelper(null);
		}
		
		super.onDestroy();
	}


	@Override
	public void onPreviewReady(int x, int y, int width, int height, int realPictureWidth, int realPictureHeight, int scalingDivisor ) {
		// Recomputed on every call so a switched camera with another picture size gets matching
		// working dimensions.
		workingImageWidth = realPictureWidth / scalingDivisor;
		workingImageHeight = realPictureHeight / scalingDivisor;

		// Composition and overlay are sized only once; later calls, e.g. after resuming, keep the
		// existing composition.
		if (!viewController.isInitialised()) {

			// Casting before dividing keeps the fraction, e.g. 3264 / 2 / 816 = 2.0 rather than an
			// integer result.
			imageToPortRatio = (float)realPictureWidth/scalingDivisor / width;

			composition.init(workingImageWidth, workingImageHeight);
			composition.setImageToPortRatio(imageToPortRatio);
			
			viewController.initOverlayView(x, y, width, height, composition);
			viewController.menuView.getShootButton().show(false);


			// Needs imageToPortRatio and the overlay set above, since it divides by the ratio and
			// sets the overlay's zoom.
			resetZoom();
			
			Tracker.trackStart(preview);
			

		} 
		
		// code to be executed on every preview ready
		// -------------------------------------------
		
		// load image if one was set
		if (loadImageUri!=null) {
			log("loadImageUri: " + loadImageUri);
			loadImage(loadImageUri, workingImageWidth, workingImageHeight);
			loadedImageUri = loadImageUri;
			loadImageUri = null;
		}
		
		// load shape if one was set
		if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey(Static.KEY_SHAPE_ID))
		{
			int id = this.getIntent().getExtras().getInt(Static.KEY_SHAPE_ID);
			
			Shape shape = DatabaseHelper.getHelper(this).getShapeDao().queryForEq("id", id).get(0);
			getIntent().removeExtra(Static.KEY_SHAPE_ID);
			loadShape(shape);
		}
	}



	/**
	 * An image coming back from the cutout editor replaces the bitmap of the transformable already
	 * on screen, while any other source creates a new transformable; both then enter the
	 * load-image transform mode.
	 */
	private void loadImage(Uri imageUri, int workingImageWidth, int workingImageHeight) {
		// Asks the collector to free memory before decoding a large bitmap.
		System.gc();
		Bitmap image = BitmapTools.loadImageFromUri(this, imageUri, workingImageWidth, workingImageHeight);
		if (requestCode==REQUEST_CODE_CUTOUT) {
			// editing loaded image
			viewController.overlayView.updateTransformableBitmap(image);
			requestCode = 0;
		} else {
			// loading an image from memory
			viewController.overlayView.createAndSetTransformableBitmap(image, null);	
		}
		enableMode(MODE_TRANSFORM_LOAD_IMAGE);

		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.menuView.hideMenu(false);
		viewController.overlayView.redrawHQ();
		viewController.touchView.setActive(true);

		printFreeRam();
	}

	@Override
	public void onPreviewStart() {
		
		
		// refocus periodically while the device orientation changes; a timer of an earlier start
		// stops first
		preview.removeCallbacks(focusTimer);
		// The timer runs only on devices with camera autofocus and skips builds whose fingerprint
		// starts with generic; otherwise focusTimer is null and shots are never deferred by
		// focusing.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && !Build.FINGERPRINT.startsWith("generic")){
			focusTimer = new Runnable() {
				@Override
				public void run() {
					// Focuses when the orientation reads 0 or has changed since the last tick, and
					// never while a picture is being saved.
					if( preview!=null && preview.camera!=null && !saving && (imageSaver.getSensorImageRotator().getOrientation() == 0 || imageSaver.getSensorImageRotator().getOrientation() != lastOrientation) ) {
						focusing=true;
						Log.d(TAG, "focusing..");
						try {
							preview.camera.autoFocus(
									new Camera.AutoFocusCallback() {
										@Override
										public void onAutoFocus(boolean success, Camera camera) {
											Log.d(TAG, "onAutoFocus()");
											focusing=false;
											// A shot deferred during focusing is taken as soon as
											// the focus finishes, successful or not.
											if (shootButtonWasPressed) {
												shoot();
												shootButtonWasPressed = false;
											}
										}
									}
									);

							Log.d(TAG, "focusing initiated!");
						} catch (Exception e) {
							Log.d(TAG, "exception while focusing..");
							focusing=false;
							// A failed focus is treated like a finished one so a deferred shot is
							// not stuck.
							if (shootButtonWasPressed) {
								shoot();
								shootButtonWasPressed = false;
							}
						}
						
					}
					
					// Records this tick's orientation and reposts itself, so it keeps running
					// every 4000 ms until onPause removes it.
					lastOrientation = imageSaver.getSensorImageRotator().getOrientation();
					preview.postDelayed(focusTimer, 4000);
				}
				
			};
			Log.v(TAG, "focusTimer run()");
			// The first run happens at once instead of after the first delay.
			focusTimer.run();
		} else {
			focusTimer = null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the menu and is consumed; all other keys go to the default
		// handling.
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			viewController.menuView.toggleMenu();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// An open fragment, such as the shape grid, closes first; then an open menu; only then
		// does the quit dialog appear.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			// close fragment
			super.onBackPressed();
		} else {
			if (viewController.menuView.menuIsVisible()) {
				viewController.menuView.hideMenu();
			} else {
				DialogBuilder.getQuitDialog(this,viewController.getRootLayout(),preview).show();
			}
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart()");
		
		if (!stats.crashed) {

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			imageSaver.setDefaultImageFormat(sharedPreferences.getString("imageFormatPref", "JPEG")) ;
			// The quality is stored as a string preference, so a value that is not a number makes
			// parseInt throw.
			imageSaver.setImageQuality(Integer.parseInt(sharedPreferences.getString("imageQualityPref", "70")));
			smoothingEnabled = sharedPreferences.getBoolean("smoothPathPref", true);

			enableDevLog = sharedPreferences.getBoolean("enableDevLog", false);

			if (enableDevLog) {
				viewController.showLog();
			} else {
				viewController.hideLog();
			}
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume()");
		
		if (!stats.crashed) {
			
			// A new Preview is created on every resume; removing the old views first leaves
			// exactly one preview in the layout.
			viewController.previewLayout.removeAllViews();
			
			preview = new Preview(this, this);
			viewController.previewLayout.addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
			
			preview.openCamera();
			
			if (imageSaver!=null) {
				imageSaver.getSensorImageRotator().enable();
			}
			
			
		}
	}

	public void initPreview() {
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (preview!=null) {
			// Stops the focus timer before releasing the camera so it no longer fires while
			// paused.
			preview.removeCallbacks(focusTimer);
			preview.releaseCamera();
		}
		if (imageSaver!=null) {
			imageSaver.getSensorImageRotator().disable();
		}
		focusTimer = null;
		Log.d(TAG, "onPause()");
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		Log.e(TAG, "onActivityResult");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results are ignored. Image results only set loadImageUri; the image is loaded
		// by onPreviewReady once the preview is ready again.
		if (resultCode == RESULT_OK) {
			
			this.requestCode = requestCode;

			if (requestCode==REQUEST_CODE_PICK_IMAGE_FROM_GALLERY) {
				loadImageUri = data.getData();
			} else if (requestCode==REQUEST_CODE_PICK_IMAGE_FROM_CAMERA) {
				// The camera app writes its photo to the shared temp file path, so that file is
				// loaded rather than anything in the result intent.
				File p = new File(Globals.getTempFilePath());
				loadImageUri = Uri.fromFile(p);
			} else if (requestCode==REQUEST_CODE_CUTOUT) {
				
				// The cutout editor returns the path of its result in EXTRA_IMAGE_TO_LOAD_PATH.
				File p = new File(data.getStringExtra(EXTRA_IMAGE_TO_LOAD_PATH));
				loadImageUri = Uri.fromFile(p);
				
			} else if (requestCode==LOGIN) {
				Intent i = new Intent(this, ShareActivity.class);
				
				Log.v(TAG, "registration finished- starting share activity...");
				startActivityForResult(i, SHARE);
			}
		}
	}


	@Override
	public void onShootButtonClicked() {
		Log.v(TAG, "onShootButtonClicked()  saving: "+saving+" focusing: "+focusing);
		// Shoots at once only when idle and the camera is open; otherwise the press is remembered
		// for the focus callback.
		if( !saving && !focusing && preview.camera!= null){
			shoot();
		} else {
			shootButtonWasPressed = true;
		}
	}

	


	public void printFreeRam() {
		printFreeRam(TAG);
	}
	public void printFreeRam(String tag) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// 1048576 bytes is one MiB, e.g. 536870912 bytes prints as 512.
		long availableMegs = mi.availMem / 1048576L;

		long gcused = Runtime.getRuntime().totalMemory();
		long gcfree = Runtime.getRuntime().freeMemory();
		long gcmax = Runtime.getRuntime().maxMemory();

		Log.v(tag, String.format("sys free ram: %d, gc free:%d max:%d used:%d", availableMegs, gcfree/1048576L, gcmax/1048576L, gcused/1048576L));
		log(String.format("sys free ram: %d, gc free:%d max:%d used:%d", availableMegs, gcfree/1048576L, gcmax/1048576L, gcused/1048576L));



	}

	private void shoot() {

		try {
			Log.v(TAG, "shoot(),  saving: "+saving+" focusing: "+focusing);
			viewController.showProgressBar();
			viewController.overlayView.beforeShoot();

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("pathNum",String.valueOf(composition.getPathManager().getPaths().size()));
			Tracker.logEvent("shoot", parameters);

			// Setting saving before takePicture keeps the focus timer from starting an autofocus
			// during capture; jpegCallback continues the chain.
			focusing=false;
			// saving blocks the focus timer and further shoot presses until onBitmapDecoded, or a
			// failed takePicture, clears it.
			saving=true;

			Profiler.start("shoot()");
			preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);

		}  catch (Exception e) {
			Log.d(TAG, "error occured: "+e.getMessage() + "\n" + e.getStackTrace());
			// No picture comes, so nothing is being saved and the next press may shoot again.
			saving=false;
			viewController.hideProgressBar();
			viewController.showToast("Uuups, I am sorry! There went something wrong, "
					+ "while trying to take a photo. Please restart me...");
		}
	}

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

		}
	};

	@Override
	public void onBitmapDecoded(Bitmap photo, Exception exception, String exceptionText) {
		// Called when BitmapDecodingTask finishes the photo taken by shoot.
		Profiler.measure("onBitmapDecoded");
		saved = false;
		
		// The preview stops after takePicture and is restarted off the main thread, since the
		// photo is already decoded.
		new AsyncTask<Object, Integer, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				// restart preview, bitmap is already decoded
				if (preview!=null && preview.camera!=null) {
					
					preview.camera.startPreview();
					Profiler.measure("started preview");
				}
				return null;
			}
		}.execute();
		
		
		

		// The photo is added under the current zoom, then the cutout paths are cleared so the next
		// shot starts with none.
		composition.addBitmap(photo, viewController.touchView.zoomMatrix);
		Profiler.measure("added bitmap");
		composition.getPathManager().removeAllPaths();
		

		// Cleared here, after the bitmap is in the composition, so the next shot or focus may
		// start.
		saving=false;
		if( tutorialPopup != null ){
			tutorialPopup.onAfterShoot(stats);
		}



		// On a decoding error only a toast is shown, yet the overlay is redrawn and touch
		// re-enabled either way.
		if (exception==null) {
			viewController.hideAndShowControlsCheck(getCurrentMode());
			viewController.overlayView.setInvertSelection(false);
			viewController.menuView.hideMenu();
		} else {
			viewController.showToast(exception.getMessage());
		}

		viewController.overlayView.redrawHQ();
		viewController.touchView.setActive(true);
	}

	/**
	 * The JPEG bytes are decoded on a background task sized to the composition, and
	 * onBitmapDecoded receives the result.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Profiler.measure("onPictureTaken()");
			viewController.hideProgressBar();

			BitmapDecodingTask task = new BitmapDecodingTask(
					composition.getWidth(), 
					composition.getHeight(), BaseCameraActivity.this,
					preview.getCameraType() );

			task.execute(data);

			
			// update statistics
			stats.shotsTotal++;
			stats.shotsOfComposition++;
			// Path counts are read here, before onBitmapDecoded clears the paths.
			stats.cutoutPathsOfComposition += composition.getPathManager().getPaths().size();
		}
	};



	@Override
	public void onMenuShow() {

	}

	@Override
	public void onMenuHide() {

	}

	@Override
	public void onUndoButtonClicked() {
		Tracker.logEvent("undoButtonClicked");
		composition.getPathManager().undo();
		composition.getPathManager().deselectAllPaths();
		// When undo removes the last path, invert selection is turned off and edit mode is left,
		// since no path is left to edit.
		if (composition.getPathManager().getPaths().size()==0) {
			viewController.overlayView.setInvertSelection(false);
			disableMode(MODE_EDITPATH);
		}

		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.overlayView.redrawHQ();
		viewController.drawView.invalidate();

	}

	@Override
	public void onSaveImageButtonClicked() {

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("pathNum",String.valueOf(stats.shotsOfComposition));
		parameters.put("degreesQuantized",""+imageSaver.getSensorImageRotator().getDegreesQuantized());
		parameters.put("defaultOrientation",""+imageSaver.getSensorImageRotator().getDefaultDisplayOrientation());
		parameters.put("imageSize", String.valueOf(composition.getWidth()) + "x" + String.valueOf(composition.getHeight()));
		parameters.put("imageFormat",imageSaver.getDefaultImageFormat());
		Tracker.logEvent("save", parameters);

		viewController.showProgressBar();

		// Cutout areas are made transparent before the asynchronous save; onCompositionSaved
		// follows when the file is written.
		composition.drawCutoutAreasTransparent();
		imageSaver.saveImageAsync(composition);
	}


	@Override
	public void onCompositionSaved() {

		// Marks the composition as saved and drops its paths, so clearing it next needs no
		// confirmation.
		saved = true;

		viewController.hideProgressBar();
		composition.getPathManager().removeAllPaths();
		viewController.overlayView.setInvertSelection(false);
		viewController.overlayView.redrawHQ();
		viewController.drawView.invalidate();

	}

	public void shareImage() {
		Tracker.logEvent("shareImage");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		// Shares the file of the last saved composition as a file URI.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+imageSaver.getLastCompositionPath()));
		shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.photoapp.example");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "CutoutCam");

		startActivity(shareIntent);		
	}

	@Override
	public void onNewImageButtonClicked() {
		// An unsaved composition is only cleared after the user confirms in the dialog.
		if (saved) {
			clearComposition();
		} else {
			new DialogPopup(this, viewController.getRootLayout(), R.string.dialog_clear_composition_ok,
					new DialogPopup.OnDialogClosedListener() {

				@Override
				public void onDialogClosed(boolean didClickOk) {
					if (didClickOk) {
						clearComposition();
					} 
				}
			}).show();	
		}
	}

	/**
	 * Resets zoom, paths, undo history and per-composition statistics; touch stays inactive until
	 * a photo, image or shape is added again.
	 */
	protected void clearComposition() {
		Tracker.logEvent("clearComposition", stats.toHashMap());

		resetZoom();
		composition.getPathManager().removeAllPaths();
		composition.getPathManager().clearHistory();
		viewController.overlayView.clearView();

		stats.shotsOfComposition = 0;
		stats.cutoutPathsOfComposition = 0;
		
		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.menuView.getShootButton().show();
		viewController.overlayView.redrawHQ();
		viewController.drawView.invalidate();
		viewController.touchView.setActive(false);

	}

	@Override
	public void onPathClosed() {

		// Smoothing follows the smoothPathPref preference read in onStart.
		if (smoothingEnabled) {
			composition.getPathManager().getLastPath().smooth();
		}
		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.drawView.invalidate();
		viewController.overlayView.redrawHQ();


	}

	@Override
	public void onPathOpened() {
		// Shows the cutout controls whatever mode is on top, because a path is being drawn.
		viewController.hideAndShowControlsCheck(MODE_CUTOUT);
		viewController.menuView.hideMenu();
	}

	@Override
	public void onPreferencesButtonClicked() {

		Intent i = new Intent(getBaseContext(), PreferenceActivity.class);
		startActivity(i);

	}

	@Override
	public void onInstructionsButtonClicked() {
	}

	@Override
	public void onZoomModeEnabled() {
		Tracker.logEvent("zoom");
	}

	@Override
	public void zoomModeDisabled() {

	}

	@Override
	public void onZoomChanged(Matrix before, Matrix current) {
		// mapRadius gives the composition width as displayed, e.g. 1632 at scale 0.4 is 652.8;
		// below an 816-pixel port that resets zoom, so the image never shrinks below the port
		// width.
		float s = current.mapRadius(composition.getWidth());

		if (s > viewController.overlayView.getPortWidth()) {
			composition.getPathManager().setTolerance(current);
			viewController.overlayView.setZoomMatrix(current);
			viewController.drawView.setZoomMatrix(current);
			viewController.touchView.setZoomMatrix(current);
		} else {
			resetZoom();
		}

		viewController.drawView.invalidate();
		viewController.overlayView.invalidate();

	}

	@Override
	public void onZoomEnd() {
		viewController.overlayView.redrawHQ();
	}

	private void resetZoom() {
		// Scale 1 / ratio makes the working image exactly fill the port width, e.g. ratio 2.0
		// gives 0.5 and 1632 * 0.5 = 816.
		float r = 1f/imageToPortRatio;
		Matrix newMatrix = new Matrix();
		newMatrix.setScale(r, r);
		// The path manager's tolerance follows the zoom matrix, and every view gets the same
		// matrix so drawing and touches stay aligned.
		composition.getPathManager().setTolerance(newMatrix);
		viewController.overlayView.setZoomMatrix(newMatrix);
		viewController.drawView.setZoomMatrix(newMatrix);
		viewController.touchView.setZoomMatrix(newMatrix);
	}

	protected int getCurrentMode() {
		// Never empty, because the base MODE_CUTOUT entry is never popped.
		return modeStack.get(modeStack.size()-1);
	}
	public SensorImageRotator getSensorImageRotator() {
		return imageSaver.getSensorImageRotator();
	}
	private void enableMode(int mode) {
		if (getCurrentMode()!=mode) {
			modeStack.push(mode);
		}
	}
	private void disableMode(int mode) {
		// Pops only when that mode is on top, so leaving a mode that is not current does nothing.
		if (modeStack.size()>1 && getCurrentMode()==mode) {		
			modeStack.pop();
		}
	}
	private void popMode() {
		if (modeStack.size()>1) {			
			modeStack.pop();
		}
	}

	@Override
	public void onDrag(CutoutPoint xy, boolean first) {

		// Points are mapped from screen to image coordinates before any mode uses them.
		CutoutPoint mapped = mapPoint(xy);

		if (getCurrentMode()==MODE_CUTOUT) {
			// Drag points are interior points, while the point added on drop is marked as an edge.
			mapped.isEdge = false;
			composition.getPathManager().addPoint(mapped);
			viewController.drawView.invalidate(xy);

		} else if (getCurrentMode()==MODE_EDITPATH) {

			// The first drag in edit mode picks the points near the finger, and later drags move
			// that selection.
			if (composition.getPathManager().getSelectedPoints().size() == 0) {
				composition.getPathManager().selectPointsNear(mapped);
			} else {
				composition.getPathManager().moveSelectedPoints(mapped);
			}

			viewController.overlayView.redrawLQ();

		} else if (getCurrentMode()==MODE_TRANSFORM_LOAD_IMAGE || getCurrentMode()==MODE_TRANSFORM_SHAPE) {
			viewController.overlayView.onDrag(mapped,first);
			viewController.overlayView.redrawLQ();
		}

	}

	@Override
	public void onDrop(CutoutPoint xy) {

		CutoutPoint mapped = mapPoint(xy);

		if (getCurrentMode()==MODE_CUTOUT) {
			mapped.isEdge = true;
			composition.getPathManager().addPoint(mapped);
			viewController.drawView.invalidate();
		} else if (getCurrentMode()==MODE_EDITPATH) {

			if (composition.getPathManager().getSelectedPoints().size()>0) {
				composition.getPathManager().deselectAllPoints();
			}
		} else if (getCurrentMode()==MODE_TRANSFORM_LOAD_IMAGE || getCurrentMode()==MODE_TRANSFORM_SHAPE) {
			viewController.overlayView.onDrop(mapped);
		}

		// Runs after every drop whatever the mode.
		composition.getPathManager().fingerReleased();
		log("onDrop()");
		viewController.overlayView.redrawHQ();
	}

	@Override
	public void onRelease(CutoutPoint xy) {
		CutoutPoint mapped = mapPoint(xy);
		viewController.overlayView.onRelease(mapped);
	}

	@Override
	public void onLongPress(CutoutPoint xy) {

		CutoutPoint mapped = mapPoint(xy);

		// Selecting a path is only possible once the last path is closed; a hit enters edit mode,
		// which onDoneButtonClicked or undo leaves again.
		if (getCurrentMode()==MODE_CUTOUT && composition.getPathManager().lastPathClosed()) {
			composition.getPathManager().selectSmallestPathAround(mapped.x, mapped.y);

			if (composition.getPathManager().hasSelectedPath()) {
				enableMode(MODE_EDITPATH);

				Tracker.logEvent("pathSelect");
			}

		}

		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.overlayView.redrawHQ();
	}

	/**
	 * Subtracts the overlay's offset, then applies the inverse zoom, e.g. touch (200,300) with
	 * offset (0,100) and zoom 0.5 gives (400,400).
	 */
	protected CutoutPoint mapPoint(CutoutPoint xy) {


		float[] points = new float[2];
		points[0] = xy.x - viewController.overlayView.getOffsetLeft();
		points[1] = xy.y - viewController.overlayView.getOffsetTop();


		viewController.touchView.getInverseZoomMatrix().mapPoints(points);

		return new CutoutPoint(points[0], points[1]);
	}

	@Override
	public void pointAdded() {
	}

	@Override
	public void onAddImageButtonClicked() {
		Tracker.logEvent("loadImageButtonClicked");

		viewController.menuView.hideMenu();

		importImageDialog = new ImportImageDialogPopup(this, viewController.getRootLayout(), new ImportImageDialogPopup.OnDialogListener() {

			@Override
			public void onDialogClosed(boolean result) {
				// The dialog follows orientation changes only while open; it is registered below
				// and removed here on close.
				imageSaver.getSensorImageRotator().removeOrientationChangedListener(importImageDialog);
				importImageDialog = null;
			}

			@Override
			public void onPasteClipboardClicked() {
				// Pastes a mutable copy at the rectangle it was copied from, so the clipboard
				// bitmap can be pasted again.
				viewController.overlayView.createAndSetTransformableBitmap(
						clipBoardBitmap.copy(clipBoardBitmap.getConfig(), true), clipBoardBoundingRect);				
				enableMode(BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE);
				viewController.hideAndShowControlsCheck(getCurrentMode());
				viewController.overlayView.redrawHQ();
			}

		});
		imageSaver.getSensorImageRotator().addOrientationChangedListener(importImageDialog);

		// The paste button shows only after something was copied.
		importImageDialog.btnClipboard.setVisibility(clipBoardBitmap==null ? View.GONE : View.VISIBLE);

		importImageDialog.show();


	}

	private void showProFeatureDialog(int featureMessageId) {
		DialogBuilder.showProFeatureDialog(this, featureMessageId);
	}
	
	
	@Override
	public void switchMode(PorterDuff.Mode mode) {
		composition.switchMode(mode);
	}

	/**
	 * Commits the current transform: a loaded image becomes part of the composition, a shape is
	 * turned into a path by its transform matrix, and edit mode just deselects. The mode is then
	 * popped.
	 */
	@Override
	public void onDoneButtonClicked() {



		if (getCurrentMode() == MODE_TRANSFORM_LOAD_IMAGE) {
			composition.addLoadedImageBitmap(
					viewController.overlayView.getLoadedTransformableBitmap(),
					viewController.overlayView.isLoadedImageOnTop(),
					viewController.overlayView.getTransformableBitmapColorFilter(),
					viewController.overlayView.getBlendMode());
			// Any paths drawn before the image was committed are discarded.
			composition.getPathManager().removeAllPaths();

			// the composition has changed, so it is no longer saved
			saved = false;
			loadedImageUri = null;

			viewController.resetFxPanels();
		} else if (getCurrentMode() == MODE_TRANSFORM_SHAPE) {

			TransformableDrawable transformableDrawable = viewController.overlayView.getTransformableShape();



			ShapeDrawable shapeDrawable = (ShapeDrawable) transformableDrawable.getDraggableDrawable().getDrawable();
			Shape shape = shapeDrawable.getShape();
			shape = CG.transformShape(shape, transformableDrawable.getTransformMatrix());
			composition.getPathManager().addShape(shape);

			viewController.overlayView.setTransformableShape(null);


		} else if (getCurrentMode() == MODE_EDITPATH) {
			composition.getPathManager().deselectAllPaths();
		}

		popMode();

		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.overlayView.redrawHQ();
	}


	@Override
	public void onMirrorButtonClicked() {

		// Flips the item being transformed, taking the device rotation into account.
		if (getCurrentMode() == MODE_TRANSFORM_LOAD_IMAGE) {
			viewController.overlayView.getLoadedTransformableBitmap().
					getDraggableBitmap().toggleFlip(imageSaver.getSensorImageRotator().getDegreesQuantized());
		} else if (getCurrentMode() == MODE_TRANSFORM_SHAPE) {
			TransformableDrawable t = viewController.overlayView.getTransformableShape();
			t.getDraggableDrawable().toggleFlip(imageSaver.getSensorImageRotator().getDegreesQuantized());
		}
		viewController.overlayView.redrawHQ();
	}

	@Override
	public void onCancelButtonClicked() {

		// Discards the image or shape being transformed and returns to the previous mode without
		// changing the composition.
		if (getCurrentMode() == MODE_TRANSFORM_LOAD_IMAGE) {
			viewController.overlayView.resetTransformableBitmap();
			loadedImageUri = null;
			printFreeRam();

		}  else if (getCurrentMode() == MODE_TRANSFORM_SHAPE) {
			viewController.overlayView.resetTransformableShape();
			printFreeRam();
		}

		popMode();
		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.overlayView.redrawHQ();
	}

	@Override
	public void onInvertSelectionButtonClicked() {

		viewController.overlayView.toggleInvertSelection();
		viewController.overlayView.redrawHQ();

	}



	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The crash is persisted so the next onCreate can show the crash dialog, then passed to
		// the previous handler if there was one.
		stats.crashed = true;
		stats.crashMessage = ex.getMessage();
		stats.crashStacktrace = Tools.stacktraceToString(ex);
		stats.save(this);
		
		if (originalUncoughtExceptionHandler!=null) {
			originalUncoughtExceptionHandler.uncaughtException(thread, ex);
		}
	}

	@Override
	public void onSwitchLayersButtonClicked() {
		viewController.overlayView.switchLayers();		
	}

	@Override
	public void onCopyButtonClicked() {

		// Copies only when paths exist; the bounding rectangle, with padding, is where a paste
		// will place the region.
		if (composition.getPathManager().getPaths().size() > 0) {

			if (clipBoardBitmap!=null) {
				clipBoardBitmap.recycle();
				clipBoardBitmap = null;
			}

			clipBoardBitmap = composition.getSelectedRegionAsBitmap();
			clipBoardBoundingRect = composition.getPathManager().getBoundingRectangle(Static.COPY_COMPOSITION_REGION_PADDING);
			viewController.showToast(getString(R.string.region_copied_to_clipboard));
			Animator.buttonClickAnimation(viewController.menuView.getImportImageButton(), 500);

		}
	}


	@Override
	public void onLoadShapeButtonClicked() {

		// The fragment reports its choice through onShapeSelected.
		viewController.showProgressBar();

		// We create our fragment
		ShapeGridFragment shapeGridFragment = new ShapeGridFragment();

		// Add it to our activity layout
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, shapeGridFragment)
				.addToBackStack(null)
				.commit();

	}

	@Override
	public void onShapeSelected(Shape shape) {

		// close fragment
		getFragmentManager().popBackStackImmediate();


		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("proVersionOnly", shape.isProVersionOnly() ? "true" : "false"); 
		parameters.put("shape", shape.getHash());
		Tracker.logEvent("shapeSelected", parameters);

		loadShape(shape);
	}

	private void loadShape(Shape shape) {
		TransformableDrawable transformableDrawable = new TransformableDrawable(this);
		ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
		// The shape is placed using the current zoom and display matrices, so it appears where the
		// user is looking.
		transformableDrawable.setDrawable(shapeDrawable, viewController.touchView.getZoomMatrix(), viewController.drawView.getDisplayMatrix());

		viewController.overlayView.setTransformableShape(transformableDrawable);


		enableMode(BaseCameraActivity.MODE_TRANSFORM_SHAPE);

		viewController.hideAndShowControlsCheck(getCurrentMode());
		viewController.overlayView.redrawHQ();
		viewController.touchView.setActive(true);

	}

	@Override
	public void onSaveShapeButtonClicked() {
		// The current paths are stored as a normalised, user-created shape in the database.
		Shape shape = composition.getPathManager().getNormalisedShape();
		shape.setCreatedByUser(true);
		DatabaseHelper.getHelper(getApplicationContext()).createShape(shape);
		viewController.showToast(R.string.message_shape_saved);
	}

	@Override
	public void onSwitchCameraButtonClicked() {
		preview.switchCamera();
	}

	@Override
	public void onCutoutButtonClicked() {
		
		final Intent intent = new Intent(this, EditLayerActivity.class);
		
		// An image loaded from a URI is opened from its source; otherwise the bitmap on screen is
		// first written to a file, and the editor starts once that save finishes. The result comes
		// back as REQUEST_CODE_CUTOUT.
		if (loadedImageUri!=null) {
			intent.putExtra(Static.EXTRA_LOAD_IMAGE, loadedImageUri);
			startActivityForResult(intent, REQUEST_CODE_CUTOUT);
		} else {
			viewController.showProgressBar();
			
			BitmapSaveTask saveTask = new BitmapSaveTask(this, new BitmapSaveTask.OnBitmapSaveListener() {
				
				@Override
				public void onBitmapSaved(String path) {
					
					viewController.hideProgressBar();
					intent.putExtra(Static.EXTRA_LOAD_IMAGE, Uri.fromFile(new File(path)));
					startActivityForResult(intent, REQUEST_CODE_CUTOUT);
				}
			});
			saveTask.execute(viewController.overlayView.getLoadedTransformableBitmap().getBitmap());
		}
	}
	
	@Override
	public void onBrightnessButtonClicked() {
		viewController.toggleBrightnessControl();
	}

	@Override
	public void onBlendModeButtonClicked() {
		viewController.toggleBlendModeControl();
	}
}
