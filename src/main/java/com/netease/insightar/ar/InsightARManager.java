/*
 * Connects the shared camera and IMU singletons to a native engine library. The private start
 * methods give both sources one EngineCallback, and that callback passes each camera event, frame
 * and IMU sample to a matching native method. The running flags make repeated start calls do
 * nothing, and the camera getters return zero while the camera is stopped. Two static helpers
 * check, before any of this, whether camera permission is granted and whether the device has the
 * sensors and the ARM ABI the engine needs.
 */
package com.netease.insightar.ar;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.netease.insightar.camera.CameraController;
import com.netease.insightar.camera.ImuSensorManager;
import com.netease.insightar.utils.ArLog;

public class InsightARManager {
    /**
     * Receives camera and sensor events; the one instance in callback is given to both
     * CameraController and ImuSensorManager, so both sources report through the same place.
     */
    public interface EngineCallback{
        public void onCameraOpened();
        public void onCameraChanged();
        public void onCameraError(int errorType);
        public void onCameraDisconnected();
        public void onFrameData(byte[] yuv, double timestamp);
        public void onSensorStarted();
        public void onSensorError(int errorType);
        public void onImuData(int type, double[] values, double timestamp);
    }

    private static final String TAG = InsightARManager.class.getSimpleName();

    static {
        // load C++ library
        System.loadLibrary("AREngine");
    }

    /**
     * Both fields hold process-wide singletons, so every InsightARManager instance drives the same
     * camera and sensors.
     */
    private ImuSensorManager imu;
    private CameraController cameraController;

    /**
     * Each flag is set only after a successful start and cleared by stop, so a second start while
     * running returns 0 without opening anything again.
     */
    private boolean imuRunning = false;
    private boolean cameraRunning = false;

    /**
     * Returns 0 when the camera can be used and 1 when CAMERA is not granted; below API 23
     * permissions are granted at install, so the runtime check is skipped.
     */
    public static int checkPermission(Context context) {
        if(Build.VERSION.SDK_INT < 23) {
            return 0;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        return 0;
    }

    /**
     * Needs API 21 or later, linear acceleration, gyroscope and gravity sensors, and an ARM ABI;
     * for example, an x86 device with all three sensors logs the architecture error and returns
     * false.
     */
    public static boolean isArAvailable(Context context){
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager==null) {
            ArLog.logError(TAG, "Could not get SensorManager" );
            return false;
        }

        Sensor acceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor gravSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (Build.VERSION.SDK_INT >= 21 && null!=acceSensor && null!=gyroSensor && null!=gravSensor ) {
            // Joining both ABI fields lets a device pass when only its secondary ABI is
            // armeabi-v7a or arm64-v8a.
            String abi = Build.CPU_ABI + " " + Build.CPU_ABI2;
            if(abi.contains("armeabi-v7a") || abi.contains("arm64-v8a")){
                return true;
            }
            ArLog.logError(TAG, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
        }else {
            ArLog.logError(TAG, "The required Sensors could not be obtained");
        }
        return false;
    }

    /**
     * Only obtains the shared instances; nothing is opened until startCamera or startIMU runs.
     */
    public InsightARManager(ContextWrapper contextWrapper) {
        cameraController = CameraController.getInstance();
        imu = ImuSensorManager.getInstance();
    }

    //sensor error codes: 0-no error, 4-missing sensor, 6-no SensorManager, 7-no acce, 8-no gyro, 9-no grav
    private int startCamera(Context context, boolean front, int updateWidth, int updateHeight) {
        if(cameraRunning)
            return 0;
        Log.i(TAG, "-ar- startCamera");
        // The listener is set before start so that events raised while the camera opens reach the
        // native side.
        cameraController.setListener(callback);

        // Any nonzero code from the controller is returned to the caller unchanged.
        int errorType = cameraController.start(context, updateWidth, updateHeight, front);
        if(errorType!=0){
            stopCamera();
            return errorType;
        }
        cameraRunning = true;
        return 0;
    }

    private int startIMU(Context context) {
        if(imuRunning)
            return 0;
        // The callback must be installed first, because ImuSensorManager.start reports
        // onSensorStarted or onSensorError synchronously through it.
        imu.setCallback(callback);
        int error = imu.start(context);
        // ImuSensorManager.start returns 4 when the SensorManager or any required sensor is
        // missing.
        if(error!=0){
            stopIMU();
            return error;
        }
        imuRunning = true;

        return 0;
    }

    /**
     * Returns 1 when a running camera was stopped and 0 when nothing was running.
     */
    private int stopCamera() {
        if(!cameraRunning)
            return 0;
        cameraController.stop();
        cameraRunning = false;
        return 1;
    }

    /**
     * Does not check imuRunning; ImuSensorManager.stop itself returns early when it is already
     * stopped.
     */
    private int stopIMU() {
        imu.stop();
        imuRunning = false;
        return 1;
    }

    /**
     * Ignored unless the camera is running.
     */
    private void setCameraAutoFocus(boolean enable) {
        if (!cameraRunning) {
            return;
        }
        if (enable) {
            cameraController.startAutoFocus();
        } else {
            cameraController.cancelAutoFocus();
        }
    }

    /**
     * The measured rate is truncated to an int, so 29.7 becomes 29.
     */
    private int getCameraFps() {
        if(!cameraRunning) {
            return 0;
        }
        return (int) cameraController.measureFps();
    }

    private float getCameraAperture(){
        if(!cameraRunning) {
            return 0.0f;
        }
        return cameraController.getAperture();
    }

    private float getExposureDuration(){
        if(!cameraRunning) {
            return 0.0f;
        }
        return cameraController.getExposureTime();
    }

    private float getISO(){
        if(!cameraRunning) {
            return 0.0f;
        }
        return cameraController.getSensitivity();
    }

    private void lockAE(){
        cameraController.release();
    }


    // give image and IMU data to C++ engine
    private native void onCameraOpenedNative(float camHorFov, int width, int height, int format, int screenRotation);
    private native void onCameraChangedNative(float camHorFov, int width, int height, int format, int screenRotation);
    private native void onCameraErrorNative(int type);
    private native void onCameraDisconnectedNative();
    private native void onFrameDataNative(byte[] yuv, double timestamp);
    private native void onSensorStartedNative();
    private native void onSensorErrorNative(int type);
    private native void onIMUDataNative(int type, double[] values, double timestamp);

    /**
     * Each method forwards to its native counterpart, reading camera geometry from
     * cameraController at the moment the event fires.
     */
    private EngineCallback callback = new EngineCallback() {
        @Override
        public void onCameraOpened() {
            Log.i(TAG, "-ar- onCameraOpened:format:" + cameraController.getFormat());
            // Field of view, size, format and orientation are read now, so the native side
            // receives the values of the camera that has just opened.
            onCameraOpenedNative(cameraController.getHorizontalFov(), cameraController.getWidth(), cameraController.getHeight(), cameraController.getFormat(), cameraController.getOrientation());
        }

        @Override
        public void onCameraChanged() {
            Log.i(TAG, "-ar- onCameraChanged:format:" + cameraController.getFormat());
            onCameraChangedNative(cameraController.getHorizontalFov(), cameraController.getWidth(), cameraController.getHeight(), cameraController.getFormat(), cameraController.getOrientation());
        }

        @Override
        public void onCameraError(int errorType) {
            // The native side is told first; stopping is posted to the main looper so it runs
            // there, and cameraRunning is cleared there so that a later startCamera can open the
            // camera again.
            onCameraErrorNative(errorType);
            // stop the camera on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                    if(cameraController!=null)cameraController.stop();
                    cameraRunning = false;
                }
            });
        }

        @Override
        public void onCameraDisconnected() {
            onCameraDisconnectedNative();
            // Removing the listener keeps further camera events from reaching the native side.
            cameraController.setListener(null);
        }

        @Override
        public void onFrameData(byte[] yuv, double timestamp) {
            onFrameDataNative(yuv, timestamp);
        }

        @Override
        public void onSensorStarted() {
            onSensorStartedNative();
        }

        @Override
        public void onSensorError(int type) {
            onSensorErrorNative(type);
        }

        @Override
        public void onImuData(int type, double[] values, double timestamp) {
            // The type is 0 for acceleration, 1 for gyroscope and 2 for gravity, as sent by
            // ImuSensorManager.
            onIMUDataNative(type, values, timestamp);
        }
    };
}
