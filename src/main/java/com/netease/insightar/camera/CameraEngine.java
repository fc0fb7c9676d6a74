/*
 * Drives the legacy Android camera for the AR pipeline, opening the device, configuring an NV21
 * preview and feeding each frame to the listener. start() checks permission, then posts the
 * open-and-configure work to a dedicated handler thread. That work picks a preview size, fixes the
 * field of view for cropping and starts a preview with a callback buffer. stop() and release()
 * post to the same thread, so they run after any pending start work. Callers learn of success or
 * failure through listener callbacks and state, not only through return values.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.utils.ArLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraEngine extends CameraController implements Camera.PreviewCallback {

    /**
     * Cached parameter set, shared by the handler-thread setup, the focus methods and the exposure
     * lock; each of them edits it and pushes it back with camera.setParameters.
     */
    private Camera.Parameters parameters;

    private SurfaceTexture surfaceTexture;

    private Camera camera;

    /**
     * One reused NV21 frame buffer, sized only once the preview size is final.
     */
    private byte[] previewBuffer = null;

    /**
     * Created lazily on the first start() and kept afterwards, so every open, stop and exposure
     * task runs in order on one thread.
     */
    private Handler cameraHandler = null;
    private HandlerThread handlerThread = null;

    CameraEngine() {
        TAG = getClass().getSimpleName();
        //创建一个固定值ID的纹理，防止重复申请
        if (surfaceTexture == null)
            surfaceTexture = new SurfaceTexture(10);

        state = STATE_IDLE;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Wall-clock time of arrival, in seconds with millisecond resolution.
        double timestamp = System.currentTimeMillis() / 1000.0;
        // With setPreviewCallbackWithBuffer, the camera only delivers a frame when a buffer is
        // queued, so the buffer is handed back on every frame to keep frames flowing.
        this.camera.addCallbackBuffer(previewBuffer);

        if (listener != null)
            listener.onFrameData(data, timestamp);

        frameCount++;
    }


    @Override
    public int start(Context context, int previewWidth, int previewHeight, boolean front) {
        super.start(context, previewWidth, previewHeight, front);
        state = STATE_OPENING;

        if (InsightARManager.checkPermission(context) == 1) {
            ArLog.logError(TAG, "PERMMISION ERR");
            state = STATE_ERROR;
            if (listener != null)
                listener.onCameraError(2);
            return 3;
        }
        if (cameraHandler == null) {
            handlerThread = new HandlerThread("CameraHandlerThread");
            handlerThread.start();
            cameraHandler = new Handler(handlerThread.getLooper());
        }

        cameraHandler.post(new Runnable() {
            @Override
            public void run() {

                // 选择照相机
                try {
                    // lensFacing 0 opens camera id 1; any other value opens id 0.
                    camera = Camera.open(lensFacing == 0 ? 1 : 0);
                } catch (Exception e) {
                    ArLog.logError(TAG, "ERR_CAMERA_OPEN_FAIL :\n" + e.getMessage());
                    state = STATE_ERROR;
                    if (listener != null)
                        listener.onCameraError(1);
                    return;
                }

                if (camera == null) {
                    ArLog.logError(TAG, "ERR_CAMERA_OPEN_FAIL null");
                    state = STATE_ERROR;
                    if (listener != null)
                        listener.onCameraError(4);
                    return;
                }


                try {
                    // Reads a hidden permission flag on the opened camera by reflection; if the
                    // field is absent or unreadable, the exception is swallowed and setup goes on.
                    Class c = camera.getClass();
                    Field f = c.getDeclaredField("mHasPermission");
                    f.setAccessible(true);
                    Boolean result = (Boolean) f.get(camera);
                    if (!result) {
                        ArLog.logError(TAG, "ERR_CAMERA_OPEN_FAIL:no permission");
                        if (listener != null)
                            listener.onCameraError(2);
                        state = STATE_ERROR;
                        return;
                    }

                } catch (Exception e2) {

                }

                try {
                    parameters = camera.getParameters();
                } catch (Exception e) {
                    ArLog.logError(TAG, "ERR_CAMERA_OPEN_FAIL getParameters");
                    state = STATE_ERROR;
                    if (listener != null)
                        listener.onCameraError(4);

                    camera = null;
                    return;
                }

                parameters.setPreviewFormat(ImageFormat.NV21);
                format = ImageFormat.NV21;


                List<Camera.Size> psizes = parameters.getSupportedPreviewSizes();
                // The largest supported preview area is taken as the full sensor image, and its
                // aspect ratio is used below for the field-of-view correction.
                Camera.Size maxSize = psizes.get(0);

                int maxV = 1;
                for (Camera.Size s : psizes) {
                    if (s.width * s.height > maxV) {
                        maxV = s.width * s.height;
                        maxSize = s;
                    }
                }
                //获得最合适的宽高
                Camera.Size size = selectPreviewSize(psizes, width);
                if (size == null) {
                    width = 640;
                    height = 480;
                } else {
                    width = size.width;
                    height = size.height;
                }
                parameters.setPreviewSize(width, height);

                // parameters is already loaded here, so this only adds continuous-video focus if
                // supported and pushes the parameters once itself.
                startAutoFocus();
                parameters.setRecordingHint(true);
                camera.setParameters(parameters);

                // Re-read after setParameters so width, height and the view angles reflect what
                // the driver actually accepted.
                parameters = camera.getParameters();
                width = parameters.getPreviewSize().width;
                height = parameters.getPreviewSize().height;
                horizontalFov = parameters.getHorizontalViewAngle();
                float fovY = parameters.getVerticalViewAngle();
                double rectRatio = width / (double) height;
                double imgRatio = maxSize.width / (double) maxSize.height;

                double tanHalfFovX = Math.tan(Math.toRadians(horizontalFov * 0.5));
                double tanHalfFovY = Math.tan(Math.toRadians(fovY * 0.5));
                //修正摄像头可视区域与获取图片数据的数据的区别
                if (rectRatio < imgRatio) {
                    //左右有牺牲
                    horizontalFov = (float) Math.toDegrees(Math.atan(tanHalfFovX * rectRatio / imgRatio)) * 2;
                } else if (rectRatio > imgRatio) {
                    //上下有牺牲
                    fovY = (float) Math.toDegrees(Math.atan(tanHalfFovY * imgRatio / rectRatio)) * 2;
                }

                Log.i(TAG, "--camera onOpened: width:" + width + ",height:" + height + "\n"
                        + " fovX:" + horizontalFov + ",fovY" + fovY + ",format:" + format);

                state = STATE_PREVIEW;
                // The listener hears onCameraOpened before the buffer is queued and the preview is
                // started.
                if (listener != null)
                    listener.onCameraOpened();
                // NV21 takes one luma byte per pixel plus half as many chroma bytes, so 1280x720
                // needs 1,382,400 bytes.
                previewBuffer = new byte[width * height * 3 / 2];
                camera.addCallbackBuffer(previewBuffer);
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    ArLog.logInfo(TAG, "--camera setPreviewTexture failed");
                }

                camera.setPreviewCallbackWithBuffer(CameraEngine.this);
                camera.startPreview();

            }
        });

        return 0;
    }

    @Override
    public float getAperture() {
        return 0;
    }

    @Override
    public float getExposureTime() {
        return 0;
    }

    @Override
    public float getSensitivity() {
        return 0;
    }



    @Override
    public void startAutoFocus() {
        if (camera == null)
            return;
        if (parameters == null)
            parameters = camera.getParameters();

        // The autoFocus flag makes repeated calls no-ops until cancelAutoFocus clears it. It is
        // set even when continuous-video focus is unsupported.
        if (autoFocus)
            return;

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.setParameters(parameters);
        }

        autoFocus = true;
    }

    @Override
    public void cancelAutoFocus() {
        if (camera == null)
            return;
        if (parameters == null)
            parameters = camera.getParameters();

        if (!autoFocus)
            return;

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Tries manual, then fixed, and as a last resort sets macro without checking whether it is
        // supported.
        if (focusModes.contains("manual"))
            parameters.setFocusMode("manual");
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        else
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

        camera.setParameters(parameters);

        autoFocus = false;
    }


    @Override
    public int stop() {
        super.stop();
        // Without a handler, start() never got past the permission check, so there is nothing to
        // close.
        if (cameraHandler == null)
            return 1;
        // Queued behind any pending start task on the same thread, so a camera opened by that task
        // is still released here.
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                if (camera == null)
                    return;
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.addCallbackBuffer(null);
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                }

                camera.release();
                camera = null;
                autoFocus = false;
                Log.i(TAG, "--camera onClosed");

                state = STATE_ERROR;
                if (listener != null)
                    listener.onCameraDisconnected();
            }
        });

        return 1;
    }

    /**
     * 锁定 曝光调节
     */
    @Override
    public void release() {
        if (cameraHandler == null) {
            ArLog.logWarning(TAG, "-ar- lockAE() Failed : Camera Handler is null");
            return;
        }
        // Reads and sets the auto-exposure lock on the camera thread. If getAutoExposureLock
        // fails, aelock stays false and locking is still tried; any failure is logged, not thrown.
        cameraHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   boolean aelock = false;
                                   try {
                                       aelock = parameters.getAutoExposureLock();
                                   } catch (Exception e) {
                                       ArLog.logWarning(TAG, "-ar- lockAE() Failed : getAutoExposureLock() error ");
                                   }
                                   if (aelock)
                                       return;
                                   try {
                                       parameters.setAutoExposureLock(true);
                                       camera.setParameters(parameters);
                                       // Re-read so the cached parameters match the driver's
                                       // accepted state.
                                       parameters = camera.getParameters();
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                       ArLog.logWarning(TAG, "-ar- lockAE() Failed");
                                   }
                               }
                           }
        );

    }

    /**
     * 符合 宽度height 的 最大面积
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes, int width) {

        // Keeps sizes whose sides are both multiples of 16, whose height lies between 480 and the
        // given width, and whose width equals height×16/9 or height×4/3 after truncation. For
        // example, 1280x720, 1920x1080 and 640x480 pass, while 800x480 does not.
        ArrayList<Camera.Size> validSizes = new ArrayList<>();
        float aspect1 = 16f / 9;
        float aspect2 = 4f / 3;
        // select preview size
        for (Camera.Size item : sizes) {

            // Both remainders are non-negative, so their sum is zero only when each side is
            // divisible by 16.
            if (item.height % 16 + item.width % 16 == 0 && item.height <= width && item.height >= 480) {
                int width1 = (int) (item.height * aspect1);
                int width2 = (int) (item.height * aspect2);
                if (item.width == width1 || item.width == width2)
                    validSizes.add(item);
            }
        }
        if (validSizes.isEmpty()) return null;
        return Collections.max(validSizes, new SizeComparator());
    }

    private class SizeComparator implements Comparator<Camera.Size> {

        public int compareArea(Camera.Size size1, Camera.Size size2) {
            // Areas are computed in long so the subtraction cannot overflow int, and signum turns
            // the result into -1, 0 or 1.
            return Long.signum((long) size1.width * size1.height - (long) size2.width * size2.height);
        }

        @Override
        public int compare(Camera.Size o1, Camera.Size o2) {
            return compareArea(o1, o2);
        }
    }

}
