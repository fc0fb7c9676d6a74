/*
 * Drives one camera through the Android Camera2 API and delivers its preview frames as byte arrays
 * to a listener. start picks a camera and output size in selectCamera, then opens it
 * asynchronously; deviceCallback.onOpened builds an ImageReader and a capture session, and
 * sessionCallback.onConfigured starts a repeating request and enters the preview state. Each frame
 * reaches imageListener on the background handler thread, where its planes are copied into
 * frameBuffer and passed on with a timestamp in seconds. A one-permit semaphore is taken before
 * the device is opened and before it is closed, and the device callbacks give it back, so stop
 * cannot close a device while an open is still pending.
 */
package com.netease.insightar.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.utils.ArLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class Camera2Controller extends CameraController {

    private CameraDevice cameraDevice;
    private HandlerThread handlerThread;
    private Handler backgroundHandler;
    private ImageReader imageReader;
    private CaptureRequest.Builder requestBuilder;
    private String cameraId;
    private CaptureRequest currentRequest;
    private CameraCaptureSession captureSession;
    /**
     * Fires once, 2500 ms after the device opens, and reports error 3 when no frame has been
     * counted while the state is preview; it is replaced on every open and cancelled on
     * disconnect.
     */
    private TimerTask frameTimeoutTask;
    /**
     * Holds one copied frame: the Y plane followed by two chroma regions, sized width * height * 2
     * bytes. It is allocated only when the reader format is YUV_420_888.
     */
    private byte[] frameBuffer;
    /**
     * Staging buffer of the same length as frameBuffer; the planes are written into it at fixed
     * offsets and then read out into frameBuffer in one call.
     */
    private ByteBuffer yuvBuffer;

    Camera2Controller(){
        // TAG comes from the runtime class, so log lines carry this class's simple name.
        TAG = getClass().getSimpleName();
    }

    /**
     * Single permit, taken in start before openCamera and in stop before closing. The device
     * callbacks release it; onDisconnected, onError and onClosed also set it to null, which makes
     * a later stop return at once.
     */
    private Semaphore cameraLock = null;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int start(Context context, int width, int height, boolean front) {
        // The base call runs first, so fields it sets, such as the requested width and height and
        // lensFacing, are available to selectCamera below.
        super.start(context, width, height, front);

        state = STATE_OPENING;
        // A permission result of 1 ends the start with error 2 but still returns 0, so the caller
        // must read the state or the listener to tell this apart from success.
        if(InsightARManager.checkPermission(context) == 1) {
            ArLog.logError(TAG, "-ar- ERR_CAMERA_PERMISION");
            state = STATE_ERROR;
            if (listener != null)
                listener.onCameraError(2);
            return 0;
        }
        captureSession = null;
        // A fresh semaphore on each start, so a permit left over from an earlier session cannot
        // let stop run early.
        cameraLock = new Semaphore(1);
        this.format = ImageFormat.YUV_420_888;
        // The handler thread must exist before openCamera, since the device, session and image
        // callbacks are all posted to backgroundHandler.
        startBackgroundThread();
        int code = selectCamera(context);
        if (code != 0){
            stopBackgroundThread();
            cameraLock = null;
            state = STATE_ERROR;
            if (listener != null)
                listener.onCameraError(4);
            return code;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2500 ms for the permit; it is not released here on success, because
            // onOpened or one of the other device callbacks hands it back once the asynchronous
            // open finishes.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                state = STATE_ERROR;
                if (listener != null)
                    listener.onCameraError(3);
                return 3;
            }
            manager.openCamera(cameraId,deviceCallback, backgroundHandler);
        }catch (Exception e) {
            e.printStackTrace();
            ArLog.logError(TAG, "-ar- camera open Error:\n"+ Log.getStackTraceString(e));
            // On a failed open no callback will arrive, so the permit is returned here.
            cameraLock.release();
            state = STATE_ERROR;
            if (listener != null)
                listener.onCameraError(1);
            return 3;
        }
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startAutoFocus() {
        // The autoFocus flag makes a second call a no-op, and both the builder and the session
        // must exist; before onConfigured has run, nothing happens.
        if(autoFocus || requestBuilder == null || captureSession == null)
            return;
        try {
            // The repeating request is stopped, the builder changed and a new request started,
            // because a built request is immutable. currentRequest is not updated, so the getters
            // keep reading the request built in onConfigured.
            captureSession.stopRepeating();
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            CaptureRequest request = requestBuilder.build();
            captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
            autoFocus = true;
        } catch (Exception e) {
            e.printStackTrace();
            ArLog.logError(TAG, "-ar- camera openAutoFocus Error:" + Log.getStackTraceString(e));
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void cancelAutoFocus() {
        // Mirror of startAutoFocus: only runs while autoFocus is true and switches the AF mode to
        // off.
        if(!autoFocus || requestBuilder == null || captureSession == null)
            return;
        try{
            captureSession.stopRepeating();
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            CaptureRequest request = requestBuilder.build();
            captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
            autoFocus = false;
        } catch (Exception e) {
            e.printStackTrace();
            ArLog.logError(TAG, "-ar- camera cancleAutoFocus Error:" + Log.getStackTraceString(e));
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int stop() {
        super.stop();
        // A null lock means start never opened a device or a device callback already cleaned up,
        // so there is nothing to close.
        if(cameraLock == null)
            return 0;
        closeCaptureSession();
        try
        {
            // Blocks until the permit is free, so a pending open has finished and onOpened has
            // stored cameraDevice before close is called. The permit is then held until onClosed
            // releases it and clears the lock.
            cameraLock.acquire();
            if (null != cameraDevice)
            {
                cameraDevice.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ArLog.logError(TAG, "-ar- camera close Error." + Log.getStackTraceString(e));
        }
        return 1;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public float getAperture() {
        // Returns -1 before any request exists. If the key is unset, unboxing the null value
        // throws, and the catch returns 0.
        if(currentRequest == null)
            return -1.0f;
        try {
            return currentRequest.get(CaptureRequest.LENS_APERTURE);
        }catch (Exception e){
            return 0.0f;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public float getExposureTime() {
        if(currentRequest == null)
            return -1.0f;
        try {
            // The sensor reports nanoseconds; the product with 1e-8 turns 10,000,000 ns (10 ms)
            // into 0.1. Before any request exists the result is -1, and a missing value gives 0.
            return currentRequest.get(CaptureRequest.SENSOR_EXPOSURE_TIME)*1e-8F;
        }catch (Exception e){
            return 0.0f;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public float getSensitivity() {
        if(currentRequest == null)
            return -1.0f;
        try {
            // ISO value from the request built in onConfigured; -1 before it exists and 0 if the
            // key is absent.
            return currentRequest.get(CaptureRequest.SENSOR_SENSITIVITY);
        }catch (Exception e){
            return 0.0f;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void release() {
        super.release();
        // After the base release, this only locks auto exposure on the running repeating request;
        // the session and the device stay open.
        if(requestBuilder == null || captureSession == null)
            return;
        try {
            captureSession.stopRepeating();
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            CaptureRequest request = requestBuilder.build();
            captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
            ArLog.logError(TAG, "-ar- camera lockAE Error:" + Log.getStackTraceString(e));
        }
    }

    @SuppressLint("NewApi")
    private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.i(TAG, "-ar- camera onOpened:"+camera);
            cameraDevice = camera;
            // A timer left from an earlier open is cancelled so that only one timeout check is
            // pending.
            if(frameTimeoutTask != null)
                frameTimeoutTask.cancel();
            frameTimeoutTask = new TimerTask(){
                @Override
                public void run() {
                    if (frameCount == 0 && state == CameraController.STATE_PREVIEW) {
                        if (listener != null)
                            listener.onCameraError(3);
                    }
                }
            };
            new Timer().schedule(frameTimeoutTask, 2500);
            // The reader must exist before the session, because createCaptureSession uses its
            // surface as the only output.
            createImageReader();
            createCaptureSession();
            if (null != cameraLock)
            {
                // Returns the permit taken in start, letting a waiting stop continue.
                cameraLock.release();
            }
            if(listener != null)
                listener.onCameraOpened();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.e(TAG, "-ar- CameraDevice.State onDisconnected");
            releaseImageReader();
            if(frameTimeoutTask != null) {
                frameTimeoutTask.cancel();
                frameTimeoutTask = null;
            }
            camera.close();
            cameraDevice = null;
            if (null != cameraLock)
            {
                cameraLock.release();
                cameraLock = null;
            }
            state = STATE_ERROR;
            if(listener != null)
                listener.onCameraDisconnected();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "-ar- CameraDevice.State onError:"+error);
            releaseImageReader();
            camera.close();
            cameraDevice = null;
            stopBackgroundThread();
            if (null != cameraLock)
            {
                cameraLock.release();
                cameraLock = null;
            }
            state = STATE_ERROR;
            int ret = 5;
            // Maps device errors to listener codes: in-use, too many cameras and disabled give 4;
            // device and service faults give 1; any other value keeps the default 5.
            switch (error){
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    ret = 4;
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    ret = 1;
                    break;
            }
            if(listener != null)
                listener.onCameraError(ret);
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Log.i(TAG, "-ar- CameraDevice.State onClosed");
            releaseImageReader();
            if (null != cameraLock)
            {
                cameraLock.release();
                cameraLock = null;
            }
            cameraDevice = null;
            state = STATE_ERROR;
            if(listener != null)
                listener.onCameraDisconnected();
        }
    };

    @SuppressLint("NewApi")
    private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback(){

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            ArLog.logInfo(TAG, "--CaptureSession.State onConfigured");
            // The device can be closed between createCaptureSession and this callback; then the
            // session is ignored and the state goes back to idle.
            if (null == cameraDevice)
            {
                state = STATE_IDLE;
                return;
            }
            captureSession = session;
            try
            {
                // Preview starts with continuous video autofocus; autoFocus is set only after
                // setRepeatingRequest succeeds, so the flag matches the running request.
                requestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                currentRequest = requestBuilder.build();
                session.setRepeatingRequest(
                        currentRequest, captureCallback,
                        backgroundHandler);
                state = STATE_PREVIEW;
                autoFocus = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                state = STATE_ERROR;
                ArLog.logError(TAG,
                        "--camera setRepeatingRequest Error:" + Log.getStackTraceString(e));
            }
            // After one second in preview, cancelAutoFocus switches the AF mode off; any later
            // startAutoFocus or cancelAutoFocus call changes it again.
            if (state == STATE_PREVIEW){
                backgroundHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelAutoFocus();
                    }
                }, 1000);
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            ArLog.logError(TAG, "--CaptureSession.State onConfigureFailed");
            // The reader listener and target are detached and the builder dropped, so
            // startAutoFocus, cancelAutoFocus and release do nothing until a new session is made.
            if(requestBuilder != null){
                if(imageReader != null)
                {
                    imageReader.setOnImageAvailableListener(null, null);
                    requestBuilder.removeTarget(imageReader.getSurface());
                }
                requestBuilder = null;
            }
            state = STATE_ERROR;
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            ArLog.logInfo(TAG, "--CaptureSession.State onClosed");
            if(requestBuilder != null){
                if(imageReader != null)
                {
                    imageReader.setOnImageAvailableListener(null, null);
                    requestBuilder.removeTarget(imageReader.getSurface());
                }
                requestBuilder = null;
            }
            // Clearing the field here means closeCaptureSession does not touch a closed session
            // again.
            captureSession = null;
            state = STATE_ERROR;
        }
    };

    @SuppressLint("NewApi")
    private CameraCaptureSession.CaptureCallback captureCallback  = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {

        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {

        }
        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            ArLog.logInfo(TAG, "--CaptureSession.Capture onCaptureFailed");
        }
        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frame) {

        }
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onCaptureBufferLost(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull Surface target, long frame) {
            ArLog.logError(TAG, "--CaptureSession.Capture onCaptureBufferLost");
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            ArLog.logError(TAG, "--CaptureSession.Capture onCaptureSequenceAborted");
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            ArLog.logInfo(TAG, "--CaptureSession.Capture onCaptureSequenceCompleted");
        }
    };

    @SuppressLint("NewApi")
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Counted before anything else, so the timeout task sees a frame even when the buffers
            // are missing and the image is not taken.
            frameCount++;
            if(yuvBuffer == null || frameBuffer == null)
                return;
            Image image = reader.acquireNextImage();
            if(image == null)
                return;
            int format = image.getFormat();
            Image.Plane[] planes = image.getPlanes();
            int size = image.getWidth() * image.getHeight();
            int offset = 0;
            if(format == ImageFormat.YUV_420_888){
                // A pixel stride of 1 on the first chroma plane means the chroma planes are not
                // interleaved; the format is then replaced by the value 56, which selects the else
                // branch below.
                if(planes[1].getPixelStride() == 1)
                    format = 56;
                // When the layout differs from the one stored, the new value is kept and the
                // listener is told once, so it reads the frame with the right layout.
                if(format != Camera2Controller.this.format) {
                    Camera2Controller.this.format = format;
                    if(listener != null)
                        listener.onCameraChanged();
                }
                if (format == ImageFormat.YUV_420_888) {
                    // Interleaved layout: Y fills size bytes and each chroma plane gets size *
                    // stride / 4 bytes. With 640x480 and stride 2, the offsets are 0, 307200 and
                    // 460800, and the end is 614400, exactly the buffer length.
                    yuvBuffer.clear();
                    yuvBuffer.put(planes[0].getBuffer());
                    offset += size;
                    // position is set to the computed offset rather than left where the put ended,
                    // so each plane starts at a fixed place whatever its buffer length.
                    yuvBuffer.position(offset);
                    yuvBuffer.put(planes[1].getBuffer());
                    offset += size * planes[1].getPixelStride() / 4;
                    yuvBuffer.position(offset);
                    yuvBuffer.put(planes[2].getBuffer());
                    offset += size * planes[2].getPixelStride() / 4;
                    yuvBuffer.position(offset);
                    // flip sets the limit to the final offset, 2 * size. get(frameBuffer) needs
                    // that many bytes to remain, which holds only while the image dimensions match
                    // the width and height used to size the buffers.
                    yuvBuffer.flip();
                    yuvBuffer.get(frameBuffer);
                } else {
                    // Planar layout: both chroma regions are given size / 2 bytes, so the total is
                    // again 2 * size. With stride 1 each plane holds about size / 4 bytes, and the
                    // rest of each region keeps whatever the buffer held before.
                    yuvBuffer.clear();
                    yuvBuffer.put(planes[0].getBuffer());
                    offset += size;
                    yuvBuffer.position(offset);
                    yuvBuffer.put(planes[1].getBuffer());
                    offset += size / 2;
                    yuvBuffer.position(offset);
                    yuvBuffer.put(planes[2].getBuffer());
                    offset += size / 2;
                    yuvBuffer.position(offset);
                    yuvBuffer.flip();
                    yuvBuffer.get(frameBuffer);
                }
                yuvBuffer.rewind();
                // The first delivered frame fixes a wall-clock base and a sensor-timestamp base,
                // both in seconds; baseFrames then stays above zero, so the bases are set once.
                if (baseFrames <= 0) {
                    baseTime = System.currentTimeMillis() / 1000.0;
                    baseTimestamp = image.getTimestamp() / 1000000000.0;
                    baseFrames++;
                }
                if (listener != null && baseFrames > 0) {
                    // Sensor time is moved onto the wall clock: with a wall base of 1000.0 s, a
                    // sensor base of 50.0 s and a frame at 50.033 s, the time is 1000.033.
                    double time = baseTime + image.getTimestamp() / 1000000000.0 - baseTimestamp;
                    listener.onFrameData(frameBuffer, time);
                }
            }
            // Images of any other format are only closed, which returns the buffer to the reader's
            // pool of 7.
            image.close();
            // Every 600th counted frame, a garbage collection request is posted to the handler
            // thread.
            if(frameCount % 600 == 0){
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArLog.logInfo(TAG, "gc when imgCount % 600 == 0");
                            Runtime.getRuntime().gc();
                        }catch (Exception e){}
                    }
                });
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int selectCamera(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] ids;
        try {
            ids = manager.getCameraIdList();
        }catch (Exception e) {
            e.printStackTrace();
            ArLog.logError(TAG, "-ar- camera getCameraIdList Error:" + Log.getStackTraceString(e));
            return 3;
        }
        for(String id:ids) {
            CameraCharacteristics ch;
            try {
                ch = manager.getCameraCharacteristics(id);
            }catch (Exception e){
                e.printStackTrace();
                ArLog.logError(TAG, "-ar- camera get Camera Characteristics Error:" + Log.getStackTraceString(e));
                return 3;
            }
            Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            // When the back lens is wanted, front cameras are skipped; otherwise every camera not
            // facing front is skipped. A camera that reports no facing passes either way.
            if(lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)
                    continue;
            }else{
                if(facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT)
                    continue;
            }
            StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(map == null)
                continue;
            Integer sensorOrientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Sensor rotations of 0, 90, 180 and 270 map to orientation 1, 3, 2 and 4; any other
            // value leaves orientation unchanged.
            if(sensorOrientation == 0)
                orientation = 1;
            else if(sensorOrientation == 90)
                orientation = 3;
            else if(sensorOrientation == 180)
                orientation = 2;
            else if(sensorOrientation == 270)
                orientation = 4;
            Point screenSize = new Point();
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            Size selectedSize = chooseSize(sizes, width, height);
            // Without a size that passes chooseSize, 640x480 is used as the output size.
            if(selectedSize == null){
                width = 640;
                height = 480;
            }else{
                width = selectedSize.getWidth();
                height = selectedSize.getHeight();
            }
            double widthRatio = (double)width/(double)height;
            float[] focals = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF fsize = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // A sensor wider than the image aspect is cropped on its width. With a 6.4 x 3.6 mm
            // sensor (1.778) and 1280x960 (1.333), hlen becomes 6.4 * 1.333 / 1.778 = 4.8 mm; with
            // a 4.8 mm focal length, the FOV is 2 * atan(0.5), about 53.1 degrees.
            double ratioDiff = (double) fsize.getWidth()/fsize.getHeight()-widthRatio;
            double hlen = fsize.getWidth();
            if(ratioDiff > 0)
                hlen = hlen * widthRatio / ((double) fsize.getWidth()/fsize.getHeight());
            // Only the first listed focal length is used.
            horizontalFov = (float)Math.toDegrees(2.0f * Math.atan( hlen / (2.0f*focals[0])));
            Log.i(TAG, "-ar- camera params:"+width+","+height+" | "+horizontalFov+","+sensorOrientation+","+format);
            cameraId = id;
            return 0;
        }
        return 3;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createCaptureSession()
    {
        if(cameraDevice == null){
            state = STATE_IDLE;
            return;
        }
        try {
            // The record template is used for the repeating request; the reader surface is both
            // the request target and the session's single output.
            requestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD);
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_ERROR;
            ArLog.logError(TAG, "-ar- camera createCaptureRequest Error:" + Log.getStackTraceString(e));
            return;
        }
        List<Surface> outputs = Collections.singletonList(imageReader.getSurface());
        requestBuilder.addTarget(imageReader.getSurface());
        try {
            cameraDevice.createCaptureSession(outputs, sessionCallback, backgroundHandler);
        }catch (Exception e){
            e.printStackTrace();
            state = STATE_ERROR;
            ArLog.logError(TAG, "-ar- camera createCaptureSession Error:" + Log.getStackTraceString(e));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeCaptureSession()
    {
        if(captureSession != null) {
            try{
                // In-flight captures are dropped before the repeating request stops and the
                // session closes. The field is cleared by sessionCallback.onClosed, or here when
                // the session is already closed and throws IllegalStateException.
                captureSession.abortCaptures();
                captureSession.stopRepeating();
                captureSession.close();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                ArLog.logError(TAG, "-ar- camera capture stop repeat session error:" + Log.getStackTraceString(e));
            }catch (IllegalStateException e) {
                e.printStackTrace();
                ArLog.logError(TAG, "-ar- camera capture stop repeat session error:" + Log.getStackTraceString(e));
                captureSession = null;
            }
        }
    }

    private void startBackgroundThread()
    {
        // An earlier thread is quit first, so only one camera handler thread runs.
        if(handlerThread != null)
            stopBackgroundThread();
        handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    private void stopBackgroundThread()
    {
        // Requires a started thread, since handlerThread is dereferenced without a check; quit
        // drops messages not yet run, such as a pending cancelAutoFocus.
        handlerThread.quit();
        backgroundHandler = null;
        handlerThread = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createImageReader() {
        imageReader = ImageReader.newInstance(width,
                height, format, 7/*MAX_IMAGES*/);
        imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
        if(format == ImageFormat.YUV_420_888) {
            // Two bytes per pixel leave room for the Y plane plus both chroma regions in either
            // layout the listener writes.
            frameBuffer = new byte[width * height * 2];
            yuvBuffer = ByteBuffer.allocate(frameBuffer.length);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseImageReader() {
        // The listener is removed before close, so no frame callback arrives for a closed reader;
        // frameBuffer is kept and replaced on the next createImageReader.
        if (null != imageReader)
        {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        if(yuvBuffer != null) {
            yuvBuffer.clear();
            yuvBuffer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class SizeAreaComparator implements Comparator<Size> {
        public int compareArea(Size first, Size second) {
            // The areas are multiplied as long to avoid int overflow, and signum reduces the
            // difference to -1, 0 or 1.
            return Long.signum((long) first.getWidth() * (long) first.getHeight() - (long) second.getWidth() * (long) second.getHeight());
        }

        @Override
        public int compare(Size first, Size second) {
            return this.compareArea(first, second);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Size chooseSize(Size[] sizes, int wantedWidth, int wantedHeight)
    {
        double remainder = 0;
        List<Size> selectSizes = new ArrayList<>();
        for(Size sz : sizes){
            // Both remainders are non-negative, so their sum is zero only when each side divides
            // by 16.
            remainder = sz.getHeight()%16+sz.getWidth()%16;
            if(remainder==0 && sz.getHeight()<=wantedWidth && sz.getHeight()>=480 ){
                float width1 = sz.getHeight() * (16f / 9f);
                float width2 = sz.getHeight() * (4f / 3f);
                if(sz.getWidth() == (int) (width1)
                        || sz.getWidth() == (int) (width2))
                    selectSizes.add(sz);
            }
        }
        // Null tells selectCamera to use its 640x480 default.
        if(selectSizes.size() <= 0)
            return null;
        return Collections.max(selectSizes, new SizeAreaComparator());
    }
}
