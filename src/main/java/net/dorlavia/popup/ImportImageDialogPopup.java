/*
 * Full-screen popup offering three image sources: gallery, camera and clipboard, each reachable
 * from two views wired to the same action. Gallery and camera start an activity for a result under
 * request codes from BaseCameraActivity, so the picked image arrives in the activity, not here.
 * Clipboard calls the listener directly. Every dismissal reports through onDialogClosed, with
 * cancelled false only when a source was started. Orientation readings rotate the layout that
 * wraps the content.
 */
package net.dorlavia.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.SensorImageRotator;
import net.dorlavia.util.Animator;
import net.dorlavia.util.Globals;
import net.dorlavia.view.RotateLayout;

@SuppressLint("ViewConstructor")
public class ImportImageDialogPopup extends PopupWindow implements SensorImageRotator.OrientationChangedListener {

    private final ViewGroup container;
    private final View btnCamera;
    private final View btnGallery;
    public final View btnClipboard;
    private View dialogLayout;
    private View parentView;
    private final RotateLayout rotationLayout;
    // stays true unless a source was chosen, so Back or a touch outside counts as cancelled
    private boolean cancelled = true;

    public static interface OnDialogListener {
        public void onDialogClosed(boolean cancelled);

        public void onPasteClipboardClicked();
    }

    /**
     * callback must not be null: the clipboard actions and the dismiss listener call it without a
     * check.
     */
    public ImportImageDialogPopup(final Activity activity, View parent, final OnDialogListener callback) {
        super(activity);
        parentView = parent;
        dialogLayout = LayoutInflater.from(activity).inflate(R.layout.popup_dialog_import_image, null);
        setContentView(dialogLayout);

        rotationLayout = (RotateLayout) dialogLayout.findViewById(R.id.popup_dialog_import_image__rl_layout);
        container = (ViewGroup) dialogLayout.findViewById(R.id.popup_dialog_import_image_rl_container);
        btnGallery = dialogLayout.findViewById(R.id.popup_dialog_import_image_btn_gallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGalleryImport(activity);
            }
        });
        dialogLayout.findViewById(R.id.popup_dialog_import_image_tb_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGalleryImport(activity);
            }
        });


        btnCamera = dialogLayout.findViewById(R.id.popup_dialog_import_image_btn_camera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCameraImport(activity);

            }
        });
        dialogLayout.findViewById(R.id.popup_dialog_import_image_tb_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCameraImport(activity);

            }
        });
        btnClipboard = dialogLayout.findViewById(R.id.popup_dialog_import_image_btn_clipboard);
        btnClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The paste request is made before dismiss, so onPasteClipboardClicked runs before
                // onDialogClosed(false).
                callback.onPasteClipboardClicked();
                cancelled = false;
                dismiss();
            }
        });
        dialogLayout.findViewById(R.id.popup_dialog_import_image_tb_clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPasteClipboardClicked();
                cancelled = false;
                dismiss();
            }
        });
        // Fires for every dismissal, including Back and touches outside, which leave cancelled at
        // true.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onDialogClosed(cancelled);
            }
        });

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
    }

    /**
     * Makes sure the temp directory and file exist, then asks a camera app to write the photo to
     * that file.
     */
    private void startCameraImport(Activity activity) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File tempDir = new File(Globals.getTempDirectoryPath());
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File tempFile = new File(Globals.getTempFilePath());
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            // Uri.fromFile gives a file: URI for the temp path, which the camera app is asked to
            // write to.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            cameraIntent.putExtra("return-data", true);
            activity.startActivityForResult(cameraIntent, BaseCameraActivity.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA);
            // Reached only if startActivityForResult returned without throwing, so a failed launch
            // keeps the popup open with cancelled at true.
            cancelled = false;
            dismiss();
        } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(activity, anfe.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system picker on the external image store; the choice comes back to the activity
     * under the gallery request code.
     */
    private void startGalleryImport(Activity activity) {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(i, BaseCameraActivity.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY);
        cancelled = false;
        dismiss();
    }


    private void dismissWithDelay() {
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    /**
     * Fills the screen over the parent view, then animates the container's children in from the
     * top.
     */
    public void show() {
        showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        Animator.fadeInChildrenFromTop(container);
    }

    @Override
    public void orientationChanged(int newDegree) {
        // Passes the angle unchanged to the rotating layout that wraps the content.
        rotationLayout.setAngle(newDegree);
    }
}
