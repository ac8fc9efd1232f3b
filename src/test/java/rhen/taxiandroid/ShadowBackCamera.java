/*
 * Makes Robolectric's Camera act as a single back-facing camera mounted at 90 degrees. Focus and
 * picture callbacks are posted to the main looper instead of being run inline, so they run only
 * when a test idles the looper or AppHost steps it, after the calling method has returned, as on a
 * device.
 */
package rhen.taxiandroid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test host: a device with one back camera, as frmPhotoOsmotr expects. Robolectric's camera has
 * none unless registered, never reports the focus it was asked for, and hands empty pictures. Here
 * the focus is reported and the JPEG callback gets a real small JPEG, each on the main looper as a
 * device calls back.
 */
@Implements(Camera.class)
public class ShadowBackCamera extends ShadowCamera {

    /**
     * The Camera this shadow belongs to, which is passed back to each callback as a device passes
     * its camera.
     */
    @RealObject private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        // With a count of 1, only camera id 0 exists, and getCameraInfo fills the same info
        // whatever id it is given.
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        // super keeps ShadowCamera's record of the callback, then the posted task reports the
        // focus as achieved.
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, camera));
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The callbacks fire in device order, shutter then raw then JPEG; raw data is null, and
        // any null callback is skipped.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(jpeg(), camera);
        });
    }

    /** A 64x48 picture in JPEG. */
    private static byte[] jpeg() {
        // Each call encodes a fresh solid-colour bitmap at JPEG quality 70, so every picture gets
        // its own byte array.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 90, 160));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return out.toByteArray();
    }
}
