/*
 * Runs the Java side from start to finish in the order the native engine drives it: static checks,
 * licence request, IMU and camera start, sensor events and frames, camera queries, the update
 * ticker and shutdown. It asserts nothing and reads as a printed trace. show prints each step's
 * result, then every EngineStub call recorded since the previous print. The licence server lives
 * only inside its try block, and the property naming it is cleared before the camera starts.
 */
package insightar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import com.netease.ai.authentictool.AuthenticTool;
import com.netease.hwar.HWARLooper;
import com.netease.insightar.ar.InsightARManager;

import insightar.stub.EngineStub;
import insightar.stub.LicenceServerStub;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The example: does the native engine's part, in the order the engine does it through JNI, on a
 * device set up in Robolectric, and prints each result and each call that the engine stand-in gets.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * Index of the first recorded engine call not yet printed. It only moves forward, because
     * nothing clears EngineStub after Devices.app at the start of run.
     */
    private int shown;

    private void show(String what, Object result) {
        // A null result prints the step name alone, which is how steps that return nothing are
        // shown.
        System.out.println(what + (result == null ? "" : " -> " + result));
        List<EngineStub.Call> calls = EngineStub.calls();
        for (; shown < calls.size(); shown++) {
            System.out.println("    engine heard " + calls.get(shown));
        }
    }

    @Test
    public void run() throws Exception {
        Application app = Devices.app();
        Devices.grantCamera(app);
        Devices.addCamera2(app, "0", CameraCharacteristics.LENS_FACING_BACK, 90);
        Sensor[] sensors = Devices.addSensors(app,
                Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY);

        show("checkPermission", InsightARManager.checkPermission(app));
        show("isArAvailable", InsightARManager.isArAvailable(app));

        try (LicenceServerStub server = new LicenceServerStub()) {
            System.setProperty("insightar.auth.url", server.url());
            AuthenticTool.getInstance().initConfig(app, "demo-app-key", "demo-app-secret");
            // Either callback ends the wait. Devices.await gives up after 5 s without failing, so
            // the step is still printed.
            Devices.await(() -> Devices.heard("onAuthenFailed", 1) || Devices.heard("onAuthenSuccess", 1));
            show("initConfig(demo-app-key), requests at the licence server", server.requests().size());
            // Cleared inside the try, so the property never outlives the server it names.
            System.clearProperty("insightar.auth.url");
        }

        InsightARManager manager = new InsightARManager(app);
        show("startIMU", Devices.jni(manager, "startIMU", app));
        Object started = Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT);
        // The result is printed only after the preview runs, so the engine calls made while
        // opening appear under this step.
        Devices.awaitPreview();
        show("startCamera(back, 1280x720)", started);

        for (long t = 1; t <= 2; t++) {
            for (Sensor sensor : sensors) {
                // Each of the three sensors gets events at 10 ms and 20 ms with the same values.
                Devices.sendSensorEvent(app, sensor, t * 10_000_000L, 0.5f, 9.81f, 0.1f);
            }
        }
        show("6 sensor events", null);
        Devices.deliverFrame(Devices.yuvFrame(2, 1_000_000_000L, (byte) 16, (byte) 128, (byte) 128));
        Devices.deliverFrame(Devices.yuvFrame(2, 1_033_000_000L, (byte) 16, (byte) 128, (byte) 128));
        show("2 camera frames", null);

        Devices.jni(manager, "setCameraAutoFocus", false);
        show("setCameraAutoFocus(false)", null);
        // Moving the clock on a second gives getCameraFps an elapsed time to set against the two
        // frames delivered.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        show("getCameraFps, a second after start", Devices.jni(manager, "getCameraFps"));
        show("getCameraAperture", Devices.jni(manager, "getCameraAperture"));
        show("getExposureDuration", Devices.jni(manager, "getExposureDuration"));
        show("getISO", Devices.jni(manager, "getISO"));
        Devices.jni(manager, "lockAE");
        show("lockAE", null);

        HWARLooper looper = new HWARLooper();
        looper.startRepeating();
        // 90 ms of main-looper time spans three of the looper's 30 ms ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        looper.stopRepeating();
        show("HWARLooper for 90 ms", null);

        Object stopped = Devices.jni(manager, "stopCamera");
        // The disconnect arrives after stopCamera returns, so it is awaited before the step is
        // printed.
        Devices.await(() -> Devices.heard("onCameraDisconnectedNative", 1));
        show("stopCamera", stopped);
        show("stopIMU", Devices.jni(manager, "stopIMU"));
    }
}
