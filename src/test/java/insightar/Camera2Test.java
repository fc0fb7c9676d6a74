/*
 * Drives InsightARManager's private camera methods by reflection, as the native engine does
 * through JNI, against Robolectric's Camera2. It checks what reaches EngineStub and what ends up
 * in CameraController's request builder. Each test starts from cleared singletons and engine calls
 * through Devices.app. tearDown stops the camera after every test. startBackCamera grants
 * permission, adds a back camera, calls startCamera and blocks until the controller reaches
 * STATE_PREVIEW, which the frame, focus and FPS checks need before they run.
 */
package insightar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.camera.CameraController;

import insightar.stub.EngineStub;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Starting, stopping, focus, figures and the exposure lock on Camera2, driven as the engine drives InsightARManager. */
@RunWith(RobolectricTestRunner.class)
public class Camera2Test {
    private Application app;
    private InsightARManager manager;

    @Before
    public void setUp() {
        app = Devices.app();
        manager = new InsightARManager(app);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that already stopped the camera or never started
        // it, so a camera left running by a failed assertion is stopped before the next setUp.
        Devices.jni(manager, "stopCamera");
    }

    /** Starts a back camera of that sensor orientation and waits for its capture session. */
    private void startBackCamera(int sensorOrientation) throws Exception {
        Devices.grantCamera(app);
        Devices.addCamera2(app, "0", CameraCharacteristics.LENS_FACING_BACK, sensorOrientation);
        // startCamera returns 0 here, when it succeeds; the failing starts further down return 3.
        assertEquals(0, Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT));
        Devices.awaitPreview();
    }

    private Object repeating(CaptureRequest.Key<?> key) {
        // requestBuilder is the controller's builder for the repeating preview request, so reading
        // a key from it shows what focus and exposure calls have set.
        CaptureRequest.Builder builder = ReflectionHelpers.getField(CameraController.getInstance(), "requestBuilder");
        return builder.get(key);
    }

    @Test
    public void startReportsTheChosenSizeFovAndOrientation() throws Exception {
        startBackCamera(270);

        List<EngineStub.Call> opened = EngineStub.calls("onCameraOpenedNative");
        assertEquals(1, opened.size());
        // Expected horizontal field of view from 2·atan(w / 2f): a 6.4 mm wide sensor and a 4.0 mm
        // focal length give 2·atan(0.8), about 77.3 degrees.
        float fov = (float) Math.toDegrees(2.0 * Math.atan(Devices.SENSOR_SIZE.getWidth() / (2.0 * Devices.FOCAL_LENGTH)));
        // Of the five YUV sizes offered, the requested 1280x720 is chosen, and the format reported
        // is YUV_420_888.
        assertArrayEquals(new Object[] {fov, Devices.WIDTH, Devices.HEIGHT, ImageFormat.YUV_420_888, 4},
                opened.get(0).args);
    }

    @Test
    public void framesReachTheEngineAsYThenUThenV() throws Exception {
        startBackCamera(90);
        int size = Devices.WIDTH * Devices.HEIGHT;

        // With pixel stride 2, yuvFrame makes each chroma plane size/2 bytes long, the interleaved
        // layout that the camera opened with.
        Devices.deliverFrame(Devices.yuvFrame(2, 5_000_000_000L, (byte) 1, (byte) 2, (byte) 3));
        Devices.deliverFrame(Devices.yuvFrame(2, 5_500_000_000L, (byte) 1, (byte) 2, (byte) 3));
        List<EngineStub.Call> frames = EngineStub.calls("onFrameDataNative");
        assertEquals(2, frames.size());
        byte[] yuv = (byte[]) frames.get(0).args[0];
        // The engine gets one buffer of 2 × 1280 × 720 = 1,843,200 bytes. Y fills the first size
        // bytes, U the next size/2 bytes and V the last size/2, as the boundary checks below
        // confirm.
        assertEquals(size * 2, yuv.length);
        assertEquals(1, yuv[0]);
        assertEquals(1, yuv[size - 1]);
        assertEquals(2, yuv[size]);
        assertEquals(2, yuv[size * 3 / 2 - 1]);
        assertEquals(3, yuv[size * 3 / 2]);
        assertEquals(3, yuv[size * 2 - 1]);
        // Frame times reach the engine in seconds: 5.5e9 ns − 5.0e9 ns gives 0.5.
        assertEquals(0.5, (double) frames.get(1).args[1] - (double) frames.get(0).args[1], 1e-6);
        // Interleaved frames match the format announced at open, so no change is reported for
        // them.
        assertTrue(EngineStub.calls("onCameraChangedNative").isEmpty());

        // a planar frame (pixel stride 1) switches the format to 56 before its data goes on
        Devices.deliverFrame(Devices.yuvFrame(1, 6_000_000_000L, (byte) 1, (byte) 2, (byte) 3));
        List<EngineStub.Call> calls = EngineStub.calls();
        // The change is the second-to-last call, so it reaches the engine before the frame that
        // caused it.
        assertEquals("onCameraChangedNative", calls.get(calls.size() - 2).name);
        assertEquals(56, calls.get(calls.size() - 2).args[3]);
        assertEquals("onFrameDataNative", calls.get(calls.size() - 1).name);
    }

    @Test
    public void focusAndExposureLockFollowTheEngine() throws Exception {
        startBackCamera(90);
        // Once the preview runs, continuous-video autofocus is the default.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, repeating(CaptureRequest.CONTROL_AF_MODE));

        Devices.jni(manager, "setCameraAutoFocus", false);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, repeating(CaptureRequest.CONTROL_AF_MODE));
        Devices.jni(manager, "setCameraAutoFocus", true);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, repeating(CaptureRequest.CONTROL_AF_MODE));

        // lockAE takes no argument and can only turn the lock on, which shows up on the same
        // repeating request.
        Devices.jni(manager, "lockAE");
        assertEquals(true, repeating(CaptureRequest.CONTROL_AE_LOCK));
    }

    @Test
    public void fpsFollowsFramesAndTime() throws Exception {
        startBackCamera(90);
        for (int i = 0; i < 3; i++) {
            // Three frames at 0, 33 and 66 ms.
            Devices.deliverFrame(Devices.yuvFrame(2, i * 33_000_000L, (byte) 1, (byte) 2, (byte) 3));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // After the clock moves on 1.5 s, 3 frames over 1.5 s gives 2 frames per second.
        assertEquals(2, Devices.jni(manager, "getCameraFps"));
    }

    @Test
    public void stopDisconnectsTheCamera() throws Exception {
        startBackCamera(90);
        // stopCamera returns 1 at once. The disconnect reaches the engine later from the camera
        // side, so the test waits for it before counting.
        assertEquals(1, Devices.jni(manager, "stopCamera"));
        Devices.await(() -> Devices.heard("onCameraDisconnectedNative", 1));
        assertEquals(1, EngineStub.calls("onCameraDisconnectedNative").size());
    }

    @Test
    public void noPermissionAndNoCameraOfThatFacingAreErrors() throws Exception {
        Devices.addCamera2(app, "1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        // Only a front camera exists and the permission is not yet granted. The code 2 given here
        // differs from the 4 seen below once permission is granted, so it is the permission
        // failure.
        Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT);
        assertEquals("[onCameraErrorNative(2)]", EngineStub.calls().toString());

        ShadowLooper.idleMainLooper(); // the error's stop, posted to the main thread, lets the engine start again
        EngineStub.clear();
        Devices.grantCamera(app);
        // With permission granted, the lack of a back camera makes startCamera return 3 and report
        // code 4.
        assertEquals(3, Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT));
        assertEquals("[onCameraErrorNative(4)]", EngineStub.calls().toString());
        // The failed start leaves no handler thread behind.
        assertEquals(null, ReflectionHelpers.getField(CameraController.getInstance(), "handlerThread"));
    }

    @Test
    public void aCameraThatFailsToOpenCanStillBeStopped() throws Exception {
        Devices.grantCamera(app);
        Devices.addCamera2(app, "0", CameraCharacteristics.LENS_FACING_BACK, 90);
        // The spy keeps Robolectric's camera list but makes openCamera throw CAMERA_DISABLED.
        CameraManager cameras = spy((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        doThrow(new CameraAccessException(CameraAccessException.CAMERA_DISABLED))
                .when(cameras).openCamera(anyString(), any(CameraDevice.StateCallback.class), any(Handler.class));
        // The controller gets its CameraManager from the context passed to startCamera, so
        // wrapping the context is how the spy is put in place.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.CAMERA_SERVICE.equals(name) ? cameras : super.getSystemService(name);
            }
        };
        // The open fails inside startCamera, so it returns 3 and reports code 1.
        assertEquals(3, Devices.jni(manager, "startCamera", context, false, Devices.WIDTH, Devices.HEIGHT));
        assertEquals("[onCameraErrorNative(1)]", EngineStub.calls().toString());

        // Running stop on its own thread with a 5 s join shows that stop returns after an open
        // that failed. The daemon flag keeps a hung thread from holding the JVM open.
        Thread stop = new Thread(() -> CameraController.getInstance().stop()); // the stop that the error posts
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void aDisconnectBeforeTheCameraOpensClosesIt() {
        CameraDevice camera = mock(CameraDevice.class);
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(CameraController.getInstance(), "deviceCallback");
        // The controller never saw this camera open, yet the callback must still close it.
        callback.onDisconnected(camera); // as the camera service calls it when the camera goes before onOpened
        verify(camera).close();
    }
}
