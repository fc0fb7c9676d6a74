package insightar;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.util.SizeF;

import com.netease.insightar.camera.CameraController;
import com.netease.insightar.camera.ImuSensorManager;

import insightar.stub.EngineStub;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The device that the tests and the example set up in Robolectric: cameras, sensors and frames. */
public final class Devices {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    /**
     * Tests derive expected values from these, e.g. FOV = 2 * atan(6.4 / 8.0), about 77.3 degrees.
     */
    public static final float FOCAL_LENGTH = 4.0f;
    public static final SizeF SENSOR_SIZE = new SizeF(6.4f, 4.8f);

    private Devices() {
    }

    /** The app, with the singletons and engine calls that an earlier test of this sandbox left forgotten. */
    public static Application app() {
        // Robolectric's sandbox keeps static fields between tests. Without this reset, getInstance
        // would return the earlier test's controller with its state.
        ReflectionHelpers.setStaticField(CameraController.class, "instance", null);
        ReflectionHelpers.setStaticField(ImuSensorManager.class, "instance", null);
        EngineStub.clear();
        return RuntimeEnvironment.getApplication();
    }

    public static void grantCamera(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A Camera2 camera whose YUV sizes are 1920x1080, 1280x720, 960x720, 640x480 and 2560x1440. */
    public static void addCamera2(Context context, String id, int facing, int sensorOrientation) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(ch);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {FOCAL_LENGTH});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SENSOR_SIZE);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // The list holds sizes above and below 1280x720 and a 4:3 one. So 1280x720 is reported
        // only if it is picked by matching the request, not by its position or by being largest or
        // smallest.
        for (int[] s : new int[][] {{1920, 1080}, {WIDTH, HEIGHT}, {960, 720}, {640, 480}, {2560, 1440}}) {
            map.addOutputSize(ImageFormat.YUV_420_888, new Size(s[0], s[1]));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, ch);
    }

    /** The old API's camera 0, with the preview sizes of addCamera2 and the view angles it reports. */
    public static Camera.Parameters addOldCamera(float horizontalAngle) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters(); // kept by Robolectric for camera 0
        // These values go onto the kept parameters, so the controller sees them when it opens
        // camera 0 again.
        parameters.set("preview-size-values", "1920x1080,1280x720,960x720,640x480,2560x1440");
        parameters.set("focus-mode-values", "continuous-video,fixed");
        parameters.set("horizontal-view-angle", String.valueOf(horizontalAngle));
        parameters.set("vertical-view-angle", "45");
        // Released so the controller can open camera 0 itself.
        camera.release();
        return parameters;
    }

    /**
     * Returns the registered sensors so tests can send events as exactly these.
     */
    public static Sensor[] addSensors(Context context, int... types) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor[] sensors = new Sensor[types.length];
        for (int i = 0; i < types.length; i++) {
            sensors[i] = ShadowSensor.newInstance(types[i]);
            shadowOf(manager).addSensor(sensors[i]);
        }
        return sensors;
    }

    public static void sendSensorEvent(Context context, Sensor sensor, long timestampNs, float... values) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestampNs).build(),
                sensor);
    }

    /** A YUV_420_888 image of WIDTH x HEIGHT: Y bytes y, U bytes u, V bytes v, chroma planes of that pixel stride. */
    public static ImageReader yuvFrame(int pixelStride, long timestampNs, byte y, byte u, byte v) {
        int size = WIDTH * HEIGHT;
        // Interleaved chroma planes (stride 2) are twice as long: for 1280x720 each holds 460,800
        // bytes instead of 230,400.
        int chroma = pixelStride == 2 ? size / 2 : size / 4;
        Image image = mock(Image.class);
        // The Y plane always has pixel stride 1.
        Image.Plane[] planes = {plane(size, 1, y), plane(chroma, pixelStride, u), plane(chroma, pixelStride, v)};
        when(image.getFormat()).thenReturn(ImageFormat.YUV_420_888);
        when(image.getWidth()).thenReturn(WIDTH);
        when(image.getHeight()).thenReturn(HEIGHT);
        when(image.getTimestamp()).thenReturn(timestampNs);
        when(image.getPlanes()).thenReturn(planes);
        ImageReader reader = mock(ImageReader.class);
        // The same image comes back from every acquireNextImage call.
        when(reader.acquireNextImage()).thenReturn(image);
        return reader;
    }

    private static Image.Plane plane(int length, int pixelStride, byte value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, value);
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getPixelStride()).thenReturn(pixelStride);
        // Every getBuffer call returns the same ByteBuffer, so a second read continues from where
        // the first left off.
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(bytes));
        return plane;
    }

    /** Hands the frame to Camera2Controller's image listener, as the camera's ImageReader does. */
    public static void deliverFrame(ImageReader reader) {
        ImageReader.OnImageAvailableListener listener =
                ReflectionHelpers.getField(CameraController.getInstance(), "imageListener");
        listener.onImageAvailable(reader);
    }

    /** Calls a private method of the Java layer by its name, as the engine does through JNI. */
    public static Object jni(Object target, String name, Object... args) throws Exception {
        // Matches by name only, among methods declared on the target's own class. An exception
        // thrown inside comes back wrapped in InvocationTargetException.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits up to 5 s, idling the main looper, for what the camera and task threads do. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Returns quietly after 5 s. Callers assert afterwards, so a timeout shows up as that
        // assertion failing.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // Robolectric runs main-looper work only when idled, so each pass lets posted
            // callbacks through.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Waits for Camera2Controller's capture session to be configured and its preview running. */
    public static void awaitPreview() throws InterruptedException {
        await(() -> ReflectionHelpers.getField(CameraController.getInstance(), "state")
                .equals(CameraController.STATE_PREVIEW));
    }

    public static boolean heard(String name, int count) {
        // At least count, so callers can wait for the n-th call.
        return EngineStub.calls(name).size() >= count;
    }
}
