/*
 * Builds and owns the camera screen's view tree and the helpers drawn over it. createContentView
 * must run first. It stores the context, composition, menu and touch callback, and it stacks the
 * layers, whose add order sets their drawing order. initOverlayView later fills the overlay layer
 * with the overlay, drawing and touch views, all shifted by the same offset, and marks the
 * controller initialised. The log, label, toast, progress and fx-panel methods then act on views
 * made by those two calls. The fx panels are built on first show and added straight to the root
 * frame, above every layer.
 */
package net.dorlavia.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.popup.ProgressbarPopup;
import net.dorlavia.util.Static;
import net.dorlavia.view.BlendModeControl;
import net.dorlavia.view.BrightnessControl;
import net.dorlavia.view.DrawView;
import net.dorlavia.view.MenuView;
import net.dorlavia.view.OverlayView;
import net.dorlavia.view.TouchView;
import net.dorlavia.view.TouchView.OnTouchViewListener;
import net.dorlavia.view.TwoButtonControl.OnValueChangedListener;

public class ViewController {

	public TouchView touchView;
	public OverlayView overlayView;
	public DrawView drawView;

	private FrameLayout rootLayout;
	public TextView logInfo;
	public RelativeLayout previewLayout;
	public MenuView menuView;

	private ProgressbarPopup progressBar;
	private RelativeLayout overlayLayout;
	private TouchView.OnTouchViewListener touchEventCallback;
	private RelativeLayout menuLayout;
	private RelativeLayout containerLayout;
	private TextView labelView;
	private Context context;
	private CutoutComposition composition;
	/**
	 * Set only by initOverlayView and never cleared, so it tells whether overlayView, drawView and
	 * touchView exist.
	 */
	private boolean initialised = false;
	private BrightnessControl brightnessControl;
	private BlendModeControl blendModeControl;
	private int label;

	/**
	 * Returns a FrameLayout root that holds one RelativeLayout container. The views created here
	 * are kept in fields that the other methods rely on, so this must be called before any of
	 * them.
	 */
	public View createContentView(Context context, CutoutComposition cutoutComposition, MenuView mv, OnTouchViewListener cb) {
		rootLayout = new FrameLayout(context);
		this.context = context;
		this.touchEventCallback = cb;
		this.composition = cutoutComposition;
		this.menuView = mv;

		containerLayout = new RelativeLayout(context);

		previewLayout = new RelativeLayout(context);
		previewLayout.setBackgroundColor(0x808080);

		overlayLayout = new RelativeLayout(context);
		overlayLayout.setBackgroundColor(0x808080);

		RelativeLayout topLayout = new RelativeLayout(context);
		topLayout.setBackgroundColor(0x808080);

		RelativeLayout infoLayout = new RelativeLayout(context);

		RelativeLayout fragmentLayout = new RelativeLayout(context);
		// The fixed id lets fragments be attached into this layout by id.
		fragmentLayout.setId(R.id.fragment_container);

		Typeface typeface = Typeface.createFromAsset(context.getAssets(), Static.CAPSUULA_FONT_PATH);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		// Log View 

		logInfo = new TextView(context);
		logInfo.setText("");
		logInfo.setTextColor(Color.WHITE);
		logInfo.setGravity(Gravity.LEFT);
		logInfo.setTextSize(15f);
		logInfo.setTypeface(typeface);

		// Label
		labelView = new TextView(context);
		labelView.setTextColor(context.getResources().getColor(R.color.magenta));
		labelView.setGravity(Gravity.LEFT);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.activity_label_text_size));
		labelView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.content_padding), context.getResources()
				.getDimensionPixelSize(R.dimen.content_padding_half), 0, 0);
		labelView.setTypeface(typeface);
		// Hidden until setLabel is called.
		labelView.setVisibility(View.GONE);

		infoLayout.addView(logInfo, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		menuLayout = new RelativeLayout(context);
		menuLayout.addView(mv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams fragmentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fragmentParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// Children added later draw above earlier ones. The preview is at the bottom, then the
		// overlay, top, info and menu layers, then the centred fragment container, and the label
		// is topmost.
		containerLayout.addView(previewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		containerLayout.addView(overlayLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		containerLayout.addView(topLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		containerLayout.addView(infoLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		containerLayout.addView(menuLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		containerLayout.addView(fragmentLayout, fragmentParams);

		containerLayout.addView(labelView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		rootLayout.addView(containerLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return rootLayout;
	}

	public View getRootLayout() {
		return rootLayout;
	}

	/**
	 * Prepends, so the newest entry is shown first: log("a") then log("b") on empty text gives
	 * "b\na\n".
	 */
	public void log(String text) {
		logInfo.setText(text + "\n" + logInfo.getText());
	}

	public void showLog() {
		logInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Also empties the text, so logging after this starts a fresh list.
	 */
	public void hideLog() {
		logInfo.setVisibility(View.GONE);
		logInfo.setText("");
	}

	@SuppressLint("NewApi")
	public void initOverlayView(int offsetX, int offsetY, int screenWidth, int screenHeight, CutoutComposition composition) {
		overlayView = new OverlayView(context, composition);
		overlayView.init(offsetX, offsetY, screenWidth, screenHeight);
		overlayView.setDisplayMatrix(getDisplayMatrix(offsetX, offsetY));
		// Added first, so the draw and touch views added below sit above it.
		overlayLayout.addView(overlayView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		drawView = new DrawView(context, composition.getPathManager());
		// setLayerType exists from API 11, so older devices skip it. From API 11 on, this view
		// renders in software.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		drawView.setDisplayMatrix(getDisplayMatrix(offsetX, offsetY));
		overlayLayout.addView(drawView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Added last and therefore topmost, it receives touches before the views under it. It
		// starts inactive and carries the same offset as the display matrices.
		touchView = new TouchView(context, touchEventCallback);
		touchView.setActive(false);
		touchView.setOffset(new PointF(offsetX, offsetY));
		overlayLayout.addView(touchView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initialised = true;
	}

	/**
	 * Builds a fresh translation-only matrix on each call, so each view gets its own instance.
	 * With offset (40, 20), the point (0, 0) maps to (40, 20).
	 */
	private Matrix getDisplayMatrix(int offsetX, int offsetY) {
		Matrix matrix = new Matrix();
		matrix.postTranslate(offsetX, offsetY);
		return matrix;
	}

	public void recycle() {
		// overlayView is null until initOverlayView runs, so this does nothing before that.
		if (overlayView != null) {
			overlayView.recycle();
		}
	}

	public boolean isInitialised() {
		return initialised;
	}

	public void showToast(int resourceId) {
		showToast(context.getString(resourceId));
	}

	public void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * The popup is created once on first use and then reused, anchored to the root layout.
	 */
	public void showProgressBar() {
		if (progressBar == null) {
			progressBar = new ProgressbarPopup(context, getRootLayout());
		}
		progressBar.show();
	}

	/**
	 * Precondition: showProgressBar must have been called at least once, since progressBar is
	 * created there.
	 */
	public void hideProgressBar() {
		progressBar.dismiss();
	}

	/**
	 * Swaps the menu button for the done button in the menu view.
	 */
	public void enableCutoutOnlyMode() {
		menuView.getMenuButton().hide();
		menuView.getDoneButton().show();
	}

	public void hideAndShowControlsCheck(int currentMode) {
		// The menu view decides its own control visibility from the mode and composition.
		menuView.hideAndShowControlsCheck(currentMode, composition);
		// Outside load-image mode both fx panels are closed. In that mode they keep their current
		// visibility.
		if (currentMode != BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE) {
			hideBrightnessControl();
			hideBlendModeControl();
		}
	}

	public void hideBrightnessControl() {
		if (brightnessControl != null) {
			brightnessControl.hide();
		}
	}

	/**
	 * Shows the panel when it is missing or hidden, so the first toggle creates it.
	 */
	public void toggleBrightnessControl() {
		if (brightnessControl != null && brightnessControl.isVisible()) {
			hideBrightnessControl();
		} else {
			showBrightnessControl();
		}
	}

	public void toggleBlendModeControl() {
		if (blendModeControl != null && blendModeControl.isVisible()) {
			hideBlendModeControl();
		} else {
			showBlendModeControl();
		}
	}

	private void hideBlendModeControl() {
		if (blendModeControl != null) {
			blendModeControl.hide();
		}
	}

	public void showBrightnessControl() {
		// On the first call the panel is created and added to the root frame, above the whole
		// container, without a show() call. Later calls only show the existing panel.
		if (brightnessControl == null) {
			brightnessControl = new BrightnessControl(context);
			rootLayout.addView(brightnessControl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			brightnessControl.setOnValueChangedListener(new OnValueChangedListener() {
				@Override
				public void onValueChanged(String newValue) {
					// The panel reports its value as text, parsed here as a decimal int.
					// overlayView must already exist, so initOverlayView has to run before the
					// value changes.
					overlayView.setBrightness(Integer.parseInt(newValue));
				}
			});
		} else {
			brightnessControl.show();
		}
	}

	public void showBlendModeControl() {
		if (blendModeControl == null) {
			blendModeControl = new BlendModeControl(context, R.layout.view_control_blend_mode);
			rootLayout.addView(blendModeControl, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			blendModeControl.setOnValueChangedListener(new OnValueChangedListener() {
				@Override
				public void onValueChanged(String newValue) {
					// The string value is ignored; the mode is read back from the panel itself.
					overlayView.setBlendMode(blendModeControl.getCurrentMode());
				}
			});
		} else {
			blendModeControl.show();
		}
	}

	/**
	 * Resets only the panels already created and skips the others.
	 */
	public void resetFxPanels() {
		if (blendModeControl != null) {
			blendModeControl.reset();
		}
		if (brightnessControl != null) {
			brightnessControl.reset();
		}
	}

	/**
	 * info is a string resource id, resolved by setText(int). The label stays visible from then
	 * on.
	 */
	public void setLabel(int info) {
		labelView.setText(info);
		labelView.setVisibility(View.VISIBLE);
	}
}
