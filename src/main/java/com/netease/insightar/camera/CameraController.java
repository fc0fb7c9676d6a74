/*
 * Provides one camera controller per process, with the concrete subclass chosen by Android API
 * level, and holds the frame size, lens facing, orientation, listener and frame counters that
 * subclass shares. The base focus, release and exposure methods do nothing here. start records the
 * dimensions and resets the counters and clock that measureFps reads, so it must run before frame
 * rates mean anything.
 */
package com.netease.insightar.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import com.netease.insightar.ar.InsightARManager;

public class CameraController {

    double baseTimestamp = 0.0;
    double baseTime = 0.0;
    int baseFrames = 0;

    private double startTime;
    public static int STATE_IDLE = 0;
    public static int STATE_OPENING = 1;
    public static int STATE_PREVIEW = 2;
    public static int STATE_ERROR = 3;
    protected int state = STATE_IDLE;
    int width;
    int height;
    float horizontalFov;
    int format;
    int lensFacing = 1;  //0 - front, 1 - back.
    int orientation = 3;
    boolean autoFocus = false;
    int frameCount = 0;
    InsightARManager.EngineCallback listener;
    static String TAG = CameraController.class.getSimpleName();

    private static CameraController instance;

    /**
     * The first call fixes the type: API 22 (LOLLIPOP_MR1) or newer gets Camera2Controller, older
     * gets CameraEngine, and later calls return that same object.
     */
    public static CameraController getInstance(){
        if(instance == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                instance = new Camera2Controller();
            else
                instance = new CameraEngine();
        }
        return instance;
    }

    public int start(Context context, int width, int height, boolean front) {
        this.width = width;
        this.height = height;
        baseTimestamp = 0.0;
        baseFrames = 0;
        frameCount = 0;
        // Wall-clock seconds as a double, e.g. 1500 ms becomes 1.5, the unit measureFps subtracts
        // from.
        startTime = System.currentTimeMillis() / 1000.0;
        this.lensFacing = front? CameraCharacteristics.LENS_FACING_FRONT:CameraCharacteristics.LENS_FACING_BACK;
        return 0;
    }

    public void startAutoFocus(){}

    public void cancelAutoFocus(){}

    /**
     * Clears only the timestamp bases; frameCount and startTime keep their values until the next
     * start.
     */
    public int stop() {
        baseTimestamp = 0.0;
        baseFrames = 0;
        return 1;
    }

    public void release(){}

    public void setListener(InsightARManager.EngineCallback listener){
        this.listener = listener;
    }

    public double measureFps(){
        // Average frames per second since start, e.g. 300 frames over 10 elapsed seconds gives
        // 30.0; this class never increments frameCount itself.
        return frameCount / ((System.currentTimeMillis()/1000.0) - startTime);
    }

    public float getAperture(){
        return 0.0f;
    }
    public float getExposureTime(){
        return 0.0f ;
    }
    public float getSensitivity(){
        return 0.0f ;
    }

    public float getHorizontalFov() {
        return horizontalFov;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public int getFormat() {
        return format;
    }
    public int getOrientation() { return orientation; }
}
