/*
 * Menu shown while a layer is being edited. On its first layout it hides the shoot and import
 * buttons and shows load-shape. After that, hideAndShowControlsCheck sets each button's visibility
 * from the current mode and the composition's paths.
 */
package net.dorlavia.view;

import android.content.Context;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.CutoutPathManager;

public class EditLayerMenuView extends MenuView {

    public EditLayerMenuView(Context context,
            MenuViewCallback menuViewCallback,CutoutPathManager pathManager) {
        super(context, menuViewCallback,pathManager);
    }

    /**
     * onLayout runs on every layout pass. This flag limits the initial button setup to the first
     * pass, so later visibility changes are not undone.
     */
    private boolean initialised;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!initialised) {
            getShootButton().hide(false);
            getLoadShapeButton().show();
            getImportImageButton().hide(false);
            initialised = true;
        }
    }

	@Override
	public void hideAndShowControlsCheck(int state, CutoutComposition comp) {
		   CutoutPathManager pathManager = comp.getPathManager();
		   
	        // Undo is shown whenever the composition holds any path, in every mode.
	        if (comp.getPathManager().getPaths().size()>0) {
	        	getUndoButton().show();
	        } else {
	        	getUndoButton().hide();
	        }

			
			// In cutout mode, load-shape is offered only when there is no path or the last one is
			// closed.
			if (state == BaseCameraActivity.MODE_CUTOUT && (pathManager.getPaths().size()==0 || (pathManager.getPaths().size()>0 && pathManager.getLastPath().isClosed()))) {
				getLoadShapeButton().show();
	        
	        }else {
	        	getLoadShapeButton().hide(false);
	        }
			// In cutout mode, Done stays hidden until a closed path exists. In every other mode it is
			// always shown.
			if(state == BaseCameraActivity.MODE_CUTOUT && (comp.getPathManager().getPaths().size()<=0 || !comp.getPathManager().lastPathClosed())){
				getDoneButton().hide();
			}else{
				getDoneButton().show();
			}
			
			// Unlike Done, invert-selection ignores the mode and depends only on there being a
			// last path that is closed.
			if(comp.getPathManager().getPaths().size()>0 && comp.getPathManager().lastPathClosed()){
				getInvertSelectionButton().show();
				
			}else{
				getInvertSelectionButton().hide();
			}
			// Import stays hidden whatever the state.
			getImportImageButton().hide(false);
	}
}
