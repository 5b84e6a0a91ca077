package fr.velbelor.sport;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start: the app in its host, Robolectric, against the stand-in server, driven to
 * resumed; it prints what the screen then holds. Run: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Files.copy(Paths.get("stubs/data/version.json"), dataDir.resolve("version.json"));
        startApp();
        settle(3000);
        Fragment overlay = activity.getSupportFragmentManager().findFragmentById(R.id.id_content);
        System.out.println("activity:   " + activity.getClass().getName() + " (" + controller.get().getLifecycle().getCurrentState() + ")");
        System.out.println("overlay:    " + (overlay == null ? "none" : overlay.getClass().getSimpleName()));
        System.out.println("web app:    " + shadowWebView().getLastLoadedUrl());
        System.out.println("user agent: " + webView().getSettings().getUserAgentString());
        System.out.println("bridge:     Android -> " + shadowWebView().getJavascriptInterface("Android").getClass().getName());
    }
}
