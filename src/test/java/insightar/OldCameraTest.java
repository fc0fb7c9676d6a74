/*
 * Runs the same JNI-style calls as Camera2Test, but with SDK_INT forced to 21 so that
 * CameraController uses the old android.hardware.Camera API. startCamera prepares Robolectric's
 * camera 0 and waits until the controller holds a previewing camera. stopCamera expects a return
 * of 1 and waits for a running total of disconnects, which grows across stops within one test
 * because engine calls are cleared only in setUp. The tests cover frame delivery, the exposure
 * lock, refocusing on restart, a stop issued before the camera opens, and a failing open.
 */
package insightar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.camera.CameraController;

import insightar.stub.EngineStub;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Starting, stopping and the exposure lock on the old Camera API, which CameraController gives below SDK 22. */
@RunWith(RobolectricTestRunner.class)
public class OldCameraTest {
    private Application app;
    private InsightARManager manager;
    /**
     * Set during startCamera's wait to the controller's current Camera, so tests can drive its
     * preview callback and read its parameters.
     */
    private Camera camera;

    /** Camera.open failing, as it does while another app holds the camera. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Replaces Robolectric's open for every camera id, but only in tests that name this
            // shadow in @Config.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void setUp() {
        // Set before Devices.app and the manager, so the controller obtained afterwards sees 21.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21); // Robolectric restores it
        app = Devices.app();
        manager = new InsightARManager(app);
    }

    /** Starts camera 0 and waits for its preview; gives the parameters that Robolectric keeps for it. */
    private Camera.Parameters startCamera() throws Exception {
        // 60 is the horizontal view angle the camera reports. It returns as the first argument of
        // onCameraOpenedNative.
        Camera.Parameters parameters = Devices.addOldCamera(60f);
        assertEquals(0, Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT));
        Devices.await(() -> {
            camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
            // Polled because the camera opens on the controller's handler thread after startCamera
            // has returned, and it may not be previewing yet when the field is first set.
            return camera != null && shadowOf(camera).isPreviewing();
        });
        return parameters;
    }

    private void stopCamera(int disconnects) throws Exception {
        assertEquals(1, Devices.jni(manager, "stopCamera"));
        Devices.await(() -> Devices.heard("onCameraDisconnectedNative", disconnects));
        assertEquals(disconnects, EngineStub.calls("onCameraDisconnectedNative").size());
    }

    @Test
    public void startOpensAnNv21PreviewAndFramesReachTheEngine() throws Exception {
        startCamera();
        List<EngineStub.Call> opened = EngineStub.calls("onCameraOpenedNative");
        assertEquals(1, opened.size());
        // The old API passes on the reported angle, 60.0, and the NV21 format as they stand.
        assertEquals("onCameraOpenedNative(60.0, 1280, 720, " + ImageFormat.NV21 + ", 3)", opened.get(0).toString());

        // An NV21 frame holds 1.5 bytes per pixel: 1280 × 720 × 3 / 2 = 1,382,400 bytes.
        byte[] frame = new byte[Devices.WIDTH * Devices.HEIGHT * 3 / 2];
        frame[0] = 7;
        shadowOf(camera).invokePreviewCallback(frame);
        List<EngineStub.Call> frames = EngineStub.calls("onFrameDataNative");
        assertEquals(1, frames.size());
        // The marker byte at index 0 arrives at index 0 of the engine's buffer.
        assertEquals(7, ((byte[]) frames.get(0).args[0])[0]);
    }

    @Test
    public void lockAeLocksTheExposureAndStopDisconnects() throws Exception {
        startCamera();
        Devices.jni(manager, "lockAE");
        // The lock is applied on the camera thread, so the test polls the parameters until it
        // shows.
        Devices.await(() -> camera.getParameters().getAutoExposureLock());
        assertTrue(camera.getParameters().getAutoExposureLock());

        stopCamera(1);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aRestartFocusesAgainAndAStopBeforeTheCameraOpensStillReleasesIt() throws Exception {
        Camera.Parameters parameters = startCamera();
        stopCamera(1);
        // Robolectric keeps these parameters for camera 0, so FIXED here is what the next open
        // reports. The assertion below then shows that the restart sets continuous video again.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED); // as a newly opened camera reports
        startCamera();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
        stopCamera(2);

        Handler handler = ReflectionHelpers.getField(CameraController.getInstance(), "cameraHandler");
        // Pausing the handler's looper holds back the queued open, so the stopCamera below runs
        // before any camera exists.
        shadowOf(handler.getLooper()).pause(); // the camera is slow to open
        assertEquals(0, Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT));
        // Both calls return their usual values even though the open is still pending.
        assertEquals(1, Devices.jni(manager, "stopCamera"));
        shadowOf(handler.getLooper()).unPause();
        Devices.await(() -> Devices.heard("onCameraDisconnectedNative", 3));
        // A third disconnect arrives once the held open runs, so the camera opened after the stop
        // is still shut down.
        assertEquals(3, EngineStub.calls("onCameraDisconnectedNative").size());
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraThatFailsToOpenIsReportedOnce() throws Exception {
        assertEquals(0, Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT));
        Handler handler = ReflectionHelpers.getField(CameraController.getInstance(), "cameraHandler");
        CountDownLatch openTried = new CountDownLatch(1);
        // The handler runs posts in order, so this countdown fires only after the queued open
        // attempt has run.
        handler.post(openTried::countDown);
        openTried.await(5, TimeUnit.SECONDS);
        // The failed open is reported once, with code 1, and nothing else reaches the engine.
        assertEquals("[onCameraErrorNative(1)]", EngineStub.calls().toString());
    }
}
