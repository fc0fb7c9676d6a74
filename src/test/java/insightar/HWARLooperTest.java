/*
 * Checks that HWARLooper posts onHWARUpdate to the main looper every 30 ms. 300 ms gives 10 ticks
 * even after startRepeating is called twice, and once stopRepeating is called no further ticks
 * arrive.
 */
package insightar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.hwar.HWARLooper;

import insightar.stub.EngineStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's ticks. */
@RunWith(RobolectricTestRunner.class)
public class HWARLooperTest {

    @Test
    public void ticksEvery30msOnceHoweverOftenStartedUntilStopped() {
        Devices.app();
        HWARLooper looper = new HWARLooper();
        looper.startRepeating();
        looper.startRepeating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(10, EngineStub.calls("onHWARUpdate").size());

        looper.stopRepeating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30)); // the tick already queued
        // Clearing only after the queued tick has run means the next 300 ms can show only ticks
        // scheduled after the stop.
        EngineStub.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, EngineStub.calls().size());
    }
}
