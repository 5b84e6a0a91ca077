package fr.velbelor.sport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import fr.velbelor.sport.bridge.WAJsBridge;
import fr.velbelor.sport.stubs.AndroidKeyStoreStub;
import fr.velbelor.sport.stubs.StubServer;
import fr.velbelor.sport.views.activities.MainActivity;

/**
 * Starts the app as its host would, against the stand-in server, and plays the page: it calls the
 * bridge registered as "Android" and answers the scripts the WebView is given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected Resources res;
    protected StubServer server;
    protected Path dataDir;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private ValueCallback<String> lastAnswered;
    private int callbackCount;
    /** Errors that reached RxJava's plugin hook from any thread: each one fails the test. */
    private final List<Throwable> rxErrors = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        resetSingletons();
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        AndroidKeyStoreStub.register();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean loopback = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
                // Everything but loopback goes to a closed port: tests stay off the network.
                return Collections.singletonList(loopback ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        app = RuntimeEnvironment.getApplication();
        res = app.getResources();
        dataDir = Files.createTempDirectory("stub-server");
        Files.createDirectories(dataDir.resolve("files"));
        server = new StubServer(Uri.parse(res.getString(R.string.appUrl)).getPort(), res.getString(R.string.geoipApiKey),
                res.getString(R.string.stsApiKey), System.getProperty("stub.country", "fr"), dataDir.resolve("version.json"), dataDir.resolve("files"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        assertTrue(rxErrors.toString(), rxErrors.isEmpty());
    }

    /** The singletons keep the first activity they were given; each test starts with none. */
    private static void resetSingletons() throws ReflectiveOperationException {
        String[][] fields = {
                {"fr.velbelor.sport.managers.AppManager", "mAppManager"},
                {"fr.velbelor.sport.services.WAPermissionsService", "mWaPermissionsService"},
                {"fr.velbelor.sport.services.WAKeyBoardService", "mWaKeyboardService"},
                {"fr.velbelor.sport.services.WAuthenticationService", "mWAuthenticationService"},
                {"fr.velbelor.sport.views.fragments.SplashFragment", "mFragment"},
                {"fr.velbelor.sport.common.secure.SecureStorage", "mSecureStorage"},
        };
        for (String[] field : fields) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, so that the background checks of the start come back. */
    protected void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The main looper's clock moves with the time waited, so that animations end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected WebView webView() {
        return activity.findViewById(R.id.id_webView);
    }

    protected ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    /** The page calls a plugin action; returns the callback id it used. */
    protected String call(String action, String args) {
        String callbackId = "cb" + (++callbackCount);
        ((WAJsBridge) shadowWebView().getJavascriptInterface("Android")).exec(action, callbackId, args);
        idle();
        return callbackId;
    }

    /** Waits for the next script given to the WebView that contains the text, then lets the page answer it. */
    protected String awaitScript(String text) {
        waitFor(() -> shadowWebView().getLastEvaluatedJavascriptCallback() != lastAnswered
                && shadowWebView().getLastEvaluatedJavascript() != null
                && shadowWebView().getLastEvaluatedJavascript().contains(text));
        lastAnswered = shadowWebView().getLastEvaluatedJavascriptCallback();
        String script = shadowWebView().getLastEvaluatedJavascript();
        lastAnswered.onReceiveValue("null");
        idle();
        return script;
    }

    /** The page calls the action and receives its answer: the plugin's success script. */
    protected String callAndAnswer(String action, String args) {
        return awaitScript("Wanapp.Plugins.call('" + call(action, args) + "','success'");
    }
}
