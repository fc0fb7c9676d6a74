/*
 * A singleton that registers linear acceleration, gyroscope and gravity listeners on its own
 * handler thread and passes each sample to an EngineCallback with a wall-clock timestamp.
 * setCallback has to come before start for the started and error events to be reported, and stop
 * clears the callback, so it must be set again before the next start. For each sensor, the first
 * event only records the wall time and the second sets the event-clock base. From the second event
 * on, samples are reported. stop clears the buffers under the listener's lock so that an event
 * still in progress finishes first.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.insightar.ar.InsightARManager.EngineCallback;
import com.netease.insightar.utils.ArLog;

public class ImuSensorManager {
    private static final String TAG = ImuSensorManager.class.getSimpleName();

    private SensorManager sensorManager = null;
    private Sensor accelerometer, gyroscope, gravity;

    // 0 -- stopped; 1 -- running
    private int state = 0;
    private int[] sensorStates; //0 -- stopped, 1 -- started, 2 -- running
    /**
     * Event-clock seconds of each sensor's second event, used as the base for adjusted timestamps.
     */
    private double[] firstEventTimes;
    /**
     * Wall-clock seconds taken at each sensor's first event.
     */
    private double[] startWallTimes;
    /**
     * These output arrays are reused, so the callback gets the same array every time and its
     * contents change with the next event.
     */
    private double[] accValues;
    private double[] gyroValues;
    private double[] spareBuffer;
    private double[] gravityValues;

    private static ImuSensorManager instance = null;
    private EngineCallback callback;

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ImuSensorManager getInstance(){
        if(instance == null){
            instance = new ImuSensorManager();
        }
        return instance;
    }

    private ImuSensorManager(){
        state = 0;
    }

    /**
     * Returns 0 when it is already running or on success, and 4 when the SensorManager or a sensor
     * is missing; the specific code 6, 7, 8 or 9 goes to onSensorError.
     */
    public int start(Context context){
        if(state==1) return 0;

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager==null){
            ArLog.logError(TAG, "Cannot access SensorManager");
            state = 0; //stopped
            if(callback!=null)callback.onSensorError(6);
            return 4;
        }

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        // The handler thread must exist before registerListener, which delivers events on its
        // handler.
        startHandlerThread();

        // The checks run in order, so a device missing both the gyroscope and the gravity sensor
        // reports only 8.
        if(accelerometer==null){
            ArLog.logError(TAG, "No acce Sensor");
            if(callback!=null)callback.onSensorError(7);
            return 4;
        }else if(gyroscope==null){
            ArLog.logError(TAG, "No gyro Sensor");
            if(callback!=null)callback.onSensorError(8);
            return 4;
        }else if(gravity==null){
            ArLog.logError(TAG, "No grav Sensor");
            if(callback!=null)callback.onSensorError(9);
            return 4;
        }

        //0 acce, 1 gyro, 3 grav
        sensorStates = new int[4];
        firstEventTimes = new double[4];
        startWallTimes = new double[4];

        // Every start resets each sensor to its first phase, so timestamps are based again after a
        // restart.
        sensorStates[0] = 0;
        sensorStates[1] = 0;
        sensorStates[2] = 0;
        sensorStates[3] = 0;
        firstEventTimes[0] = 0.0;
        firstEventTimes[1] = 0.0;
        firstEventTimes[2] = 0.0;
        firstEventTimes[3] = 0.0;
        startWallTimes[0] = 0.0;
        startWallTimes[1] = 0.0;
        startWallTimes[2] = 0.0;
        startWallTimes[3] = 0.0;

        accValues = new double[3];
        gyroValues = new double[3];
        spareBuffer = new double[4];
        gravityValues = new double[3];

        if (accelerometer != null) {
            // Passing the handler delivers events on the handler thread rather than the main
            // thread.
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST, handler);
        }
        if (gyroscope != null) {
            sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST, handler);
        }
        if (gravity != null){
            sensorManager.registerListener(sensorListener, gravity, SensorManager.SENSOR_DELAY_FASTEST, handler);
        }

        if(callback!=null)callback.onSensorStarted();
        // state is set last; onSensorChanged returns without doing anything while state is 0.
        state = 1;
        return 0;
    }

    public void stop(){
        if(state==0)return;

        stopHandlerThread();

        if (accelerometer != null) {
            sensorManager.unregisterListener(sensorListener, accelerometer);
        }
        if (gyroscope != null) {
            sensorManager.unregisterListener(sensorListener, gyroscope);
        }
        if (gravity != null) {
            sensorManager.unregisterListener(sensorListener, gravity);
        }

        // onSensorChanged is a synchronized method of this same listener object, so taking its
        // monitor waits for an event in progress before the arrays become null.
        synchronized (sensorListener) {
            state = 0;
            callback = null;
            sensorStates = null;
            firstEventTimes = null;
            startWallTimes = null;
            accValues = null;
            gyroValues = null;
            spareBuffer = null;
            gravityValues = null;
        }
        sensorManager = null;
        accelerometer = gyroscope = gravity = null;
    }

    private void startHandlerThread() {
        // Quits any earlier thread before creating a new one.
        if (handlerThread != null) stopHandlerThread();
        handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void stopHandlerThread() {
        handlerThread.quit();
        handler = null;
        handlerThread = null;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        public synchronized void onSensorChanged(SensorEvent event) {
            if(state==0)return;
            // event.timestamp is in nanoseconds; dividing by 1e9 gives seconds.
            double sensorEventTime = event.timestamp / 1e9;
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                // Dividing by -9.81 turns m/s² into g with the sign flipped, so 9.81 becomes -1.0.
                accValues[0] = event.values[0] / -9.81;
                accValues[1] = event.values[1] / -9.81;
                accValues[2] = event.values[2] / -9.81;
                // With a wall time of 1000.0 s at the first event and an event time of 50.0 s at
                // the second, a later event at 50.02 s is reported as 1000.02 s.
                if(sensorStates[0]==0){
                    startWallTimes[0] = System.currentTimeMillis() / 1000.0;
                    ++sensorStates[0];
                }else if(sensorStates[0]==1){
                    firstEventTimes[0] = sensorEventTime;
                    ++sensorStates[0];
                }
                if(callback!=null && sensorStates[0]>1) {
                    double adjustedTimestamp = startWallTimes[0] + sensorEventTime - firstEventTimes[0];
                    callback.onImuData(0, accValues, adjustedTimestamp);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Gyroscope values pass through unscaled.
                gyroValues[0] = event.values[0];
                gyroValues[1] = event.values[1];
                gyroValues[2] = event.values[2];
                if(sensorStates[1]==0){
                    startWallTimes[1] = System.currentTimeMillis() / 1000.0;
                    ++sensorStates[1];
                }else if(sensorStates[1]==1){
                    firstEventTimes[1] = sensorEventTime;
                    ++sensorStates[1];
                }
                if(callback!=null && sensorStates[1]>1) {
                    double adjustedTimestamp = startWallTimes[1] + sensorEventTime - firstEventTimes[1];
                    callback.onImuData(1, gyroValues, adjustedTimestamp);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // Scaled to g with a flipped sign, the same as acceleration.
                gravityValues[0] = event.values[0] / -9.81;
                gravityValues[1] = event.values[1] / -9.81;
                gravityValues[2] = event.values[2] / -9.81;
                // Gravity uses slot 3 of the per-sensor arrays but is reported as type 2.
                if(sensorStates[3]==0){
                    startWallTimes[3] = System.currentTimeMillis() / 1000.0;
                    ++sensorStates[3];
                }else if(sensorStates[3]==1){
                    firstEventTimes[3] = sensorEventTime;
                    ++sensorStates[3];
                }
                if(callback!=null && sensorStates[3]>1) {
                    double adjustedTimestamp = startWallTimes[3] + sensorEventTime - firstEventTimes[3];
                    callback.onImuData(2, gravityValues, adjustedTimestamp);
                }
            }
        }

        // Accuracy changes are ignored.
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };


    /**
     * Must be called before start, because stop sets the callback to null.
     */
    public void setCallback(EngineCallback callback) {
        this.callback = callback;
    }

}
