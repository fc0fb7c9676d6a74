package insightar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.netease.insightar.ar.InsightARManager;
import com.netease.insightar.camera.CameraController;

import insightar.stub.EngineStub;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5, 6 and 9 on the old Camera API, which CameraController gives below SDK 22. */
@RunWith(RobolectricTestRunner.class)
public class OldCameraTest {
    private InsightARManager manager;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21); // Robolectric restores it
        Application app = Devices.app();
        Devices.addOldCamera(60f);
        manager = new InsightARManager(app);
        assertEquals(0, Devices.jni(manager, "startCamera", app, false, Devices.WIDTH, Devices.HEIGHT));
        Devices.await(() -> {
            camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
            return camera != null && shadowOf(camera).isPreviewing();
        });
    }

    @Test
    public void startOpensAnNv21PreviewAndFramesReachTheEngine() {
        List<EngineStub.Call> opened = EngineStub.calls("onCameraOpenedNative");
        assertEquals(1, opened.size());
        assertEquals("onCameraOpenedNative(60.0, 1280, 720, " + ImageFormat.NV21 + ", 3)", opened.get(0).toString());

        byte[] frame = new byte[Devices.WIDTH * Devices.HEIGHT * 3 / 2];
        frame[0] = 7;
        shadowOf(camera).invokePreviewCallback(frame);
        List<EngineStub.Call> frames = EngineStub.calls("onFrameDataNative");
        assertEquals(1, frames.size());
        assertEquals(7, ((byte[]) frames.get(0).args[0])[0]);
    }

    @Test
    public void lockAeLocksTheExposureAndStopDisconnects() throws Exception {
        Devices.jni(manager, "lockAE");
        Devices.await(() -> camera.getParameters().getAutoExposureLock());
        assertTrue(camera.getParameters().getAutoExposureLock());

        assertEquals(1, Devices.jni(manager, "stopCamera"));
        Devices.await(() -> Devices.heard("onCameraDisconnectedNative", 1));
        assertEquals(1, EngineStub.calls("onCameraDisconnectedNative").size());
        assertTrue(shadowOf(camera).isReleased());
    }
}
