/*
 * Stand-in for the capture-session call that Robolectric's camera2 host lacks: its abortCaptures()
 * throws NullPointerException, as the session has no camera device behind it. Here it does nothing;
 * the rest is Robolectric's own ShadowCameraCaptureSessionImpl.
 */
package insightar.stub;

import android.hardware.camera2.impl.CameraCaptureSessionImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Empty in this stub, unlike Android, where abortCaptures discards pending and in-progress
     * captures.
     */
    @Implementation
    protected void abortCaptures() {
    }
}
