package fr.velbelor.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fr.velbelor.sport.common.utils.CheckVersionUtil;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.common.utils.DecompressUtils;
import fr.velbelor.sport.managers.AppManager;
import fr.velbelor.sport.models.CheckVersion;

/** The update check and the web-app package, against the stand-in server. */
public class UpdateAndPackageTest extends AppTestBase {

    private static final String NEWER = "{\"osmin\":\"5.0\",\"v\":\"3.4.0\",\"m\":\"Nouvelle version\",\"vmin\":\"3.0.0\","
            + "\"mmin\":\"Version obsolète\",\"updateurl\":\"market://details?id=fr.velbelor.sport\"}";

    private AlertDialog awaitDialog(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startOnlineOffersTheNewerVersion() throws Exception {
        Files.write(dataDir.resolve("version.json"), NEWER.getBytes(StandardCharsets.UTF_8));
        startApp();
        awaitDialog("Nouvelle version").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=fr.velbelor.sport", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void startBelowVminShowsTheMandatoryAlertThatClosesTheApp() throws Exception {
        Files.write(dataDir.resolve("version.json"), NEWER.replace("3.0.0", "4.0.0").replace("3.4.0", "3.3.81").getBytes(StandardCharsets.UTF_8));
        startApp();
        awaitDialog("Version obsolète").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalPopupAtMostThreeTimesAVersionADayApart() {
        startApp();
        CheckVersion newer = new Gson().fromJson(NEWER, CheckVersion.class);
        CheckVersionUtil util = new CheckVersionUtil(activity);
        SharedPreferences preferences = app.getSharedPreferences(AppManager.KEY_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        assertTrue(util.getUrlForUpdate(newer, null));
        assertFalse(util.getUrlForUpdate(newer, null));
        for (int shown = 2; shown <= 4; shown++) {
            preferences.edit().putLong(Constants.CHECK_VERSION_DATE_LAST_POPUP, System.currentTimeMillis() - Constants.CHECK_VERSION_INTERVAL - 1).commit();
            assertEquals(shown <= 3, util.getUrlForUpdate(newer, null));
        }
        assertEquals(3, preferences.getInt(Constants.CHECK_VERSION_NB_POPUP, 0));
    }

    private static void zip(Path zip, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    byte[] content = new byte[300_000];
                    new Random(1).nextBytes(content);
                    out.write(content);
                }
                out.closeEntry();
            }
        }
    }

    @Test
    public void webAppPackageDownloadedWithProgressAndUnzipped() throws Exception {
        Files.createDirectories(Paths.get(Constants.ROOT_LOCATION));
        zip(dataDir.resolve("files/webapp.zip"), "velbelor/", "velbelor/index.html");
        startApp();
        ProgressBar progressBar = activity.findViewById(R.id.id_progress);
        progressBar.setVisibility(View.VISIBLE);
        AtomicReference<Object> result = new AtomicReference<>();
        AppManager.getInstance().downloadAndUnzipContent(activity, res.getString(R.string.appUrl) + "files/", new DecompressUtils.IDecompress() {
            public void decompressDone(boolean decompressOk) { result.set(decompressOk); }
            public void onError(Throwable error) { result.set(error); }
        }, "webapp.zip", null, progressBar, false);
        waitFor(() -> result.get() != null);
        assertEquals(Boolean.TRUE, result.get());
        assertEquals(View.GONE, progressBar.getVisibility());
        File index = new File(Constants.ROOT_LOCATION + Constants.ROOT_NAME + "velbelor/index.html");
        assertEquals(300_000, index.length());
        assertFalse(new File(Constants.ROOT_LOCATION + "webapp.zip").exists());
        assertTrue(index.delete() && index.getParentFile().delete());
    }

    @Test
    public void packageEntryOutsideTheTargetIsRefused() throws Exception {
        startApp();
        Path zip = dataDir.resolve("evil.zip");
        zip(zip, "../evil.txt");
        AtomicReference<Throwable> error = new AtomicReference<>();
        new DecompressUtils(zip.toFile()).unzip(new DecompressUtils.IDecompress() {
            public void decompressDone(boolean decompressOk) { }
            public void onError(Throwable e) { error.set(e); }
        });
        waitFor(() -> error.get() != null);
        assertTrue(error.get().getMessage().startsWith("Zip entry outside target directory"));
        assertFalse(new File(Constants.ROOT_LOCATION + "evil.txt").exists());
    }
}
