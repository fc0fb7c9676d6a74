/*
 * Starts the IMU through InsightARManager's private startIMU and feeds Robolectric sensor events
 * to see what reaches onIMUDataNative. A sensor's first event gives nothing. Each later event
 * gives one call with the sensor's index, its values and a time in seconds. Nothing arrives after
 * stopIMU. A missing gyroscope makes startIMU return 4 and report a sensor error instead of
 * starting.
 */
package insightar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.Sensor;

import com.netease.insightar.ar.InsightARManager;

import insightar.stub.EngineStub;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

/** The motion sensors, started and stopped as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    @Test
    public void eachSensorReportsFromItsSecondEventUntilStopped() throws Exception {
        Application app = Devices.app();
        Sensor[] sensors = Devices.addSensors(app,
                Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY);
        InsightARManager manager = new InsightARManager(app);
        assertEquals(0, Devices.jni(manager, "startIMU", app));
        assertEquals("[onSensorStartedNative()]", EngineStub.calls().toString());

        for (Sensor sensor : sensors) {
            Devices.sendSensorEvent(app, sensor, 1_000_000_000L, 9.81f, -19.62f, 0f);
        }
        // Three first events, one per sensor, produce no data.
        assertEquals(0, EngineStub.calls("onIMUDataNative").size());
        for (Sensor sensor : sensors) {
            Devices.sendSensorEvent(app, sensor, 2_000_000_000L, 9.81f, -19.62f, 0f);
        }
        Devices.sendSensorEvent(app, sensors[0], 2_500_000_000L, 9.81f, -19.62f, 0f);

        List<EngineStub.Call> data = EngineStub.calls("onIMUDataNative");
        // Three second events plus the extra linear-acceleration event make 4 calls.
        assertEquals(4, data.size());
        // Indexes 0 and 2 (linear acceleration and gravity) arrive scaled. The figures match
        // division by −9.81: 9.81 → −1, −19.62 → 2, 0 → 0.
        double[] scaled = {-1, 2, 0};
        // Index 1, the gyroscope, arrives unscaled. The float literals carry the same
        // float-to-double widening as the reported values.
        double[] raw = {9.81f, -19.62f, 0f};
        assertEquals(0, data.get(0).args[0]);
        assertArrayEquals(scaled, (double[]) data.get(0).args[1], 1e-6);
        assertEquals(1, data.get(1).args[0]);
        assertArrayEquals(raw, (double[]) data.get(1).args[1], 1e-6);
        assertEquals(2, data.get(2).args[0]);
        assertArrayEquals(scaled, (double[]) data.get(2).args[1], 1e-6);
        // times are moved onto the wall clock from each sensor's first reported event
        assertEquals(ShadowSystem.currentTimeMillis() / 1000.0, (double) data.get(0).args[2], 1e-6);
        // The extra event is 2.5 s − 2.0 s = 0.5 s after the sensor's first reported event, and
        // the gap survives the move to wall-clock time.
        assertEquals(0.5, (double) data.get(3).args[2] - (double) data.get(0).args[2], 1e-6);

        assertEquals(1, Devices.jni(manager, "stopIMU"));
        // An event after stopIMU reaches no listener, so the count stays at 4.
        Devices.sendSensorEvent(app, sensors[1], 3_000_000_000L, 1f, 1f, 1f);
        assertEquals(4, EngineStub.calls("onIMUDataNative").size());
    }

    @Test
    public void missingGyroscopeIsASensorError() throws Exception {
        Application app = Devices.app();
        Devices.addSensors(app, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY);
        assertEquals(4, Devices.jni(new InsightARManager(app), "startIMU", app));
        assertEquals("[onSensorErrorNative(8)]", EngineStub.calls().toString());
    }
}
