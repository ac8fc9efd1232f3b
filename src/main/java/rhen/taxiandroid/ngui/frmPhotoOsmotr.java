/*
 * Runs a full-screen activity that walks the user through taking a set of photos, one slot per
 * PhotoRecord fetched from the session, and uploads them. Each slot pairs a record with an
 * optional JPEG preloaded from the session's packet buffer; tapping a slot opens the camera
 * preview or the saved shot. doAction is a small state machine driven by button clicks and camera
 * callbacks, and updateView, posted to uiHandler after each action, redraws buttons and visibility
 * for the current mode. Sending runs on a worker thread: it reports sizes, streams each JPEG in
 * chunks, finishes, and on success copies the photos into the session buffer and closes. The
 * camera is opened in onResume or surfaceCreated and released in onPause.
 */
package rhen.taxiandroid.ngui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rhen.taxiandroid.packet.PhotoRecord;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

/**
 * The activity itself receives the camera's autofocus and picture callbacks and the preview
 * surface callbacks; onClick, surfaceChanged and surfaceDestroyed do nothing.
 */
public class frmPhotoOsmotr extends VolumeActivity implements Camera.AutoFocusCallback, Camera.PictureCallback,
        SurfaceHolder.Callback, View.OnClickListener {


    /**
     * Current state of the screen, switched on by doAction, updateView and onClickBtnShot; it
     * starts at 0, the grid, and is also written inside the camera callbacks.
     */
    int mode = 0;

    SurfaceView preview;
    SurfaceHolder previewHolder;
    Camera camera;
    private Button shotButton;
    private Button cancelButton;
    private Button switchCameraButton;
    private TextView hintText;
    private TextView tvRejectionReason;
    private GridView photoGrid;
    private LinearLayout llFooter;
    private ImageView ivPhoto;
    private PhotoGridAdapter adapter;
    private LinearLayout llCameraSettings;

    final private Handler uiHandler = new Handler();
    /**
     * Copy of the last raw picture from onPictureTaken; it is cleared whenever a preview starts or
     * a shot begins, and addPhotoToList resizes it into the selected slot.
     */
    byte[] bufPhoto;
    private ProgressDialog progressDialog;
    private Logger log = LoggerFactory.getLogger(getClass());
    private List<PhotoItem> photos;
    /**
     * Index into photos of the slot being shot or viewed; it is set by a grid tap and defaults to
     * 0, which is the only slot when there is a single photo.
     */
    private int selectedIndex = 0;
    private Button flashButton;
    /**
     * Flash mode string applied to the camera; it starts as auto and the flash button cycles it
     * through flashModes.
     */
    private String flashMode = "auto";
    DisplayMetrics metrics;
    /**
     * screenWidth always holds the longer side of the display and screenHeight the shorter one,
     * whatever the orientation.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        camera = null;

        AppSettings appSettings = ((TaxiApplication) getApplicationContext()).getSettings();
        int orientation = appSettings.getOrientation();
        // The stored orientation is set to 1 only for the duration of super.onCreate and then put
        // back, so any read of the setting during that call gets 1 while the saved value is kept.
        appSettings.setOrientation(1);
        super.onCreate(savedInstanceState);
        appSettings.setOrientation(orientation);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, as Android rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmphotoosmotr);

        shotButton = (Button) findViewById(R.id.btnShot);
        cancelButton = (Button) findViewById(R.id.btnExit);
        switchCameraButton = (Button) findViewById(R.id.btnSwitchCamera);
        llFooter = (LinearLayout) findViewById(R.id.llFooter);
        llCameraSettings = (LinearLayout) findViewById(R.id.llCameraSettings);
        flashButton = (Button) findViewById(R.id.btnFlash);

        hintText = (TextView) findViewById(R.id.tvHint);
        tvRejectionReason = (TextView) findViewById(R.id.tvRejectionReason);
        ivPhoto = (ImageView) findViewById(R.id.ivVIewPhoto);

        metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a portrait display of 720x1280 gives screenWidth 1280 and screenHeight 720;
        // these sizes are later used to stretch photos full-screen and to size the grid cells.
        if (metrics.widthPixels > metrics.heightPixels) {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } else {
            screenWidth = metrics.heightPixels;
            screenHeight = metrics.widthPixels;
        }
        // The hint and rejection texts are limited to half of the longer screen side.
        hintText.setMaxWidth(screenWidth / 2);
        tvRejectionReason.setMaxWidth(screenWidth / 2);


        photos = toPhotoItems(getSession().requestAddInfoPhotoOsmotr().getPhotoHints());
        photoGrid = (GridView) findViewById(R.id.gridView);
        photoGrid.setNumColumns(3);
        // The adapter computes its cell size from screenWidth, so it has to be created after the
        // metrics above.
        adapter = new PhotoGridAdapter(3);
        adapter.setItems(photos);
        photoGrid.setAdapter(adapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // A slot with no JPEG, or an empty one, opens the camera preview: mode is set to 1
                // first so action 1 takes the preview branch. A slot with a JPEG goes to mode 5,
                // where action 9 decodes and shows the saved shot.
                if (photos.get(selectedIndex).jpeg == null || photos.get(selectedIndex).jpeg.length == 0) {
                    mode = 1;
                    doAction(1);
                } else {
                    mode = 5;
                    doAction(9);
                }
            }
        });

        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(this);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        flashButton.setOnClickListener(flashClickListener);


    }

    /**
     * Flash modes the open camera supports, always in the order off, on, auto; rebuilt each time a
     * camera is opened and used as the cycle order of the flash button.
     */
    List<String> flashModes = new ArrayList<>();

    /**
     * Rebuilds flashModes from the camera's supported list; when that list is null, flashModes
     * stays empty and the icon is not touched.
     */
    private void updateFlashModes() {
        if (camera != null) {
            flashModes.clear();
            Camera.Parameters params = camera.getParameters();
            List<String> supportedModes = params.getSupportedFlashModes();
            if (supportedModes != null) {
                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
                }

                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_ON);
                }

                if (supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
                } else {
                    // Without auto support the current mode falls back to off; example: a camera
                    // that supports off and torch gives flashModes [off] and flashMode off.
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                }

                updateFlashIcon();
            }

        }
    }

    private void updateFlashIcon() {
        // Any value other than off, on or auto leaves the icon as it was.
        switch (flashMode) {
            case Camera.Parameters.FLASH_MODE_OFF:
                flashButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.flash_off), null, null, null);
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                flashButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.flash_on), null, null, null);
                break;
            case Camera.Parameters.FLASH_MODE_AUTO:
                flashButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.flash_auto), null, null, null);
                break;
        }
    }

    /**
     * Runs after every camera open: it refreshes the supported modes, hides the flash button when
     * the camera has no usable flash, and otherwise pushes flashMode to the camera.
     */
    private void setupFlash() {
        updateFlashModes();
        if (!hasFlash()) {

            flashButton.setVisibility(View.GONE);
            return;
        }
        flashButton.setVisibility(View.VISIBLE);
        applyFlashMode();
    }

    /**
     * Reports a usable flash only when a camera is open, it reports a current flash mode, and its
     * supported list holds something besides off; example: [off] gives false, [off, torch] gives
     * true.
     */
    private boolean hasFlash() {

        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();

        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // && binds tighter than ||, so the size and off checks form one clause.
        if (supportedFlashModes == null || supportedFlashModes.isEmpty()
                || supportedFlashModes.size() == 1
                && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }

        return true;
    }

    /**
     * Needs an open camera; a failing setParameters is swallowed, so flashMode and the icon can
     * change while the camera keeps its earlier setting.
     */
    private void applyFlashMode() {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(flashMode);
        try {
            camera.setParameters(params);
        } catch (Exception e) {
            //failed to set parameter
        }
    }

    View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // With a single supported mode there is nothing to cycle through.
            if (flashModes.size() == 1)
                return;
            // Advances to the next mode and wraps at the end; example: [off, on, auto] with auto
            // at index 2 gives 3, which is past the end, so off is chosen. A mode missing from the
            // list gives index -1 and selects the first entry.
            int i = flashModes.indexOf(flashMode);
            if (i + 1 <= flashModes.size() - 1) {
                flashMode = flashModes.get(i + 1);
            } else {
                flashMode = flashModes.get(0);
            }
            updateFlashIcon();
            applyFlashMode();
        }
    };

    /**
     * Pairs the i-th record with the i-th JPEG in the session's packet buffer; example: three
     * records and a buffer holding one JPEG give one filled slot and two slots with null.
     */
    private List<PhotoItem> toPhotoItems(Vector selectedPhotoTypes) {
        List jpegList = getSession().getPacketBuffer().getBuffer();
        List<PhotoItem> photos = new ArrayList<>();
        for (int i = 0; i < selectedPhotoTypes.size(); i++) {
            byte[] jpeg = null;
            if (jpegList != null && jpegList.size() > i)
                jpeg = (byte[]) jpegList.get(i);
            photos.add(new PhotoItem((PhotoRecord) selectedPhotoTypes.get(i), jpeg));
        }
        return photos;
    }

    /**
     * Decodes the JPEG, scales it to exactly wgt by hgt without keeping its aspect, and re-encodes
     * at quality 70. The input array is returned unchanged when decoding fails or the width is
     * already 640; example: 1280x960 gets scale 0.5 on both axes and becomes 640x480.
     */
    public byte[] resizeJpeg(byte[] jpeg, int hgt, int wgt) {
        byte[] outJpeg = jpeg;
        Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bm == null) {
            log.info("BitmapFactory.decodeByteArray failed !");
        } else {
            int w = bm.getWidth();
            int h = bm.getHeight();
            // Only the width is checked, so a picture 640 wide is kept as it is whatever its
            // height.
            if (w != 640) {
                Matrix matrix = new Matrix();
                float scale_x = (float)wgt / w;
                float scale_y = (float)hgt / h;
                matrix.postScale(scale_x, scale_y);
                Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                outJpeg = bos.toByteArray();
            }
        }
        return outJpeg;
    }


    /**
     * Stores the resized shot in the selected slot and clears its rejection reason and acceptance,
     * so the grid shows no verdict badge for the new shot; a null bufPhoto leaves the slot
     * untouched.
     */
    private void addPhotoToList() {
        log.debug("addPhotoToList called");
        if (bufPhoto == null) {
            log.info("addPhotoToList - bufPhoto == null ");
        }
        if (bufPhoto != null) {
            log.debug("addPhotoToList - bufPhoto =! null");
            // Arguments are height then width, so the stored photo is 640 wide and 480 high.
            byte[] bufPhotoLit = this.resizeJpeg(bufPhoto, 480, 640);

            PhotoItem photo = photos.get(selectedIndex);
            photo.jpeg = bufPhotoLit;
            photo.record.setRejectionReason((String) null);
            photo.record.setIsAccepted((Boolean) null);
        }
    }

    /**
     * Uploads on a worker thread so the UI stays responsive. It reads photo.jpeg.length of every
     * slot, so each slot needs a JPEG; grid mode checks this before action 5.
     */
    public void sendPhotos() {
        log.debug("onSendPhoto called");
        Thread thrd = new Thread() {
            @Override
            public void run() {
                Message msg = uiHandler.obtainMessage();
                int size = 0;
                // bytesSent is reset here and counted up per byte in sendChunks, so the progress
                // bar ends near its maximum.
                bytesSent = 0;
                for (PhotoItem photo : photos) {
                    // The maximum is in KiB, truncated per photo; example: 30000 and 40000 bytes
                    // give 29 + 39 = 68.
                    size += photo.jpeg.length / 1024;
                }
                msg.arg1 = size;
                // The dialog is built through a Handler because views may only be touched on the
                // main thread.
                progressShowHandler.sendMessage(msg);
                boolean ok = sendAll(photos);
                progressHideHandler.sendEmptyMessage(0);

                if (ok) {
                    // On success action 6 runs here on the worker thread; on failure action 8 is
                    // posted to uiHandler so its toast is shown from the main thread.
                    doAction(6);
                } else {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            doAction(8);
                        }
                    });
                }
            }
        };
        thrd.start();
    }

    /**
     * Created during field initialisation, so it is bound to the looper of the main thread that
     * constructs the activity.
     */
    private Handler progressShowHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog = new ProgressDialog(frmPhotoOsmotr.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Отправка фотографии...");
            progressDialog.setProgress(0);
            progressDialog.setMax(msg.arg1);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    };

    /**
     * Dismisses and forgets the dialog; the null check lets onStop and the send thread both call
     * it without harm.
     */
    private Handler progressHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        log.debug("onAutoFocus called");
        if ((mode) != 2) {
            mode = 2;
            updateView();
            camera.takePicture(null, null, frmPhotoOsmotr.this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        log.debug("onPictureTaken called");
        bufPhoto = null;
        if (data != null) {
            bufPhoto = data.clone();
        }
        mode = 3;
        doAction(4);

        // Autofocus is cancelled only after the picture has been handled, and the shutter sound is
        // played last.
        camera.cancelAutoFocus();
        TaxiApplication.getInstance().getSoundPlayer().playPhoto();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Byte count written by the send thread and read by the progress updates posted to the main
     * thread.
     */
    int bytesSent;

    /**
     * Index of the open camera; openCamera sets it and switchCamera toggles it between 0 and 1.
     */
    int cameraId;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        log.debug("surfaceCreated");
        try {
            if (camera == null) {
                log.debug("camera=null");
                camera = openCamera();
                setupFlash();
            }
            if (camera != null) camera.setPreviewDisplay(holder);
        } catch (IOException e) {
        }
        Camera.Parameters parameters = null;
        if (camera != null) {

        parameters = camera.getParameters();
        parameters.setPictureSize(640, 480);
        parameters.setJpegQuality(70);
        parameters.setJpegThumbnailQuality(1);
        parameters.setRotation(0);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {

        }
        }
        // Example: on first creation mode is 0, so action 1 keeps it at 0 and updateView shows the
        // grid, or for a single photo moves to mode 1 and starts the preview. If mode is already
        // 1, the preview is restarted.
        doAction(1);
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onResume() {
        log.debug("onResume called");
        super.onResume();
        if (camera == null) {
            camera = openCamera();
            setupFlash();
            try {
                if (camera != null) camera.setPreviewDisplay(previewHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    // Opens the first back camera; falls back to the last front camera found
    private Camera openCamera() {

        // Returns null when the device reports no back or front camera, and leaves cameraId
        // unchanged in that case.
        Camera camera = null;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Integer frontCameraId = null;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                this.cameraId = i;
                camera = Camera.open(i);
                return camera;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The loop goes on after a front camera, so the last front camera found is the one
                // used.
                frontCameraId = i;
            }
        }

        if (frontCameraId != null){
            cameraId = frontCameraId;
            camera = Camera.open(frontCameraId);
        }

        return camera;
    }

    /**
     * Works only in preview mode with more than one camera. The id toggles between 0 and 1, so
     * with three or more cameras only those two are reached.
     */
    private void switchCamera() {
        if (mode == 1 && Camera.getNumberOfCameras() > 1 && camera != null) {
            camera.stopPreview();
            // The old camera is released before the next open, since Camera.open fails while the
            // device is still held.
            camera.release();
            if (cameraId == 0) {
                cameraId = 1;
            } else {
                cameraId = 0;
            }

            camera = Camera.open(cameraId);
            // The new camera may support other flash modes, so the list and the button are
            // rebuilt.
            setupFlash();
            try {
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        log.debug("onPause called");
        super.onPause();
        if (camera != null) {
            log.debug("camera release");
            camera.stopPreview();

            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onStop() {
        log.debug("onStop called");
        // Dismisses any progress dialog still showing so it does not outlive the activity's
        // window.
        progressHideHandler.sendEmptyMessage(0);
        super.onStop();
    }

    /**
     * Sends the list of byte lengths first and the chunks only if that succeeds, then always calls
     * finishPhotoSend with the total; only that last result is returned. Example: lengths [30000,
     * 40000] give fullSize 70000.
     */
    private boolean sendAll(List<PhotoItem> photos) {
        boolean ok;
        List<Integer> sizes = new ArrayList<>();
        int fullSize = 0;
        for (PhotoItem photo : photos) {
            sizes.add(photo.jpeg.length);
            fullSize += photo.jpeg.length;
        }

        ok = getSession().sendPhotoSizes(sizes);
        if (ok) {
            for (PhotoItem photo : photos) {
                // indexOf compares by identity because PhotoItem does not override equals, so it
                // yields each item's slot index.
                sendChunks(photo.jpeg, photos.indexOf(photo));
            }
        }

        ok = getSession().finishPhotoSend(fullSize);
        return ok;
    }

    // Sends the photo in chunks of 5120 bytes, numbered from 1
    private void sendChunks(byte[] bufPhoto, int photoNum) {
        int jpegSize = bufPhoto.length;
        byte[] chunk = {};
        int chunkSize = 0;
        int chunkNum = 0;

        for (int i = 0; i < jpegSize; i++) {

            // bytesSent counts across all photos of the upload, not per photo.
            bytesSent++;

            if (chunkSize == 0) {
                // This only allocates the first chunk; later chunks are allocated after each flush
                // below.
                chunk = new byte[Math.min(jpegSize - i, 5120)];
                chunkSize = 0;
            }

            // A full chunk is sent only when the next byte arrives. Example: 12000 bytes give
            // chunk 1 of 5120, chunk 2 of 5120, and the last 1760 bytes as chunk 3 after the loop;
            // an empty photo sends nothing.
            if (chunkSize == 5120) {
                if (chunk.length > 0) {
                    chunkNum++;
                    getSession().sendPhotoChunk(chunk, chunkNum, photoNum);
                    // Progress is shown in KiB and set from the main thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.setProgress(bytesSent / 1024);
                            }
                        }
                    });

                    chunk = new byte[Math.min(jpegSize - i, 5120)];
                    chunkSize = 0;
                }
            }

            chunk[chunkSize] = bufPhoto[i];
            chunkSize++;
        }

        if (chunk.length > 0) {
            // The final chunk carries the next number; a photo of exactly 5120 bytes is sent here
            // as chunk 1.
            getSession().sendPhotoChunk(chunk, chunkNum + 1, photoNum);
            uiHandler.post(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setProgress(bytesSent / 1024);
                    }
                }
            });
        }
    }

    /**
     * The main button acts by mode: in grid mode it sends only when every slot has a JPEG,
     * otherwise it warns; 1 shoots, 3 accepts the shot, 5 retakes. Modes 2 and 6, during capture,
     * are ignored.
     */
    public void onClickBtnShot(View view) {
        switch (mode) {
            case 0: {
                boolean allPhotosIsDone = true;
                for (PhotoItem photo : photos) {
                    if (photo.jpeg == null || photo.jpeg.length == 0) {
                        allPhotosIsDone = false;
                        break;
                    }
                }
                if (allPhotosIsDone) {
                    doAction(5);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Предупреждение")
                            .setMessage("Для отправки фотографий необходимо сделать все снимки")
                            .setCancelable(true)
                            .setPositiveButton("Ок",
                                    null
                            );
                    builder.create().show();
                }
                break;
            }
            case 1:
                doAction(3);
                break;
            case 3:
                doAction(7);
                break;
            case 5:
                doAction(10);
                break;

        }
    }


    /**
     * Action 2 means back; what it does depends on the mode.
     */
    public void onbtnClickCancel(View view) {
        doAction(2);
    }

    // Modes: 0 grid, 1 camera preview, 2 focused, 3 shot review, 5 saved photo view, 6 shooting.
    // Actions: 1 start preview, 2 back, 3 shoot, 4 picture taken, 5 send, 6 sent,
    // 7 accept shot, 8 send failed, 9 show saved photo, 10 retake.
    private void doAction(int action) {
        log.debug("doAction action=" + action + ", currentmode=" + mode);
        // Action 1 outside preview mode just returns to the grid, which is why a grid tap sets
        // mode 1 before calling it.
        if (action == 1 && mode != 1) {
            mode = 0;
        } else
            switch (mode) {
                case 0:
                case 3: {
                    // Accept only counts in review mode. With a single slot, accepting becomes an
                    // immediate send by rewriting the action to 5, handled further down in this
                    // same call while mode stays 3.
                    if (action == 7 && mode == 3) {
                        addPhotoToList();
                        if (photos.size() == 1) {
                            action = 5;
                        } else {
                            mode = 0;
                        }
                    }
                    // Back from review drops the shot without saving it; back from the grid asks
                    // before leaving the screen.
                    if (action == 2) {
                        if (mode == 3) {
                            mode = 0;
                        } else if (mode == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(frmPhotoOsmotr.this);
                            builder.setTitle("Выйти?")
                                    .setMessage("Завершить процесс прохождения фотоосмотра? Все накопленные данные будут утеряны.")
                                    .setCancelable(true)
                                    .setPositiveButton("Выход",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    getSession().showScreen(getSession().getClientState().getState(), getSession().getClientState().getSubState());
                                                }
                                            }
                                    )
                                    .setNegativeButton("Отмена", null);
                            builder.create().show();
                        }
                    }
                    if (action == 4) {
                        // bufPhoto is stretched to the full screen size without keeping its
                        // aspect.
                        Bitmap b = BitmapFactory.decodeByteArray(bufPhoto, 0, bufPhoto.length);
                        ivPhoto.setImageBitmap(Bitmap.createScaledBitmap(b, this.screenWidth, this.screenHeight, false));
                    }
                    if (action == 5) {
                        sendPhotos();
                    }
                    if (action == 8) {
                        Toast.makeText(frmPhotoOsmotr.this, "Фотография не отправлена, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
                    }
                    if (action == 6) {
                        // The taken photos replace the session's photo store in slot order
                        // before the screen closes.
                        List storedPhotos = getSession().getPacketBuffer().getBuffer();
                        storedPhotos.clear();
                        for (PhotoItem photo : photos) {
                            storedPhotos.add(photo.jpeg);
                        }
                        finish();
                    }
                    break;
                }
                case 1: {
                    // Starts the camera preview and forgets any previous shot.
                    if (action == 1) {
                        if (camera != null)
                            camera.startPreview();
                        bufPhoto = null;
                    }
                    if (action == 2) {
                        // With a single slot the grid is never shown, so back leaves the screen
                        // instead of returning to it.
                        if (photos.size() == 1) {
                            log.debug("CatchError 23 MODE_PREVIEW  OldState = " + getSession().getClientState().getState()
                                    + ",OldSubState = " + getSession().getClientState().getSubState());
                            getSession().showScreen(getSession().getClientState().getState(), getSession().getClientState().getSubState());
                        } else {
                            if (camera != null)
                                camera.stopPreview();
                            mode = 0;
                        }
                    }
                    // Mode 6 makes updateView disable the controls. Autofocus runs first only in
                    // auto or macro focus mode; both paths end in onPictureTaken.
                    if (action == 3) {
                        bufPhoto = null;
                        if (camera != null) {
                            log.debug("camera.focusmode=" + camera.getParameters().getFocusMode());
                            mode = 6;
                            if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)
                                    || camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                                camera.autoFocus(frmPhotoOsmotr.this);
                            } else {
                                camera.takePicture(null, null, frmPhotoOsmotr.this);
                            }
                        }
                    }
                    if (action == 4) {
                        mode = 3;
                    }
                    break;
                }
                case 5: {
                    // Back from a saved photo returns to the grid.
                    if (action == 2) {
                        mode = 0;
                    }
                    if (action == 9) {
                        Bitmap b = BitmapFactory.decodeByteArray(photos.get(selectedIndex).jpeg, 0, photos.get(selectedIndex).jpeg.length);
                        ivPhoto.setImageBitmap(Bitmap.createScaledBitmap(b, screenWidth, screenHeight, false));
                    }

                    // Retake returns to preview for the same slot; accepting the new shot
                    // overwrites the slot through addPhotoToList.
                    if (action == 10) {
                        mode = 1;
                        if (camera != null)
                            camera.startPreview();
                        bufPhoto = null;
                    }
                    break;
                }
            }
        log.debug("doAction finishmode=" + mode);

        // The view update is always posted to uiHandler, so it runs after the current action has
        // finished changing the mode.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });

    }

    /**
     * Redraws the controls for the current mode. With a single slot the grid is skipped: mode 0
     * becomes 1 and action 1 starts the preview, which posts one more updateView.
     */
    private void updateView() {
        if (mode == 0 && photos.size() == 1) {
            mode = 1;
            doAction(1);
        } else
            switch (mode) {
                case 0:
                // Mode 4 shares the grid layout.
                case 4: {
                    shotButton.setText("ОТПРАВИТЬ");
                    shotButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.accept), null, null);
                    cancelButton.setText("ОТМЕНА");

                    adapter.notifyDataSetChanged();
                    photoGrid.setVisibility(View.VISIBLE);
                    ivPhoto.setVisibility(View.INVISIBLE);

                    break;
                }
                case 1: {
                    photoGrid.setVisibility(View.INVISIBLE);
                    shotButton.setText("СДЕЛАТЬ ФОТО");
                    shotButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
                    cancelButton.setText("НАЗАД");
                    // Shows the selected slot's hint and hides the view when the hint is empty.
                    hintText.setText(photos.get(selectedIndex).record.getHint());
                    if (hintText.getText().toString().isEmpty())
                        hintText.setVisibility(View.GONE);
                    else
                        hintText.setVisibility(View.VISIBLE);
                    tvRejectionReason.setVisibility(View.INVISIBLE);
                    llCameraSettings.setVisibility(View.VISIBLE);
                    ivPhoto.setVisibility(View.INVISIBLE);
                    break;
                }
                case 3: {
                    photoGrid.setVisibility(View.INVISIBLE);
                    // With a single slot, accepting also sends, so the button reads as send.
                    if (photos.size() == 1) {
                        shotButton.setText("ОТПРАВИТЬ");
                    } else {
                        shotButton.setText("ОК");
                    }
                    shotButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.accept), null, null);

                    cancelButton.setText("НАЗАД");

                    tvRejectionReason.setVisibility(View.INVISIBLE);

                    llCameraSettings.setVisibility(View.INVISIBLE);
                    ivPhoto.setVisibility(View.VISIBLE);
                    // Re-enables the controls that mode 6 disabled while the picture was being
                    // taken.
                    shotButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                    llCameraSettings.setEnabled(true);
                    break;
                }
                case 5: {
                    photoGrid.setVisibility(View.INVISIBLE);
                    shotButton.setText("ПЕРЕСНЯТЬ");
                    shotButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.refresh), null, null);
                    cancelButton.setText("НАЗАД");
                    llCameraSettings.setVisibility(View.INVISIBLE);
                    ivPhoto.setVisibility(View.VISIBLE);

                    hintText.setText(photos.get(selectedIndex).record.getHint());
                    tvRejectionReason.setText(photos.get(selectedIndex).record.getRejectionReason());
                    // The rejection reason is shown only when it is not empty.
                    if (!TextUtils.isEmpty(tvRejectionReason.getText().toString())) {
                        tvRejectionReason.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Capture mode only disables the controls and leaves the preview as it is.
                case 6:
                    shotButton.setEnabled(false);
                    cancelButton.setEnabled(false);
                    llCameraSettings.setEnabled(false);
            }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the screen is left only through the cancel button's flow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Grid adapter whose cells are screenWidth / columns wide with a 4:3 height; example: 1280 and
     * 3 columns give 426 wide and (426 / 4) * 3 = 318 high.
     */
    private class PhotoGridAdapter extends BaseAdapter {

        private List<PhotoItem> items;
        private int itemWidth;
        private int itemHeight;
        private int columns;

        private PhotoGridAdapter(int columns) {
            itemWidth = screenWidth/columns;
            itemHeight = (itemWidth / 4) * 3;
            this.columns = columns;
        }

        private void setItems(List<PhotoItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getPhoto(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled views keep the layout params set when they were inflated.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.photoosmotrgrid, parent, false);
                v.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            }
            ImageView iv = (ImageView) v.findViewById(R.id.ivPreview);
            ImageView ivCamera = (ImageView) v.findViewById(R.id.ivAdd);
            ImageView ivApproved = (ImageView) v.findViewById(R.id.ivAccepted);
            TextView tvHint = (TextView) v.findViewById(R.id.tvHint);

            tvHint.setText(getPhoto(position).record.getHint());

            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            // The inner image is 16dp smaller than its cell in each dimension.
            lp.width = itemWidth - toPixels(16);
            lp.height = itemHeight - toPixels(16);
            iv.setLayoutParams(lp);

            // items of the last row get extra height so the footer does not cover them
            int lastRowCount = (items.size() - 1) % columns + 1;
            // Example: 5 items in 3 columns give lastRowCount 2 and colPos 2 - position, negative
            // for positions 3 and 4, the last row; 6 items give lastRowCount 3 and mark positions
            // 3 to 5.
            int colPos = items.size() - 1 - lastRowCount - position;
            if (colPos < 0) {
                ViewGroup.LayoutParams llp = v.getLayoutParams();
                llp.height = itemHeight + llFooter.getHeight();
                v.setLayoutParams(llp);
            }

            // The badge is cleared first because a recycled view may still show the badge of
            // another slot.
            ivApproved.setImageDrawable(null);
            if (getPhoto(position).jpeg != null) {
                Boolean isAccepted = getPhoto(position).record.getIsAccepted();
                // A null acceptance, as for a new shot, shows no badge.
                if (isAccepted != null) {

                    if (isAccepted) {
                        ivApproved.setImageDrawable(getDrawable(R.drawable.accept));
                    } else {
                        ivApproved.setImageDrawable(getDrawable(R.drawable.close_32x8));
                    }
                }
                Bitmap b = BitmapFactory.decodeByteArray(getPhoto(position).jpeg, 0, getPhoto(position).jpeg.length);
                iv.setImageBitmap(Bitmap.createScaledBitmap(b, itemWidth, itemHeight, false));
                ivCamera.setVisibility(View.INVISIBLE);
            } else {
                iv.setImageResource(R.drawable.roundrect);
                ivCamera.setVisibility(View.VISIBLE);
            }
            return v;
        }

        public PhotoItem getPhoto(int position) {
            return items.get(position);
        }

        /**
         * The integer division runs before the multiply; example: 480 dpi gives 3 * 16 = 48, and
         * 240 dpi gives 1 * 16 = 16.
         */
        private int toPixels(int dp) {
            int fullScreenDensity = metrics.densityDpi;
            return fullScreenDensity / DisplayMetrics.DENSITY_DEFAULT * dp;
        }
    }

    /**
     * One slot of the session: record holds the hint, rejection reason and acceptance, and jpeg
     * stays null until a photo is loaded or taken.
     */
    private class PhotoItem {
        private PhotoRecord record;
        private byte[] jpeg;

        PhotoItem(PhotoRecord record, byte[] jpeg) {
            this.record = record;
            this.jpeg = jpeg;
        }

    }
}
