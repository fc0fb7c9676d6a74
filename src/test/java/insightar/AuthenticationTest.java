/*
 * Checks that AuthenticTool.initConfig posts the app key and secret to the address in the
 * insightar.auth.url system property, reports the outcome to EngineStub and leaves the
 * authenticated flag unset. setUp points the property at a fresh LicenceServerStub. tearDown
 * clears the property and closes the server, so the property is removed even after a test that
 * overrides it. The initConfig helper blocks until the background work and its main-thread
 * callback have both run, so every assertion sees the finished result.
 */
package insightar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.netease.ai.authentictool.AuthenticTool;

import insightar.stub.EngineStub;
import insightar.stub.LicenceServerStub;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** AuthenticTool.initConfig against the licence-server stand-in, which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private LicenceServerStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Devices.app();
        server = new LicenceServerStub();
        // The tests rely on initConfig taking its address from this property, which is how its
        // requests reach the local server.
        System.setProperty("insightar.auth.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("insightar.auth.url");
        server.close();
    }

    /** Runs initConfig and waits for its AsyncTask, then for its onPostExecute on the main looper. */
    private void initConfig(String appKey, String appSecret) throws InterruptedException {
        AuthenticTool.getInstance().initConfig(app, appKey, appSecret);
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown runs
        // only after the task that initConfig queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Robolectric does not run the main looper by itself, so onPostExecute and the engine
        // callback it makes happen only when the looper is idled here.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refusedKeyIsReportedAndNotCached() throws Exception {
        initConfig("app-key", "app-secret");

        List<String> requests = server.requests();
        assertEquals(1, requests.size());
        JSONObject param = new JSONObject(requests.get(0)).getJSONObject("reqparam");
        assertEquals("app-key", param.getString("appKey"));
        assertEquals("app-secret", param.getString("appSecret"));
        // The refused key produces exactly one engine call, the failure with code 100002.
        assertEquals("[onAuthenFailed(100002)]", EngineStub.calls().toString());
        // getBoolean defaults to true here, so the assertion passes only when the flag is stored
        // and false, and fails when it is missing.
        assertFalse(app.getSharedPreferences("netease_insight_authentication", Context.MODE_PRIVATE)
                .getBoolean("is_authenticated", true));
    }

    @Test
    public void unreachableServerIsReportedAsRequestFailure() throws Exception {
        int port;
        // Port 0 lets the system choose a free port. Closing the socket at the end of the try
        // leaves nothing listening there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("insightar.auth.url", "http://127.0.0.1:" + port + "/ar/user/sdkLogin.do");
        initConfig("app-key", "app-secret");

        // A connection failure gives code 100001, which differs from the 100002 of a refused key.
        assertEquals("[onAuthenFailed(100001)]", EngineStub.calls().toString());
    }

    @Test
    public void emptyKeySendsNothing() throws Exception {
        initConfig("", "app-secret");

        // An empty key stops initConfig before any request is sent, and no engine callback fires
        // either.
        assertTrue(server.requests().isEmpty());
        assertTrue(EngineStub.calls().isEmpty());
    }
}
