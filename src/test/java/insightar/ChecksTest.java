/*
 * Checks InsightARManager's two static checks under Robolectric. checkPermission gives 1 while the
 * camera permission is denied and 0 once it is granted. isArAvailable turns true only when linear
 * acceleration, gravity and gyroscope sensors are all present.
 */
package insightar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;

import com.netease.insightar.ar.InsightARManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two public static checks that an app calls. */
@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @Test
    public void checkPermissionFollowsTheCameraGrant() {
        Application app = Devices.app();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(1, InsightARManager.checkPermission(app));
        Devices.grantCamera(app);
        assertEquals(0, InsightARManager.checkPermission(app));
    }

    @Test
    public void arIsAvailableOnlyWithTheThreeSensors() {
        Application app = Devices.app();
        // Two of the three sensors are not enough. Adding the gyroscope at the next step completes
        // the set.
        Devices.addSensors(app, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY);
        assertFalse(InsightARManager.isArAvailable(app));
        Devices.addSensors(app, Sensor.TYPE_GYROSCOPE);
        assertTrue(InsightARManager.isArAvailable(app));
    }
}
