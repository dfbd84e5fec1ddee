// Stand-in for the camera device: a Robolectric shadow of android.hardware.Camera.
package net.dorlavia.camera;

import android.hardware.Camera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's ShadowCamera with a picture: takePicture hands the jpeg callback the bytes of the
 * JPEG file that the run names, by {@link #setPictureFile} or else by the system property
 * {@value #PICTURE_PROPERTY}; with neither it hands over no bytes, as ShadowCamera does.
 * {@link #install} registers a back camera (id 0) and a front camera (id 1) with their sizes.
 * Use it with {@code @Config(shadows = CameraDeviceShadow.class)}.
 */
@Implements(Camera.class)
public class CameraDeviceShadow extends ShadowCamera {

    public static final String PICTURE_PROPERTY = "camera.picture";

    private static File pictureFile;

    @RealObject
    private Camera camera;

    public static void setPictureFile(File file) {
        pictureFile = file;
    }

    /**
     * Replaces the registered cameras: the back one takes up to 1280x960 pictures, the front one
     * up to 640x480, each with 4:3 previews and a preview of another aspect. Each is set to the
     * first size of its lists.
     */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "1280x960,640x480,320x240",
                "1280x720,640x480,320x240");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "640x480,320x240",
                "640x360,320x240,160x120");
    }

    private static void addCamera(int id, int facing, String pictureSizes, String previewSizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // ShadowCamera keeps the parameters of each id from its first open on, so they are set
        // here once.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", pictureSizes);
        parameters.set("preview-size-values", previewSizes);
        parameters.set("picture-size", pictureSizes.split(",")[0]);
        parameters.set("preview-size", previewSizes.split(",")[0]);
        camera.setParameters(parameters);
        camera.release();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(new byte[0], camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(readPicture(), camera);
        }
    }

    private static byte[] readPicture() {
        File file = pictureFile;
        if (file == null && System.getProperty(PICTURE_PROPERTY) != null) {
            file = new File(System.getProperty(PICTURE_PROPERTY));
        }
        if (file == null) {
            return new byte[0];
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
