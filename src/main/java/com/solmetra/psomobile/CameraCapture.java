/*
 * Shows a live back-camera preview, takes a photo (after autofocus when the camera supports it),
 * stamps it with location, time, device id and a computed trust code, and stores it in
 * AddressDatabase under the job of the first defendant at the address passed in by the launching
 * intent. The surface-texture callbacks open, configure and release the camera. The capture
 * listener triggers focus and then takePicture, whose JPEG callback hands the bytes to savePhoto;
 * savePhoto writes a temporary file on a worker thread, stores its bytes as a Photo row and then
 * shows the use/retake buttons. Location arrives through LocationReceiver into static fields that
 * outlive the activity, and a one-minute timer refreshes the overlay text. The capturing and
 * focusPending flags gate each shot and are reset by startPreviewSafely, while a semaphore guards
 * the cached date shared by the overlay, the stamp and the stored record.
 */
package com.solmetra.psomobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.security.PinChecksum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class CameraCapture extends Activity
        implements LifecycleObserver, TextureView.SurfaceTextureListener, LocationReceiver.LocationUpdateListener {
    /**
     * Weak reference to this activity, cleared in onDestroy; the timer, location and error
     * callbacks check it and return when it is empty.
     */
    private WeakReference<CameraCapture> activityRef;

    private ProgressDialog progressDialog;
    /**
     * Row id returned by insertPhoto; -1 means the insert failed, and the retake listener deletes
     * the row by this id cast to int.
     */
    private long savedPhotoId;
    private ImageView previewImage;

    private AutoFitTextureView textureView;
    /**
     * Opened in onSurfaceTextureAvailable and stopped, released and set to null in
     * onSurfaceTextureDestroyed.
     */
    private Camera camera;

    /**
     * Holds whichever dialog was shown last, the "take more" question or a camera error, so that
     * dismissDialogs can close it.
     */
    private AlertDialog alertDialog;

    private ImageButton clickButton;
    private ImageButton flashButton;

    /**
     * Registered by startLocating only when its foreground check passes, and otherwise stays null.
     */
    private LocationReceiver locatorReceiver;

    // static to hold data across activity restarts
    private static double latitude = 53.558;
    /**
     * Used until the first fix arrives; the text fields stay empty until then, so buildTrustId
     * yields no code and the stamp shows a placeholder line.
     */
    private static double longitude = 9.927;
    private static String latitudeText = "";
    private static String longitudeText = "";
    private static String locationText = "";
    /**
     * Last code computed by buildTrustId, copied into each stored Photo.
     */
    private static String trustId;

    /**
     * Set by setupFocus when continuous-picture or auto focus is available; continuousFocus is set
     * only for continuous-picture.
     */
    private boolean autoFocusSupported;
    /**
     * Set by a capture click that waits for focus; the autofocus callback only shoots while it is
     * true.
     */
    private boolean focusPending;
    /**
     * Comes from saved state or the ADDRESS_ID intent extra; 0 means none was given and onCreate
     * finishes.
     */
    private int addressId;

    /**
     * Set on the first shot of the session only, kept across restarts, and returned to the caller
     * as ATTEMPT_DATE milliseconds.
     */
    private Date attemptDate;
    /**
     * Set just before takePicture in the autofocus callback, and cleared by startPreviewSafely or
     * on error, so repeated focus callbacks cannot start a second shot.
     */
    private boolean capturing;
    private boolean continuousFocus;
    private int flashIndex;

    /**
     * Reduced by setupFlash to the supported ones among on, off and auto, in that order;
     * flashIndex points into it.
     */
    private List<String> flashModes;
    private Camera.Size previewSize;

    private Timer clockTimer;
    /**
     * True once a gps fix arrived; network fixes are ignored while it holds, and it is cleared by
     * startLocating and when gps reports a status other than AVAILABLE.
     */
    private boolean gpsFixed;

    private String deviceId;

    /**
     * Holds the use/retake buttons shown after a shot, while controlLayout holds the capture
     * controls; the listeners hide one whenever they show the other.
     */
    private RelativeLayout buttonLayout;
    private RelativeLayout controlLayout;

    /**
     * Fair single permit guarding cachedDate, which both the UI thread and the save thread read
     * and renew.
     */
    private final Semaphore dateLock = new Semaphore(1, true);
    private Date cachedDate;

    private AddressDatabase photoRepository;

    /**
     * The autofocus path passes these callbacks to takePicture; they do nothing, and only
     * pictureCallback handles the JPEG data.
     */
    private final Camera.ShutterCallback shutterCallback = () -> {
    };

    private final Camera.PictureCallback rawPictureCallback = (data, cam) -> {
    };

    private final Camera.PictureCallback postPictureCallback = (data, cam) -> {
    };

    /**
     * Cycles to the next flash mode, applies it to the camera, and records the choice in
     * SessionState and in preferences. Example: with modes [on, off, auto] and index 2, the index
     * becomes 3, which wraps to 0, so the mode becomes on.
     */
    private final View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (this) {
                if (activityRef.get() == null) return;
                if (flashModes == null) return;
                flashIndex++;
                if (flashIndex >= flashModes.size()) flashIndex = 0;
                // Copies the field so that the null check and the later calls see the same camera
                // even if the surface callback clears the field.
                Camera localCamera = camera;
                if (localCamera == null) return;

                String mode = flashModes.get(flashIndex);

                try {
                    Camera.Parameters param = localCamera.getParameters();

                    param.setFlashMode(mode);
                    localCamera.setParameters(param);
                } catch (RuntimeException ignored) {
                    Log.d("Camera", "getParameters failed");
                    return;
                }

                // save current flash mode to preferences
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CameraCapture.this);
                SharedPreferences.Editor editPrefs = sharedPrefs.edit();

                String flashKey = getResources().getString(R.string.KEY_FLASHMODE);
                // Stores each mode as a string code: "1" for on, "0" for auto and "2" for off. A
                // mode outside these three is applied but not recorded.
                switch (mode)
                {
                    case Camera.Parameters.FLASH_MODE_ON:
                        SessionState.flashMode = SessionState.FlashMode.FLASH_MODE_ON;
                        editPrefs.putString(flashKey, "1");
                        break;

                    case Camera.Parameters.FLASH_MODE_AUTO:
                        SessionState.flashMode = SessionState.FlashMode.FLASH_MODE_AUTO;
                        editPrefs.putString(flashKey, "0");
                        break;

                    case Camera.Parameters.FLASH_MODE_OFF:
                        SessionState.flashMode = SessionState.FlashMode.FLASH_MODE_OFF;
                        editPrefs.putString(flashKey, "2");
                        break;
                }

                editPrefs.apply();
                flashButton.setImageDrawable(getFlashIcon());
            }
        }
    };

    /**
     * Deletes the stored row on a background thread, restarts the preview with reset flags, and
     * switches back to the capture controls.
     */
    private final View.OnClickListener retakeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Thread thread = new Thread(this::deleteSavedPhoto);

            thread.start();
            startPreviewSafely();
            buttonLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            updateOverlayText();
        }

        private void deleteSavedPhoto() {
            photoRepository.deletePhoto((int)savedPhotoId);
        }
    };

    /**
     * JPEG callback: stopping the preview leaves the captured frame on screen while the photo is
     * saved, and clearing focusPending keeps later focus callbacks from shooting.
     */
    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            camera.stopPreview();
            focusPending = false;
            savePhoto(bytes);
        }
    };

    /**
     * Runs the decode, stamp and store work off the UI thread behind a non-cancelable progress
     * dialog; showPhotoControls dismisses the dialog on success, and any error path ends in an
     * error dialog whose dismissal finishes the activity.
     */
    private void savePhoto(final byte[] jpegBytes) {
        showProgress();

        new Thread() {
            private Bitmap mBitmap;

            private void showPreview() {
                previewImage.setImageBitmap(mBitmap);
                showPhotoControls();
            }

            @Override
            public void run() {
                try {
                    if (attemptDate == null) {
                        attemptDate = currentDate(false);
                    }

                    ServiceAddress serviceAddress = photoRepository.getAddress(addressId);

                    // The job id comes from the first defendant, so an address without defendants
                    // cannot take a photo and the activity closes.
                    if (serviceAddress == null || serviceAddress.defendants == null || serviceAddress.defendants.isEmpty()) {
                        finish();
                        return;
                    }

                    // The temporary file name is the wall-clock time to the second.
                    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                    String destFileName = String.format("%s.jpg", timeStamp);
                    String destPathName = String.format("%s/%s", AppUtils.getOutputDir(CameraCapture.this), destFileName);

                    FileOutputStream fos = new FileOutputStream(destPathName);
                    try {
                        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

                        // read the size first to pick a sample size for the decode
                        decodeOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, decodeOptions);
                        // outHeight stays -1 when the bounds decode fails, and then the image is
                        // decoded at full size. Example: 1920x1080 gives ceil(1.76)=2 and
                        // ceil(1.32)=2, so inSampleSize is 2 and the decode is about 960x540.
                        if (-1 != decodeOptions.outHeight) {
                            int widthSample = (int) Math.ceil((double) decodeOptions.outWidth / 1088);
                            int heightSample = (int) Math.ceil((double) decodeOptions.outHeight / 816);
                            if (widthSample > 1 || heightSample > 1) {
                                decodeOptions.inSampleSize = Math.max(heightSample, widthSample);
                            }
                        }

                        decodeOptions.inJustDecodeBounds = false;
                        mBitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, decodeOptions);
                        if (null != mBitmap) {
                            Matrix m = new Matrix();

                            // A 90-degree rotation turns the landscape sensor frame into a
                            // portrait image.
                            m.postRotate(90);

                            try {
                                try {
                                    Bitmap createdFromBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);

                                    try {
                                        // Crops the middle 1088 rows. Example: a height of 1450
                                        // starts the crop at (1450-1088)/2 = 181. If the crop
                                        // throws, the uncropped rotated bitmap is kept.
                                        if (createdFromBitmap.getHeight() > 1088) {
                                            createdFromBitmap = Bitmap.createBitmap(createdFromBitmap, 0, (createdFromBitmap.getHeight() - 1088) / 2, createdFromBitmap.getWidth(), 1088);
                                        }
                                    } catch (IllegalArgumentException ignored) {
                                    }

                                    mBitmap = stampOverlay(createdFromBitmap);
                                } catch (OutOfMemoryError e) {
                                    mBitmap = stampOverlay(mBitmap);
                                }
                            }
                            finally {
                                mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                            }
                        } else {
                            fos.write(jpegBytes);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        fos.write(jpegBytes);
                    }
                    finally {
                        fos.close();
                    }

                    if (SessionState.keepPhotosInGallery) {
                        // The gallery copy happens while the temporary file still exists, before
                        // it is deleted below.
                        AppUtils.copyPhotosToGallery(CameraCapture.this);
                    }

                    AddressDatabase.Photo photo = new AddressDatabase.Photo();

                    photo.jobId = serviceAddress.defendants.get(0).jobId;
                    photo.attemptLocalDbId = -2;

                    photo.latitude = latitudeText;
                    photo.longitude = longitudeText;
                    photo.trustFlag = trustId;
                    // currentDate(false) reuses the time last set by updateOverlayText, so the
                    // stamp, the trust code and this record carry the same value.
                    photo.dateTaken = currentDate(false);
                    // The finished JPEG is read back from the file and stored in the row, and the
                    // file is removed after a successful insert.
                    photo.imageData = AppUtils.readPathBytes(destPathName);
                    savedPhotoId = photoRepository.insertPhoto(photo);

                    if (-1 == savedPhotoId) {
                        throw new IOException("Cannot save photo");
                    }

                    new File(destPathName).delete();
                } catch (FileNotFoundException ex) {
                    // The output file could not be created, so there is no photo to preview.
                    showError(ex.getMessage());
                    return;
                } catch (IOException ex) {
                    showError(ex.getMessage());
                    // Deleting the whole output directory also removes the temporary file.
                    AppUtils.deleteRecursively(new File(AppUtils.getOutputDir(CameraCapture.this)));
                    return;
                }

                // Showing the preview touches views, so it is posted to the UI thread.
                runOnUiThread(this::showPreview);
            }
        }.start();
    }

    /**
     * Runs when a focus pass ends, whether or not focus succeeded. resumeFocus also starts passes
     * with this callback while focusPending is false, and those passes take no picture.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean b, Camera camera) {
            try {
                if (capturing) return;
                if (!focusPending) return;
                capturing = true;
                camera.takePicture(shutterCallback, rawPictureCallback, postPictureCallback, pictureCallback);
            } catch (RuntimeException e) {
                focusPending = false;
                capturing = false;
                showError(e.getMessage());
            }
        }
    };

    /**
     * Disables the button until resumeFocus enables it again. Without autofocus the shot is taken
     * at once; otherwise the shot waits for the focus callback.
     */
    private final View.OnClickListener captureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (capturing) return;
                v.setEnabled(false);
                if (!autoFocusSupported) {
                    camera.takePicture(null, null, pictureCallback);
                } else {
                    focusPending = true;
                    camera.autoFocus(autoFocusCallback);
                }
            } catch (RuntimeException e) {
                showError(e.getMessage());
            }
        }
    };

    /**
     * The photo was already stored by savePhoto, so this only asks whether to take more.
     */
    private final View.OnClickListener usePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buttonLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            showRetakeDialog();
        }
    };

    private void restartLocating() {
        unregisterLocator();
        startLocating();
    }

    /**
     * Combines the sensor orientation with the display rotation. Example: for a back camera with
     * orientation 90 and rotation 0, (90 - 0 + 360) % 360 = 90.
     */
    private void setCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (info.orientation + degrees) % 360;
            orientation = (360 - orientation) % 360;  // compensate the mirror
        } else {
            // back-facing
            orientation = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(orientation);
    }

    /**
     * Example: supported [off, auto, on, torch] becomes [on, off, auto]; a saved auto mode then
     * gives index 2. A saved mode missing from the list makes the loop reach the list size, which
     * wraps to 0.
     */
    private void setupFlash(final Camera.Parameters params)
    {
        flashModes = params.getSupportedFlashModes();
        if (flashModes == null || flashModes.size() == 0) {
            flashButton.setVisibility(View.GONE);
            return;
        }

        boolean supportsOn = flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
        boolean supportsOff = flashModes.contains(Camera.Parameters.FLASH_MODE_OFF);
        boolean supportsAuto = flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO);

        flashModes.clear();
        if (supportsOn) flashModes.add(Camera.Parameters.FLASH_MODE_ON);
        if (supportsOff) flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
        if (supportsAuto) flashModes.add(Camera.Parameters.FLASH_MODE_AUTO);

        String currentMode = params.getFlashMode();
        String savedMode = Camera.Parameters.FLASH_MODE_ON;

        // SessionState.flashMode holds the last chosen flash mode. Any other value falls back
        // to the camera's current mode.
        switch (SessionState.flashMode) {
            case FLASH_MODE_ON:
                savedMode = Camera.Parameters.FLASH_MODE_ON;
                break;

            case FLASH_MODE_AUTO:
                savedMode = Camera.Parameters.FLASH_MODE_AUTO;
                break;

            case FLASH_MODE_OFF:
                savedMode = Camera.Parameters.FLASH_MODE_OFF;
                break;

            default:
                savedMode = currentMode;
                break;
        }

        if (flashModes != null && flashModes.size() != 0) {
            flashIndex = -1;
            if (savedMode != null) {
                flashIndex = 0;
                for (String element : flashModes) {
                    if (element.compareTo(savedMode) == 0) break;
                    flashIndex++;
                }
            }

            if (-1 != flashIndex) {
                if (flashIndex >= flashModes.size()) flashIndex = 0;
            }

            if (flashModes.size() > 0) {
                params.setFlashMode(flashModes.get(flashIndex));
                camera.setParameters(params);
            }

            flashButton.setImageDrawable(getFlashIcon());
        }
    }

    /**
     * Prefers continuous-picture focus over auto focus; with neither, both flags stay false and
     * captures shoot without focusing.
     */
    private void setupFocus(final Camera.Parameters params) {
        List<String> focusModes = params.getSupportedFocusModes();
        if (null == focusModes) return;
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            autoFocusSupported = true;
            continuousFocus = true;
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            autoFocusSupported = true;
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // The preview and picture sizes chosen earlier are written to the same params object.
        // configureCamera applies them even when neither focus nor flash calls setParameters.
        if (autoFocusSupported || continuousFocus) {
            camera.setParameters(params);
        }
    }

    /**
     * Uses the preview size for pictures when the camera supports it, and otherwise the nearest
     * supported picture size for the preview's dimensions.
     */
    private void setupPreviewSize(final Camera.Parameters params, int width, int height)
    {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null) return;
        previewSize = chooseBestSize(sizes, width, height);
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
        }

        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        Camera.Size pictureSize = previewSize;
        if (!pictureSizes.contains(pictureSize)) {
            pictureSize = chooseBestSize(pictureSizes, previewSize.width, previewSize.height);
        }

        params.setPictureSize(pictureSize.width, pictureSize.height);
    }

    /**
     * Resets gpsFixed so that network fixes are accepted again until gps reports.
     */
    private void startLocating() {
        gpsFixed = false;

        ActivityManager activMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfo = activMgr.getRunningAppProcesses();

        if (null != processInfo) {
            // The locator service is started only when the first listed process is in the
            // foreground, and only that first entry is checked.
            if (processInfo.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                locatorReceiver = new LocationReceiver(this);
                LocalBroadcastManager.getInstance(this).registerReceiver(locatorReceiver, new IntentFilter("com.solmetra.psomobile.LOCATOR_MSG"));
                startService(new Intent(getApplicationContext(), LocatorService.class));
            }
        }
    }

    /**
     * stopClock first ensures that only one timer runs; the task fires immediately and then every
     * 60 seconds, refreshing the overlay on the UI thread.
     */
    private void startClock() {
        stopClock();
        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(this::refreshClock);
            }

            private void refreshClock() {
                CameraCapture activity = activityRef.get();
                if (activity == null) return;
                updateOverlayText();
            }
        }, 0, 60000);
    }

    /**
     * Reuses one dialog and only configures and shows it when it is not already showing.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.setMessage("Processing ...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void unregisterLocator() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locatorReceiver);
        locatorReceiver = null;
        stopService(new Intent(getApplicationContext(), LocatorService.class));
    }

    private void stopClock() {
        if (null != clockTimer) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * Forces a new cached date, which fixes the time used by the next stamp, trust code and
     * record.
     */
    private void updateOverlayText() {
        if (activityRef.get() == null) return;
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        Date date = currentDate(true);
        String dateStr = sdf.format(date);

        TextView text = findViewById(R.id.tvDateTime);
        text.setText(dateStr);
        TextView tvTrust = findViewById(R.id.tvTrust);
        TextView tvUID = findViewById(R.id.tvUID);

        if (deviceId != null) {
            tvUID.setText(deviceId);
        }

        if (tvTrust != null) {
            tvTrust.setText(buildTrustId());
        }
    }

    /**
     * "No" returns the result and finishes; "Yes" restarts the preview for another shot.
     */
    private void showRetakeDialog() {
        alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setMessage("Take more photos?")
                .setNegativeButton("No", this::finishWithResult)
                .setPositiveButton("Yes", this::continueCapture)
                .setCancelable(false)
                .show();
    }

    /**
     * Preview and picture sizes are written to params first, so that the setParameters calls
     * inside setupFocus and setupFlash carry them too; the last call applies everything.
     */
    private void configureCamera(final Camera cameraObj, int width, int height) {
        if (null == cameraObj) return;
        Camera.Parameters params = cameraObj.getParameters();
        setupPreviewSize(params, width, height);
        setupFocus(params);
        setupFlash(params);
        cameraObj.setParameters(params);
    }

    /**
     * The buffer rectangle swaps the preview's width and height because the sensor frame is
     * landscape. In rotations 90 and 270 the matrix fills and scales the view and then rotates by
     * 90*(rotation-2): -90 degrees for ROTATION_90 (1) and 90 degrees for ROTATION_270 (3).
     */
    private void configureTransform(int width, int height) {
        if (null == textureView) {
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        RectF bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) height / previewSize.height, (float) width / previewSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }

        textureView.setTransform(matrix);
    }

    /**
     * Returns early if the activity is closing, because its views and dialogs are going away.
     */
    private void showPhotoControls()
    {
        if (isFinishing()) return;
        dismissDialogs();

        controlLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the sign and truncates degrees and minutes; callers add the hemisphere letter.
     * Example: 12.5 gives 12°30'0.0". DecimalFormat uses the default locale's decimal separator.
     */
    private String formatCoordinate(double value) {
        double a = Math.abs(value);

        String degStr = String.valueOf((int) a);
        double min = ((a % 1.0) * 60.0);
        String minStr = String.valueOf((int) min);
        double sec = ((min % 1.0) * 60.0);

        DecimalFormat df = new DecimalFormat("0.0#");
        String secStr = df.format(sec);

        return String.format("%s°%s'%s\"", degStr, minStr, secStr);
    }

    /**
     * Can be called from any thread: it logs, then shows the dialog on the UI thread, and
     * dismissing that dialog finishes the activity.
     */
    private void showError(final String message) {
        Log.e("CameraCapture", message);
        runOnUiThread(() -> showCameraError(message));
    }

    /**
     * Returns null for a mode other than on, off or auto.
     */
    @Nullable
    private Drawable getFlashIcon() {
        Resources res = getResources();
        String flashMode = flashModes.get(flashIndex);

        if (0 == flashMode.compareTo(Camera.Parameters.FLASH_MODE_ON))
            return ResourcesCompat.getDrawable(res, R.drawable.ic_flash_on_black_24dp, null);
        else if (0 == flashMode.compareTo(Camera.Parameters.FLASH_MODE_OFF))
            return ResourcesCompat.getDrawable(res, R.drawable.ic_flash_off_black_24dp, null);
        else if (0 == flashMode.compareTo(Camera.Parameters.FLASH_MODE_AUTO))
            return ResourcesCompat.getDrawable(res, R.drawable.ic_flash_auto_black_24dp, null);

        return null;
    }

    /**
     * Keeps sizes whose width/height ratio is within 0.05 of the long-to-short ratio of the
     * target, then picks the one nearest in height; if none qualify, it picks the nearest height
     * among all sizes. Example: target 1080x1920 gives 1.778; 1920x1080 differs by 840 and
     * 1280x720 by 1200, so 1920x1080 wins. An empty list gives null.
     */
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size bestSize = null;
        double aspect;

        if (width > height) aspect = (double) width / height;
        else aspect = (double) height / width;

        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double targetRatio = (double) size.width / size.height;
            if (Math.abs(targetRatio - aspect) > 0.05) continue;
            if (Math.abs(size.height - height) < minDiff) {
                bestSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        if (bestSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    bestSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }

        return bestSize;
    }

    @Nullable
    private TextView getCoordinatesView() {
        return findViewById(R.id.tvCoordinates);
    }

    /**
     * Draws the photo onto a new bitmap and writes four lines upward from the bottom: trust code,
     * device id, time and location. The text size grows from 22 until the location line plus 10
     * exceeds a third of the width; for a width of 1088 that is the first size wider than 352.
     */
    private Bitmap stampOverlay(final Bitmap bmpCamera) {
        int photoWidth = bmpCamera.getWidth();
        int photoHeight = bmpCamera.getHeight();

        try {
            Bitmap bmpStamped = Bitmap.createBitmap(photoWidth, photoHeight, bmpCamera.getConfig());

            Canvas canvas = new Canvas(bmpStamped);
            Paint paint = new Paint();
            canvas.drawBitmap(bmpCamera, 0, 0, paint);

            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setShadowLayer(1f, 2f, 2f, Color.BLACK);

            Rect boundsRect = new Rect();
            int textSize = 22;

            // The placeholder is written to the static field and stays there until a fix replaces
            // it.
            if (locationText.isEmpty()) {
                locationText = "No location information";
            }
            // grow the text until the location line spans a third of the photo width
            while(true)
            {
                paint.setTextSize(textSize);
                paint.getTextBounds(locationText, 0, locationText.length(), boundsRect);

                if (boundsRect.width() + 10 > photoWidth / 3) break;
                textSize++;
            }

            // Adding 10 moves every baseline 10 pixels lower; lineHeight is the glyph's descent
            // plus its height plus 10 pixels of spacing.
            photoHeight += 10;
            paint.getTextBounds("W", 0, 1, boundsRect);
            int lineHeight = boundsRect.bottom + boundsRect.height() + 10;

            canvas.drawText(buildTrustId(), 10, photoHeight - lineHeight, paint);
            // Reads the id shown in tvUID rather than the deviceId field.
            String deviceId = (((TextView) findViewById(R.id.tvUID)).getText()).toString();
            canvas.drawText(deviceId, 10, photoHeight - lineHeight * 2, paint);

            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            String strDate = sdf.format(currentDate(false));

            canvas.drawText(strDate, 10, (photoHeight - lineHeight * 3), paint);
            canvas.drawText(locationText, 10, (photoHeight - lineHeight * 4), paint);
            return bmpStamped;
        } catch (OutOfMemoryError e) {
            return bmpCamera;
        }
    }

    // returns the cached capture time; force renews it
    private Date currentDate(boolean force) {
        try {
            dateLock.acquire();
        } catch (InterruptedException e) {
            Log.e("CameraCapture", e.getMessage());
        } finally {
            if (force || cachedDate == null) cachedDate = new Date();
            dateLock.release();
        }
        return cachedDate;
    }

    /**
     * Joins a 14-digit timestamp of the cached date with the digits of the latitude text and then
     * the longitude text, hashes the result with PinChecksum, and keeps the code in trustId.
     * Example: the texts 12°30'0.0"N and 5°0'0.0"E add "123000" and "5000".
     */
    private String buildTrustId() {
        if (latitudeText.isEmpty() || longitudeText.isEmpty()) {
            return "";
        }
        String trustInput = latitudeText.replaceAll("[^\\d]", "");
        trustInput = String.format("%s%s", trustInput, longitudeText.replaceAll("[^\\d]", ""));
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(currentDate(false));
        trustInput = String.format("%s%s", timeStamp, trustInput);
        trustId = PinChecksum.computeCode(trustInput);
        String version = AppUtils.getAppVersionName(this);
        return String.format("%s (v%s)", trustId, version);
    }

    /**
     * Sets both fields to null so that the next showProgress builds a fresh dialog.
     */
    private void dismissDialogs() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            progressDialog = null;
        }
        if (null != alertDialog) {
            if (alertDialog.isShowing()) alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * A value of exactly 0 gets no hemisphere letter.
     */
    private String formatLatitude() {
        String result = formatCoordinate(latitude);
        if (latitude > 0.0) result += "N";
        else if (latitude < 0.0) result += "S";
        return result;
    }

    /**
     * Enables the capture button again. With continuous focus, cancelAutoFocus returns the camera
     * to continuous focusing; otherwise a new focus pass starts, which takes no picture because
     * focusPending is false.
     */
    private void resumeFocus() {
        clickButton.setEnabled(true);
        if (null == camera) return;
        if (continuousFocus) {
            camera.cancelAutoFocus();
        } else {
            camera.autoFocus(autoFocusCallback);
        }
    }

    private String formatLongitude() {
        String result = formatCoordinate(longitude);
        if (longitude > 0.0) result += "E";
        else if (longitude < 0.0) result += "W";
        return result;
    }

    /**
     * Resets both capture flags before restarting, then runs resumeFocus 200 ms later on this
     * thread's looper.
     */
    private void startPreviewSafely() {
        try {
            capturing = false;
            focusPending = false;
            camera.startPreview();
            new Handler().postDelayed(this::resumeFocus, 200);
        } catch (RuntimeException e) {
            Log.e("CameraCapture", e.getMessage());
            showError(e.getMessage());
        }
    }

    /**
     * The RESULT_OK set first is replaced by RESULT_FIRST_USER with the attempt time; attemptDate
     * is set by savePhoto before the use button can appear.
     */
    private void finishWithResult(DialogInterface dialogInterface, int i) {
        setResult(Activity.RESULT_OK);
        dismissDialogs();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("ATTEMPT_DATE", attemptDate.getTime());
        setResult(RESULT_FIRST_USER, resultIntent);
        finish();
    }

    /**
     * Keeps RESULT_OK as the result in case the user cancels later.
     */
    private void continueCapture(DialogInterface dialogInterface, int i) {
        setResult(Activity.RESULT_OK);
        startPreviewSafely();
        dismissDialogs();
        updateOverlayText();
    }

    /**
     * Builds the dialog on the referenced activity and does nothing once that reference has been
     * cleared.
     */
    private void showCameraError(String message) {
        CameraCapture localActivity = activityRef.get();
        if (localActivity == null) return;

        alertDialog = new AlertDialog.Builder(localActivity, AlertDialog.THEME_HOLO_LIGHT).create();
        alertDialog.setTitle("Camera error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Dismiss", (DialogInterface.OnClickListener) null);
        alertDialog.setOnDismissListener(CameraCapture.this::onErrorDismissed);
        alertDialog.show();
    }

    private void onErrorDismissed(DialogInterface d) {
        finish();
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void refreshCoordinates() {
        TextView tvCoordinates = getCoordinatesView();

        if (tvCoordinates != null) tvCoordinates.setText(locationText);
        updateOverlayText();
    }

    /**
     * Saved state wins over the intent extra for addressId; with neither, the activity finishes
     * before any view is wired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameracapture);
        activityRef = new WeakReference<>(this);
        photoRepository = AddressDatabase.getInstance(this);

        focusPending = false;
        capturing = false;

        if (savedInstanceState != null) {
            attemptDate = (Date)savedInstanceState.getSerializable("ATTEMPT_DATE");
            addressId = savedInstanceState.getInt("ADDR_ID", 0);
        }

        if (addressId == 0) {
            addressId = getIntent().getIntExtra("ADDRESS_ID", 0);
        }

        if (addressId == 0) {
            finish();
            return;
        }

        AppUtils.initOutputDirectory(this);
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        clickButton = findViewById(R.id.buttonClick);
        flashButton = findViewById(R.id.buttonFlash);
        Button saveButton = findViewById(R.id.btnPhotoUse);
        Button btnRetake = findViewById(R.id.btnPhotoRetake);
        buttonLayout = findViewById(R.id.layoutPhotoButtons);
        controlLayout = findViewById(R.id.layoutPhotoControls);
        previewImage = findViewById(R.id.previewPhoto);

        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);

        flashButton.setOnClickListener(flashClickListener);
        clickButton.setOnClickListener(captureClickListener);
        saveButton.setOnClickListener(usePhotoListener);
        btnRetake.setOnClickListener(retakeClickListener);

        findViewById(R.id.buttonCancel).setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void onDestroy() {
        activityRef.clear();
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Registered by onResume when the process has not yet resumed; it starts locating once and
     * then unregisters itself.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onEnterForeground() {
        startLocating();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * A gps fix sets gpsFixed and is always accepted, while a network fix is dropped once gps has
     * reported. The coordinate texts are kept in static fields for the overlay and the trust code.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (activityRef.get() == null) return;
        if (location.getProvider().compareToIgnoreCase("gps") == 0) gpsFixed = true;
        else if (location.getProvider().compareToIgnoreCase("network") == 0) {
            if (gpsFixed) return;
        }

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        latitudeText = formatLatitude();
        longitudeText = formatLongitude();
        locationText = String.format("%s %s", latitudeText, longitudeText);

        runOnUiThread(this::refreshCoordinates);
    }

    /**
     * Stops the location service and the clock while the activity is not visible; onResume starts
     * both again.
     */
    @Override
    protected void onPause() {
        unregisterLocator();
        stopClock();
        super.onPause();
    }

    /**
     * Both provider changes restart the receiver and the service.
     */
    @Override
    public void onProviderDisabled(String provider) {
        restartLocating();
    }

    @Override
    public void onProviderEnabled(String provider) {
        restartLocating();
    }

    /**
     * Android 8.0 and later restrict starting services from the background, so on those versions
     * locating waits until the whole process is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startLocating();
        } else {
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                startLocating();
            } else {
                ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            }
        }

        startClock();
    }

    /**
     * Saves the attempt time and address so that a recreated activity continues the same attempt.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        if (attemptDate != null) {
            state.putSerializable("ATTEMPT_DATE", attemptDate);
        }

        state.putInt("ADDR_ID", addressId);
        super.onSaveInstanceState(state);
    }

    /**
     * Losing gps availability lets network fixes through again.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {
        if (LocationProvider.AVAILABLE != status) {
            if (provider.compareToIgnoreCase("gps") == 0) {
                gpsFixed = false;
            }
        }
    }

    /**
     * Camera.open() opens the first back-facing camera and returns null if there is none. After
     * configuration, the view's aspect ratio uses the swapped preview size to match a portrait
     * view, and the texture and orientation are set before the preview starts.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            camera = Camera.open();
            if (camera == null) {
                showError("Cannot open camera!");
                return;
            }
            configureCamera(camera, width, height);
        } catch (Throwable err) {
            showError(err.getMessage());
            return;
        }

        try {
            configureTransform(textureView.getWidth(), textureView.getHeight());
            textureView.setAspectRatio(previewSize.height, previewSize.width);
            camera.setPreviewTexture(surfaceTexture);
            setCameraOrientation();
            startPreviewSafely();
        } catch (Throwable err) {
            showError(err.getMessage());
        }
    }

    /**
     * Returning true lets the view release the SurfaceTexture once the camera is freed.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            if (null != camera) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        return true;
    }

    /**
     * Size changes are ignored; the transform is set only when the surface first becomes
     * available.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
