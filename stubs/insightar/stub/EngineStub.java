/*
 * Stand-in for libAREngine, InsightAR's native engine, which is the maker's and is not rebuilt here.
 * Robolectric shadows take the native calls of InsightARManager, AuthenticTool and HWARLooper and
 * record each with its arguments, for the tests and the example to read. It does no AR work.
 */
package insightar.stub;

import com.netease.ai.authentictool.AuthenticTool;
import com.netease.hwar.HWARLooper;
import com.netease.insightar.ar.InsightARManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed native method here only appends a Call to one static CopyOnWriteArrayList that
 * every shadow and thread shares. Tests read copies of it through calls() or calls(name). Only
 * clear() empties the list, so tests call it between runs to keep earlier calls out of their
 * checks.
 */
public class EngineStub {

    /** One native call that reached the engine. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) text.append(", ");
                Object arg = args[i];
                if (arg instanceof byte[]) text.append("byte[").append(((byte[]) arg).length).append(']');
                else if (arg instanceof double[]) text.append(Arrays.toString((double[]) arg));
                else text.append(arg);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new CopyOnWriteArrayList<>();

    static void record(String name, Object... args) {
        // the Java layer reuses its buffers, so keep a copy of what the engine was handed
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof byte[]) args[i] = ((byte[]) args[i]).clone();
            if (args[i] instanceof double[]) args[i] = ((double[]) args[i]).clone();
        }
        calls.add(new Call(name, args));
    }

    public static List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) named.add(call);
        }
        return named;
    }

    public static void clear() {
        calls.clear();
    }

    @Implements(InsightARManager.class)
    public static class ShadowInsightARManager {
        @Implementation
        protected void onCameraOpenedNative(float camHorFov, int width, int height, int format, int screenRotation) {
            record("onCameraOpenedNative", camHorFov, width, height, format, screenRotation);
        }

        @Implementation
        protected void onCameraChangedNative(float camHorFov, int width, int height, int format, int screenRotation) {
            record("onCameraChangedNative", camHorFov, width, height, format, screenRotation);
        }

        @Implementation
        protected void onCameraErrorNative(int type) {
            record("onCameraErrorNative", type);
        }

        @Implementation
        protected void onCameraDisconnectedNative() {
            record("onCameraDisconnectedNative");
        }

        @Implementation
        protected void onFrameDataNative(byte[] yuv, double timestamp) {
            record("onFrameDataNative", yuv, timestamp);
        }

        @Implementation
        protected void onSensorStartedNative() {
            record("onSensorStartedNative");
        }

        @Implementation
        protected void onSensorErrorNative(int type) {
            record("onSensorErrorNative", type);
        }

        @Implementation
        protected void onIMUDataNative(int type, double[] values, double timestamp) {
            record("onIMUDataNative", type, values, timestamp);
        }
    }

    @Implements(AuthenticTool.class)
    public static class ShadowAuthenticTool {
        @Implementation
        protected void onAuthenSuccess() {
            record("onAuthenSuccess");
        }

        @Implementation
        protected void onAuthenFailed(int errCode) {
            record("onAuthenFailed", errCode);
        }
    }

    @Implements(HWARLooper.class)
    public static class ShadowHWARLooper {
        @Implementation
        protected void onHWARUpdate() {
            record("onHWARUpdate");
        }
    }
}
