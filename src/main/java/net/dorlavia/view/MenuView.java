/*
 * A ViewGroup overlay that builds the camera and cutout editor's icon buttons, places them by hand
 * and passes their clicks to a MenuViewCallback. The constructor creates each button, wires its
 * click listener to the callback and adds it as a child. The first onLayout positions every
 * button, sets the starting shown and hidden state, then makes the overlay visible and applies any
 * rotation stored before then. After that, hideAndShowControlsCheck shows or hides controls for
 * the current mode and composition, while showMenu and hideMenu open and close the pop-out menu
 * group. orientationChanged counter-rotates the buttons, but only once layout has run.
 */
package net.dorlavia.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.CutoutPathManager;
import net.dorlavia.lib.SensorImageRotator;
import net.dorlavia.lib.Tools;

public class MenuView extends ViewGroup implements SensorImageRotator.OrientationChangedListener {
	/**
	 * The pop-out group that showMenu and hideMenu act on. It holds close, save image, save shape,
	 * new image, preferences and instructions, plus switch camera only on Gingerbread or later; a
	 * button's visibleInMenu flag decides whether showMenu reveals it.
	 */
	private ArrayList<IconButton> menuButtons;
	/**
	 * Every button added as a child through addToMenu, in the order it was added;
	 * orientationChanged rotates exactly this list.
	 */
	private ArrayList<IconButton> allButtons;
	private IconButton modeButton;
	private IconButton menuButton;
	private IconButton closeMenuButton;
	private IconButton undoButton;
	private IconButton shootButton;
	private IconButton doneButton;
	private IconButton newImageButton;
	private IconButton saveImageButton;
	private IconButton saveShapeButton;
	private IconButton importImageButton;
	private IconButton preferencesButton;
	private IconButton instructionsButton;
	private IconButton loadShapeButton;
	private IconButton invertSelectionButton;
	private IconButton copyButton;
	private IconButton cancelButton;
	private IconButton switchCameraButton;
	private IconButton cutoutButton;
	private IconButton switchLayersButton;
	private IconButton mirrorButton;
	private IconButton brightnessButton;
	private IconButton blendModeButton;
	private CutoutPathManager pathManager;
	/**
	 * Colour ints read from resources once in the constructor and used as button background
	 * colours.
	 */
	public int dark_gray;
	public int blue_dark_gray;
	public int light_gray;
	/**
	 * Set by showMenu and cleared by hideMenu; toggleMenu and menuIsVisible read it.
	 */
	private boolean menuVisible = false;
	/**
	 * False until the first onLayout has run; it guards the one-time positioning and keeps
	 * orientationChanged from rotating buttons before they are placed.
	 */
	private boolean initialised = false;
	final MenuViewCallback cb;
	/**
	 * The last angle passed to orientationChanged, kept so the first layout can apply a rotation
	 * that arrived before initialisation.
	 */
	private int currentRotation = 0;
	/**
	 * Kept for dip-to-pixel conversion in dip2pix, which runs during layout.
	 */
	private Context context;

	public IconButton getLoadShapeButton() {
		return loadShapeButton;
	}

	public void setLoadShapeButton(IconButton loadShapeButton) {
		this.loadShapeButton = loadShapeButton;
	}

	public IconButton getShootButton() {
		return shootButton;
	}

	public void setShootButton(IconButton shootButton) {
		this.shootButton = shootButton;
	}

	public IconButton getUndoButton() {
		return undoButton;
	}

	public void setUndoButton(IconButton undoButton) {
		this.undoButton = undoButton;
	}

	public IconButton getMenuButton() {
		return menuButton;
	}

	public void setMenuButton(IconButton menuButton) {
		this.menuButton = menuButton;
	}

	public IconButton getCloseMenuButton() {
		return closeMenuButton;
	}

	public void setCloseMenuButton(IconButton closeMenuButton) {
		this.closeMenuButton = closeMenuButton;
	}

	public IconButton getDoneButton() {
		return doneButton;
	}

	public void setDoneButton(IconButton doneButton) {
		this.doneButton = doneButton;
	}

	public IconButton getNewImageButton() {
		return newImageButton;
	}

	public void setNewImageButton(IconButton newImageButton) {
		this.newImageButton = newImageButton;
	}

	public IconButton getSaveImageButton() {
		return saveImageButton;
	}

	public void setSaveImageButton(IconButton saveImageButton) {
		this.saveImageButton = saveImageButton;
	}

	public IconButton getPreferencesButton() {
		return preferencesButton;
	}

	public void setPreferencesButton(IconButton preferencesButton) {
		this.preferencesButton = preferencesButton;
	}

	public IconButton getInstructionsButton() {
		return instructionsButton;
	}

	public void setInstructionsButton(IconButton instructionsButton) {
		this.instructionsButton = instructionsButton;
	}

	public IconButton getImportImageButton() {
		return importImageButton;
	}

	public void setImportImageButton(IconButton importImageButton) {
		this.importImageButton = importImageButton;
	}

	public IconButton getSaveShapeButton() {
		return saveShapeButton;
	}

	public void setSaveShapeButton(IconButton saveShapeButton) {
		this.saveShapeButton = saveShapeButton;
	}

	public IconButton getModeButton() {
		return modeButton;
	}

	public void setModeButton(IconButton modeButton) {
		this.modeButton = modeButton;
	}

	public IconButton getInvertSelectionButton() {
		return invertSelectionButton;
	}

	public void setInvertSelectionButton(IconButton invertSelectionButton) {
		this.invertSelectionButton = invertSelectionButton;
	}

	public IconButton getCopyButton() {
		return copyButton;
	}

	public void setCopyButton(IconButton copyButton) {
		this.copyButton = copyButton;
	}

	public IconButton getCancelButton() {
		return cancelButton;
	}

	public void setCancelButton(IconButton cancelButton) {
		this.cancelButton = cancelButton;
	}

	public IconButton getSwitchCameraButton() {
		return switchCameraButton;
	}

	public void setSwitchCameraButton(IconButton switchCameraButton) {
		this.switchCameraButton = switchCameraButton;
	}

	public IconButton getCutoutButton() {
		return cutoutButton;
	}

	public void setCutoutButton(IconButton cutoutButton) {
		this.cutoutButton = cutoutButton;
	}

	public IconButton getSwitchLayersButton() {
		return switchLayersButton;
	}

	public void setSwitchLayersButton(IconButton switchLayersButton) {
		this.switchLayersButton = switchLayersButton;
	}

	public IconButton getMirrorButton() {
		return mirrorButton;
	}

	public void setMirrorButton(IconButton mirrorButton) {
		this.mirrorButton = mirrorButton;
	}

	public IconButton getBrightnessButton() {
		return brightnessButton;
	}

	public void setBrightnessButton(IconButton brightnessButton) {
		this.brightnessButton = brightnessButton;
	}

	public IconButton getBlendModeButton() {
		return blendModeButton;
	}

	public void setBlendModeButton(IconButton blendModeButton) {
		this.blendModeButton = blendModeButton;
	}

	public ArrayList<IconButton> getMenuButtons() {
		return menuButtons;
	}

	/**
	 * Replacing this list does not add or remove child views; it only changes which buttons
	 * showMenu, hideMenu and recycle act on.
	 */
	public void setMenuButtons(ArrayList<IconButton> menuButtons) {
		this.menuButtons = menuButtons;
	}

	public ArrayList<IconButton> getAllButtons() {
		return allButtons;
	}

	/**
	 * Replacing this list does not add or remove child views; it only changes which buttons
	 * orientationChanged rotates.
	 */
	public void setAllButtons(ArrayList<IconButton> allButtons) {
		this.allButtons = allButtons;
	}


	/**
	 * Each button is stored through its setter and then set up through its getter; click listeners
	 * reach the host through menuViewCallback or cb, which are the same object.
	 */
	public MenuView(Context context, final MenuViewCallback menuViewCallback, CutoutPathManager pathManager) {
		super(context);
	    this.context = context;		
		// Stays invisible until the first onLayout has placed the buttons and set their starting
		// state, so children are never drawn before they have bounds.
		setVisibility(INVISIBLE);
		this.pathManager = pathManager;
		setMenuButtons(new ArrayList<IconButton>());
		setAllButtons(new ArrayList<IconButton>());
		dark_gray = context.getResources().getColor(R.color.dark_gray);
		blue_dark_gray = context.getResources().getColor(R.color.blue_dark_gray);
		light_gray = context.getResources().getColor(R.color.light_gray);
		
		this.cb = menuViewCallback;

		// The shoot click calls the host first, then hides undo and invert and resets the save
		// button. It also flags save as shown in the menu, so the next showMenu includes it.
		setShootButton(new IconButton(context, R.drawable.camera));
		getShootButton().setRadiusDip(40);
		getShootButton().setColor(blue_dark_gray);
		getShootButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuViewCallback.onShootButtonClicked();

				getUndoButton().hide();

				getInvertSelectionButton().hide();
				getSaveImageButton().visibleInMenu = true;
				getSaveImageButton().setCaption("Save");
				// hideMenu also fires cb.onMenuHide, even when the menu was already closed.
				hideMenu();
			}
		});

		setDoneButton(new IconButton(context, R.drawable.check));
		getDoneButton().setCaption("Done");
		getDoneButton().setTextSize(25);
		getDoneButton().setRadiusDip(41);
		getDoneButton().setColor(dark_gray);
		getDoneButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuViewCallback.onDoneButtonClicked();
				hideMenu();
			}
		});

		// Only closes the menu; it shares a position with the menu button, which opens it.
		setCloseMenuButton(new IconButton(context, R.drawable.cancel));
		getCloseMenuButton().setCaption("Back");
		getCloseMenuButton().setColor(dark_gray);
		getCloseMenuButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
			}
		});
		// As a member of the menu group, close is shown and hidden together with the rest of the
		// menu.
		getMenuButtons().add(getCloseMenuButton());

		setMenuButton(new IconButton(context, R.drawable.menu));
		getMenuButton().setCaption("Menu");
		getMenuButton().setColor(dark_gray);
		// menuButton is not in menuButtons, so showMenu never reads this flag for it.
		getMenuButton().visibleInMenu = false;
		getMenuButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				showMenu();
			}
		});

		setModeButton(new IconButton(context));
		getModeButton().setCaption("Mode");
		getModeButton().setColor(dark_gray);
		getModeButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
			}
		});

		setUndoButton(new IconButton(context, R.drawable.undo));
		getUndoButton().setCaption("Undo");
		getUndoButton().setColor(dark_gray);
		getUndoButton().visibleInMenu = false;
		getUndoButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuViewCallback.onUndoButtonClicked();
				hideMenu();
			}
		});

		setCancelButton(new IconButton(context, R.drawable.cancel));
		getCancelButton().setCaption("Cancel");
		getCancelButton().setColor(dark_gray);
		getCancelButton().visibleInMenu = false;
		getCancelButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuViewCallback.onCancelButtonClicked();
				hideMenu();
			}
		});

		// Starts out left out of the menu; the shoot click or cutout mode in
		// hideAndShowControlsCheck flags it back in.
		setSaveImageButton(new IconButton(context, R.drawable.save));
		getSaveImageButton().setCaption("Save");
		getSaveImageButton().setColor(blue_dark_gray);
		getSaveImageButton().visibleInMenu = false;
		getSaveImageButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The menu, undo and invert are hidden before the host's save handler runs, so
				// that handler sees them already hidden.
				hideMenu();
				getUndoButton().hide();
				getInvertSelectionButton().hide();
				
				menuViewCallback.onSaveImageButtonClicked();
			}
		});
		getMenuButtons().add(getSaveImageButton());

		setSaveShapeButton(new IconButton(context, R.drawable.save_shape));
		getSaveShapeButton().setCaption("Save shape");
		getSaveShapeButton().setColor(dark_gray);
		// hideAndShowControlsCheck flags this into the menu only in cutout mode when the last path
		// is closed.
		getSaveShapeButton().visibleInMenu = false;
		getSaveShapeButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				menuViewCallback.onSaveShapeButtonClicked();
			}
		});
		getMenuButtons().add(getSaveShapeButton());

		setNewImageButton(new IconButton(context, R.drawable.trash));
		getNewImageButton().setCaption("New");
		getNewImageButton().setColor(blue_dark_gray);
		getNewImageButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {			
				menuViewCallback.onNewImageButtonClicked();				
				hideMenu();
			}
		});
		getMenuButtons().add(getNewImageButton());

		setPreferencesButton(new IconButton(context, R.drawable.settings));
		getPreferencesButton().setCaption("Setup");
		getPreferencesButton().setColor(light_gray);
		getPreferencesButton().visibleInMenu = true;
		getPreferencesButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				cb.onPreferencesButtonClicked();
			}
		});
		getMenuButtons().add(getPreferencesButton());

		setSwitchCameraButton(new IconButton(context, R.drawable.switch_camera));
		getSwitchCameraButton().setCaption("Switch Camera");
		getSwitchCameraButton().setColor(blue_dark_gray);
		getSwitchCameraButton().visibleInMenu = true;
		getSwitchCameraButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				menuViewCallback.onSwitchCameraButtonClicked();
			}
		});
		// Below Gingerbread the switch camera button is never put in the menu group. Because
		// addAllButtonsToView adds only the group and a fixed list, it then never becomes a child
		// view either.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			getMenuButtons().add(getSwitchCameraButton());

		setInstructionsButton(new IconButton(context, R.drawable.help));
		getInstructionsButton().setCaption("Help");
		getInstructionsButton().setColor(light_gray);
		getInstructionsButton().visibleInMenu = true;
		getInstructionsButton().setOnClickListener( new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				cb.onInstructionsButtonClicked();
			}
		});
		getMenuButtons().add(getInstructionsButton());

		setLoadShapeButton(new IconButton(context, R.drawable.load_shape));
		getLoadShapeButton().setCaption("Load shape");
		getLoadShapeButton().setColor(dark_gray);
		getLoadShapeButton().visibleInMenu = true;
		getLoadShapeButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				menuViewCallback.onLoadShapeButtonClicked();
			}
		});

		setInvertSelectionButton(new IconButton(context, R.drawable.invert));
		getInvertSelectionButton().setCaption("Invert");
		getInvertSelectionButton().setColor(dark_gray);
		getInvertSelectionButton().visibleInMenu = true;
		getInvertSelectionButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				menuViewCallback.onInvertSelectionButtonClicked();
			}
		});

		setCopyButton(new IconButton(context, R.drawable.copy_icon));
		getCopyButton().setCaption("Copy");
		getCopyButton().setColor(dark_gray);
		getCopyButton().visibleInMenu = true;
		getCopyButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				menuViewCallback.onCopyButtonClicked();
			}
		});

		setCutoutButton(new IconButton(context, R.drawable.cutout));
		getCutoutButton().setCaption("Cut out");
		getCutoutButton().setColor(blue_dark_gray);
		getCutoutButton().visibleInMenu = true;
		getCutoutButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				hideMenu();
				menuViewCallback.onCutoutButtonClicked();
			}
		});

		// Unlike most buttons, switch layers, add image, mirror, brightness and blend mode call
		// the host without calling hideMenu, so an open menu stays open.
		setSwitchLayersButton(new IconButton(context, R.drawable.switch_layers));
		getSwitchLayersButton().setCaption("Switch Layers");
		getSwitchLayersButton().setColor(blue_dark_gray);
		getSwitchLayersButton().visibleInMenu = false;
		getSwitchLayersButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				menuViewCallback.onSwitchLayersButtonClicked();
			}
		});

		setImportImageButton(new IconButton(context, R.drawable.add));
		getImportImageButton().setCaption("Add image");
		getImportImageButton().setColor(blue_dark_gray);
		getImportImageButton().visibleInMenu = true;
		getImportImageButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				menuViewCallback.onAddImageButtonClicked();
			}
		});

		
		setMirrorButton(new IconButton(context, R.drawable.flip));
		getMirrorButton().setCaption("Mirror");
		getMirrorButton().setColor(blue_dark_gray);
		getMirrorButton().visibleInMenu = false;
		getMirrorButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				menuViewCallback.onMirrorButtonClicked();
			}
		});
		
		
		setBrightnessButton(new IconButton(context, R.drawable.tune_brightness));
		getBrightnessButton().setCaption("Set brightness");
		getBrightnessButton().setColor(blue_dark_gray);
		getBrightnessButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuViewCallback.onBrightnessButtonClicked();
			}
		});
		
		
		setBlendModeButton(new IconButton(context, R.drawable.effects));
		getBlendModeButton().setCaption("Set blend mode");
		getBlendModeButton().setColor(blue_dark_gray);
		getBlendModeButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menuViewCallback.onBlendModeButtonClicked();
			}
		});

		
		// Must run last, because it reads every button through its getter. Add order is also child
		// draw order, so the menu group, added after the rest, draws above the other buttons.
		addAllButtonsToView();
	}

	protected CutoutPathManager getPathManager() {
		return pathManager;
	}

	public void recycle() {
		for (IconButton ib : getMenuButtons())
			ib.recycle();
	}

	public void hideMenu() {
		hideMenu(true);
	}

	/**
	 * Hides every button in the group whether or not it is flagged visibleInMenu. The callback
	 * then runs each time, including the first call during layout.
	 */
	public void hideMenu(boolean withAnimation) {
		for (IconButton ib : getMenuButtons()) {			
			ib.hide(withAnimation);
		}
		
		
		cb.onMenuHide();
		menuVisible = false;
	}

	/**
	 * Reads the visibleInMenu flags only at the moment it runs. A flag changed while the menu is
	 * open takes effect at the next showMenu.
	 */
	public void showMenu() {
		for (IconButton ib : getMenuButtons()) {
			if (ib.visibleInMenu)
				ib.show();
		}
		cb.onMenuShow();
		menuVisible = true;
	}

	public void toggleMenu() {
		if (menuVisible)
			hideMenu();
		else
			showMenu();
	}
	
	/**
	 * The individual buttons go first and the menu group last. This order fixes both child draw
	 * order and the order of allButtons.
	 */
	private void addAllButtonsToView() {
		addToMenu(getInvertSelectionButton());
		addToMenu(getCopyButton());
		addToMenu(getSwitchLayersButton());
		addToMenu(getImportImageButton());
		addToMenu(getCutoutButton());
		addToMenu(getMirrorButton());
		addToMenu(getBrightnessButton());
		addToMenu(getBlendModeButton());
		addToMenu(getUndoButton());
		addToMenu(getMenuButton());
		addToMenu(getShootButton());
		addToMenu(getCancelButton());
		addToMenu(getDoneButton());
		addToMenu(getLoadShapeButton());
		for (IconButton ib : getMenuButtons())
			addToMenu(ib);
	}

	/**
	 * Despite its name, this adds a button as a child view and to allButtons, not to the
	 * menuButtons group.
	 */
	private void addToMenu(IconButton ib) {
		addView(ib);
		getAllButtons().add(ib);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size offered by the parent; the buttons are placed by hand in onLayout.
		int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	/**
	 * Converts a dip value to pixels for the offsets passed to positionButton; those offsets are
	 * in pixels.
	 */
	private int dip2pix(int dip) {
		return Tools.dip2Pixels(dip, context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs only on the first layout pass. Later passes, such as after a size change, keep the
		// first positions, which were computed from the sizes measured at that time.
		if (!initialised) {
			// Right-hand column: x is 100 % and y is 50 %, so buttons sit relative to the middle
			// of the right edge. Close and menu share one spot, as do shoot and done, and undo and
			// cancel.
			positionButton(getCloseMenuButton(), 100, 50, dip2pix(-20), dip2pix(-54));
			positionButton(getMenuButton(), 100, 50, dip2pix(-20), dip2pix(-54));
			positionButton(getShootButton(), 100, 50, 					
					dip2pix(-27), 
					dip2pix(6));
			positionButton(getDoneButton(), 100, 50, dip2pix(-27), dip2pix(6));
			positionButton(getUndoButton(), 100, 50, dip2pix(-20), dip2pix(64));
			positionButton(getCancelButton(), 100, 50, dip2pix(-20), dip2pix(64));
			positionButton(getSwitchLayersButton(), 100, 50, dip2pix(-20), dip2pix(114));
						
			// The mode button's offsets are raw pixels, not dip, and depend on the close button's
			// radius.
			positionButton(getModeButton(), 100, 50, -33-getCloseMenuButton().getRadius()*3, 80);

			// Menu row: each item sits a further 1.6 radii left of the close button. For example,
			// with a radius of 40, (int)(40*2*0.8) gives 64, so preferences is 64 px left of
			// close, instructions 128 and save shape 384.
			positionButton(getPreferencesButton(), 100, 50, dip2pix(-20)-(int)(getPreferencesButton().getRadius()*2*0.8), dip2pix(-54));
			positionButton(getInstructionsButton(), 100, 50, dip2pix(-20)-(int)(getPreferencesButton().getRadius()*4*0.8), dip2pix(-54));
			positionButton(getSwitchCameraButton(), 100, 50, dip2pix(-20)-(int)(getPreferencesButton().getRadius()*6*0.8), dip2pix(-54));
			positionButton(getNewImageButton(), 100, 50, dip2pix(-20)-(int)(getPreferencesButton().getRadius()*8*0.8), dip2pix(-54));
			positionButton(getSaveImageButton(), 100, 50, dip2pix(-20)-(int)(getPreferencesButton().getRadius()*10*0.8), dip2pix(-54));
			positionButton(getSaveShapeButton(), 100, 50, dip2pix(-20)-(int)(getPreferencesButton().getRadius()*12*0.8), dip2pix(-54));

			
			// Left-hand column: x is 0 %, so marginLeft (in dip) is an offset from the left edge.
			// marginTop is in pixels, half a radius above the vertical centre, with a step of 1.6
			// radii per row.
			int marginLeft = 27;
			// With a radius of 40, marginTop is -20, so the four rows sit at -84, -20, 44 and 108
			// px from the vertical centre.
			int marginTop = -loadShapeButton.getRadius() / 2;			
			positionButton(getBlendModeButton(), 0, 50, dip2pix(marginLeft), 
					marginTop - (int)(getLoadShapeButton().getRadius()*2*0.8));
			positionButton(getBrightnessButton(), 0, 50, dip2pix(marginLeft), 
					marginTop);
			positionButton(getMirrorButton(), 0, 50, dip2pix(marginLeft), 
					marginTop + (int)(getLoadShapeButton().getRadius()*2*0.8));
			positionButton(getCutoutButton(), 0, 50, dip2pix(marginLeft), 
					marginTop + (int)(getLoadShapeButton().getRadius()*4*0.8));
			
			// These four reuse the spots of blend mode, brightness, mirror and cut out.
			// hideAndShowControlsCheck shows the two members of each pair under different mode
			// conditions.
			positionButton(getInvertSelectionButton(), 0, 50, dip2pix(marginLeft), 
					marginTop - (int)(getLoadShapeButton().getRadius()*2*0.8));			
			positionButton(getImportImageButton(), 0, 50, dip2pix(marginLeft), 
					marginTop);
			positionButton(getLoadShapeButton(), 0, 50, dip2pix(marginLeft), 
					marginTop + (int)(getLoadShapeButton().getRadius()*2*0.8));
			positionButton(getCopyButton(), 0, 50, dip2pix(marginLeft), 
					marginTop + (int)(getLoadShapeButton().getRadius()*4*0.8));
		
			// Sets the starting state without animation while the overlay is still invisible;
			// hideAndShowControlsCheck adjusts it per mode afterwards.
			hideMenu(false);
			getUndoButton().hide(false);
			getCancelButton().hide(false);
			getDoneButton().hide(false);
			getCopyButton().hide(false);
			getLoadShapeButton().hide(false);
			getSaveShapeButton().hide(false);
			getInvertSelectionButton().hide(false);
			getMirrorButton().hide(false);
			
			getBrightnessButton().hide(false);
			getBlendModeButton().hide(false);

			getSwitchLayersButton().hide(false);
			getCutoutButton().hide(false);
			getShootButton().show(false);
			// initialised must be true before orientationChanged is called below, or the stored
			// rotation would be skipped.
			initialised = true;
			setVisibility(View.VISIBLE);
			
			Log.v("testtt", "onLayout");
			
			// Applies a rotation that orientationChanged stored, but could not apply, before
			// initialisation.
			orientationChanged(currentRotation);
		}
		
	}

	/**
	 * Centres a box 20 px larger than the button in each direction on a point. The point is given
	 * as a percentage of the measured size plus a pixel offset. For example, 1080x1920 with x=100,
	 * y=50 and an offset of -53 gives the point (1027, 960). A button 80 px wide gets w=100 and
	 * spans 977 to 1077. A null button gives a null result.
	 */
	private Point positionButton(IconButton btn, int x, int y, int xOffset, int yOffset) {
		Point p = new Point();
		if (btn != null) {
			int w = btn.getTotalWidth() + 20;
			int h = btn.getTotalHeight() + 20;
			p.x = ((getMeasuredWidth()*x)/100) + xOffset;
			p.y = ((getMeasuredHeight()*y)/100) + yOffset;
			btn.layout(p.x-(w/2), p.y-(h/2), p.x+(w/2), p.y+(h/2));
		} else {
			p = null;
		}
		return p;
	}

	/**
	 * The angle is always stored, but buttons turn only after initialisation, each by the negated
	 * angle; for example, 90 rotates each button by -90.
	 */
	public void orientationChanged(int degrees) {
		currentRotation = degrees;
		if (initialised)			
			for (IconButton ib : getAllButtons()) {
				ib.rotate(degrees*-1);
			}
	}

	public boolean menuIsVisible() {
		return menuVisible;
	}

	/**
	 * Reads the path manager from the given composition, not the field of the same name. Every
	 * getLastPath call below comes after a non-empty check through short-circuit evaluation.
	 */
	public void hideAndShowControlsCheck(int modeId, CutoutComposition composition) {				
		CutoutPathManager pathManager = composition.getPathManager();		
		
		// Undo and shoot are only offered in cutout mode, and only when there is a path or the
		// composition has transparency.
		if (modeId != BaseCameraActivity.MODE_CUTOUT || (pathManager.getPaths().size() <= 0 && !composition.hasTransparency())) {
			getUndoButton().hide();
			getShootButton().hide(false);
		} else {
			if (pathManager.getPaths().size() > 0)
				getUndoButton().show(false);
			else 
				getUndoButton().hide();
			
			if (composition.getPathManager().lastPathClosed())
				getShootButton().show();
			else
				getShootButton().hide(false);
		}
		
		// Done and shoot swap roles: cutout mode keeps done hidden, other modes show done and hide
		// shoot. The menu flags take effect at the next showMenu.
		if (modeId == BaseCameraActivity.MODE_CUTOUT) {
			getDoneButton().hide();
			getSaveImageButton().visibleInMenu = true;
			
			getImportImageButton().visibleInMenu = true;
		} else {
			getDoneButton().show();
			getShootButton().hide();
			getSaveImageButton().visibleInMenu = false;
			getImportImageButton().visibleInMenu = false;						
		}

		// Cancel and mirror appear only in the two transform modes.
		if (modeId == BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE || modeId == BaseCameraActivity.MODE_TRANSFORM_SHAPE) {
			getCancelButton().show();			
			getMirrorButton().show();						
		} else {
			getCancelButton().hide();							
			getMirrorButton().hide();						
		}

		if (modeId == BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE) {
			getCutoutButton().show();						
		} else {
			getCutoutButton().hide();			
		}

		// Switch layers needs load-image transform mode plus either a path or transparency in the
		// composition.
		if (modeId == BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE && (composition.getPathManager().getPaths().size() > 0 || composition.hasTransparency())) {
			getSwitchLayersButton().show();			
		} else {
			getSwitchLayersButton().hide();								
		}

		if (pathManager.getPaths().size() > 0 && pathManager.getLastPath().isClosed() && modeId == BaseCameraActivity.MODE_CUTOUT) {
			getCopyButton().show();			
		} else {
			getCopyButton().hide(false);
		}

		// Save shape joins the menu only in cutout mode with a closed last path.
		if (modeId == BaseCameraActivity.MODE_CUTOUT) {
			if (pathManager.getPaths().size() > 0 && pathManager.getLastPath().isClosed()) {
				getSaveShapeButton().visibleInMenu = true;
			} else {
				getSaveShapeButton().visibleInMenu = false;
			}
		} else {
			getSaveShapeButton().visibleInMenu = false;
		}
		
		
		// Load shape is shown in cutout mode unless a path is still open. For example, no paths
		// means shown, and an open last path means hidden without animation.
		if (modeId == BaseCameraActivity.MODE_CUTOUT) {
			if (pathManager.getPaths().size() == 0 || (pathManager.getPaths().size() > 0 && pathManager.getLastPath().isClosed())) {
				getLoadShapeButton().show();
			} else {			
				getLoadShapeButton().hide(false);
			}
		} else {
			getLoadShapeButton().hide(false);
		}

		// Add image follows the same rule as load shape, but hides with animation.
		if (modeId == BaseCameraActivity.MODE_CUTOUT) {
			if (pathManager.getPaths().size() == 0 || pathManager.getLastPath().isClosed()) {
				getImportImageButton().show();
			} else {			
				getImportImageButton().hide();
			}
		} else {
			getImportImageButton().hide();
		}
		
		// New image is in the menu only in cutout mode.
		if (modeId == BaseCameraActivity.MODE_CUTOUT) {
			getNewImageButton().visibleInMenu = true;
		} else {
			getNewImageButton().visibleInMenu = false;
		}
		
		// Not in load-image mode, whose blend mode button takes the same slot.
		if (pathManager.getPaths().size() > 0 && pathManager.getLastPath().isClosed() && (modeId == BaseCameraActivity.MODE_CUTOUT || modeId == BaseCameraActivity.MODE_EDITPATH)) {
			getInvertSelectionButton().show();
		} else {
			getInvertSelectionButton().hide(false);
		}
		

		// Brightness and blend mode appear only in load-image transform mode, the same mode that
		// shows cut out.
		if (modeId == BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE) {
			getBrightnessButton().show();
			getBlendModeButton().show();
		} else {
			getBrightnessButton().hide();
			getBlendModeButton().hide();
		}
	}

	/**
	 * Implemented by the host. Each click method is called from the matching button's listener,
	 * and onMenuShow and onMenuHide fire on every showMenu and hideMenu call.
	 */
	public interface MenuViewCallback {
		public void onMenuShow();
		public void onMenuHide();
		public void onInstructionsButtonClicked();
		public void onDoneButtonClicked();
        public void onLoadShapeButtonClicked();
        public void onSaveShapeButtonClicked();        
        public void onCopyButtonClicked();
        public void onCancelButtonClicked();
		public void onUndoButtonClicked();
		public void onShootButtonClicked();
        public void onSaveImageButtonClicked();
		public void onAddImageButtonClicked();
		public void onNewImageButtonClicked();
		public void onPreferencesButtonClicked();
		public void switchMode(PorterDuff.Mode mode);
		public void onSwitchCameraButtonClicked();
		public void onCutoutButtonClicked();
		public void onInvertSelectionButtonClicked();
		public void onMirrorButtonClicked();
		public void onBrightnessButtonClicked();
		public void onSwitchLayersButtonClicked();		
		public void onBlendModeButtonClicked();
	}
}
