/*
 * Drives the app's version check and web-app package handling through files placed in the test
 * data folder before or after the app starts. Version tests write a JSON version document and then
 * either start the app or call CheckVersionUtil directly; they then answer the shown AlertDialog
 * or read the returned flag. The popup count and last-popup time persist in the app's
 * SharedPreferences between calls. Package tests build zip files with the local zip helper and
 * hand them to AppManager or DecompressUtils, whose callbacks fill an AtomicReference that the
 * test polls with waitFor.
 */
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

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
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

    /**
     * The app's own version, 3.3.81, is above vmin 3.0.0 and below the offered 3.4.0, so this
     * document brings the optional offer; other tests derive their cases from it by string
     * replacement, so editing these values changes what they test.
     */
    private static final String NEWER = "{\"osmin\":\"5.0\",\"v\":\"3.4.0\",\"m\":\"Nouvelle version\",\"vmin\":\"3.0.0\","
            + "\"mmin\":\"Version obsolète\",\"updateurl\":\"market://details?id=fr.velbelor.sport\"}";

    /**
     * Polls until the newest dialog is an AlertDialog whose message equals the given text, so an
     * older dialog with another message never ends the wait; String.valueOf turns a null message
     * into the text "null" instead of throwing.
     */
    private AlertDialog awaitDialog(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startOnlineOffersTheNewerVersion() throws Exception {
        Files.write(dataDir.resolve("version.json"), NEWER.getBytes(StandardCharsets.UTF_8));
        startApp();
        // The positive button of the optional dialog must start an activity whose data is the
        // updateurl from the document.
        awaitDialog("Nouvelle version").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=fr.velbelor.sport", shadowOf(activity).getNextStartedActivity().getDataString());

        // A later check that reads a broken document fails; it does not give the earlier one.
        Files.write(dataDir.resolve("version.json"), NEWER.substring(0, 20).getBytes(StandardCharsets.UTF_8));
        // The first 20 characters end inside the "v" value, so the document cannot parse; the
        // callback stores whichever of result or error arrives, so the wait ends on either and the
        // assertion tells them apart.
        AtomicReference<Object> result = new AtomicReference<>();
        new CheckVersionUtil(activity).fetchVersionData(new CheckVersionUtil.IGetVersion() {
            public void onNext(CheckVersion checkVersion) { result.set(checkVersion); }
            public void onError(Throwable error) { result.set(error); }
        });
        waitFor(() -> result.get() != null);
        // If something other than a JSONException arrived, its text becomes the assertion message.
        assertTrue(String.valueOf(result.get()), result.get() instanceof JSONException);
    }

    @Test
    public void startBelowVminShowsTheMandatoryAlertThatClosesTheApp() throws Exception {
        // Raising vmin to 4.0.0 and offering the app's own 3.3.81 leaves the app below the
        // minimum, which brings the "Version obsolète" alert; its negative button must leave the
        // activity finishing.
        Files.write(dataDir.resolve("version.json"), NEWER.replace("3.0.0", "4.0.0").replace("3.4.0", "3.3.81").getBytes(StandardCharsets.UTF_8));
        startApp();
        awaitDialog("Version obsolète").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // Without an optional message the update stays mandatory.
        CheckVersion noMessage = new Gson().fromJson(NEWER.replace("3.0.0", "4.0.0").replace("Nouvelle version", ""), CheckVersion.class);
        // Here only vmin is raised and m is emptied, and getUrlForUpdate must still give true.
        assertTrue(new CheckVersionUtil(activity).getUrlForUpdate(noMessage, null));
    }

    @Test
    public void optionalPopupAtMostThreeTimesAVersionADayApart() {
        startApp();
        CheckVersion newer = new Gson().fromJson(NEWER, CheckVersion.class);
        CheckVersionUtil util = new CheckVersionUtil(activity);
        SharedPreferences preferences = app.getSharedPreferences(AppManager.KEY_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The first call gives true; an immediate second call gives false, because the stored
        // last-popup time is still within CHECK_VERSION_INTERVAL.
        assertTrue(util.getUrlForUpdate(newer, null));
        assertFalse(util.getUrlForUpdate(newer, null));
        // Each pass backdates the last popup by the interval plus one millisecond, so only the
        // count decides: passes 2 and 3 give true, pass 4 gives false, three popups in all.
        for (int shown = 2; shown <= 4; shown++) {
            preferences.edit().putLong(Constants.CHECK_VERSION_DATE_LAST_POPUP, System.currentTimeMillis() - Constants.CHECK_VERSION_INTERVAL - 1).commit();
            assertEquals(shown <= 3, util.getUrlForUpdate(newer, null));
        }
        // The stored counter stays at 3, so the refused fourth call did not raise it.
        assertEquals(3, preferences.getInt(Constants.CHECK_VERSION_NB_POPUP, 0));
    }

    /**
     * Writes a zip with one entry per name; a name ending in "/" becomes an empty folder entry,
     * and any other gets 300,000 bytes, identical for every entry because Random is seeded with 1
     * each time.
     */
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
        // Shared storage already holds a file of that name: the download leaves it alone.
        Files.createDirectories(Paths.get(Constants.ROOT_LOCATION));
        // A one-byte file marks the shared copy, so a size still equal to 1 after the download
        // shows the download did not overwrite it.
        Path shared = Files.write(Paths.get(Constants.ROOT_LOCATION, "webapp.zip"), new byte[]{1});
        // The zip holds no entry for the folder.
        zip(dataDir.resolve("files/webapp.zip"), "velbelor/index.html");
        startApp();
        ProgressBar progressBar = activity.findViewById(R.id.id_progress);
        // The bar is made visible first so that finding it GONE afterwards proves the download hid
        // it.
        progressBar.setVisibility(View.VISIBLE);
        AtomicReference<Object> result = new AtomicReference<>();
        DecompressUtils.IDecompress decompress = new DecompressUtils.IDecompress() {
            public void decompressDone(boolean decompressOk) { result.set(decompressOk); }
            public void onError(Throwable error) { result.set(error); }
        };
        // The package is requested by name under the app URL's files/ path; the callback records
        // either the unzip flag or the error.
        AppManager.getInstance().downloadAndUnzipContent(activity, res.getString(R.string.appUrl) + "files/", decompress, "webapp.zip", null, progressBar, false);
        waitFor(() -> result.get() != null);
        assertEquals(Boolean.TRUE, result.get());
        assertEquals(View.GONE, progressBar.getVisibility());
        // The entry is extracted under ROOT_LOCATION plus ROOT_NAME with all its 300,000 bytes,
        // although the zip has no velbelor/ folder entry, so the folder has to be created on the
        // way.
        File index = new File(Constants.ROOT_LOCATION + Constants.ROOT_NAME + "velbelor/index.html");
        assertEquals(300_000, index.length());
        assertEquals(1, Files.size(shared));
        // The downloaded zip must not remain in the cache directory once unzipped.
        assertFalse(new File(activity.getCacheDir(), "webapp.zip").exists());
        // Deleting the file and then its folder, followed by the marker, leaves shared storage as
        // it was for the next step and other tests.
        assertTrue(index.delete() && index.getParentFile().delete());
        Files.delete(shared);

        // A package missing on the server ends with the download error, and the bar is hidden.
        progressBar.setVisibility(View.VISIBLE);
        // Without clearing, the wait below would end at once on the first part's result.
        result.set(null);
        AppManager.getInstance().downloadAndUnzipContent(activity, res.getString(R.string.appUrl) + "files/", decompress, "missing.zip", null, progressBar, false);
        waitFor(() -> result.get() != null);
        // A missing package must reach onError as a FileNotFoundException, not decompressDone.
        assertTrue(String.valueOf(result.get()), result.get() instanceof FileNotFoundException);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void packageEntryOutsideTheTargetIsRefused() throws Exception {
        startApp();
        Path zip = dataDir.resolve("evil.zip");
        // The single entry's name climbs one level out of whatever folder it is extracted into.
        zip(zip, "../evil.txt");
        AtomicReference<Throwable> error = new AtomicReference<>();
        new DecompressUtils(zip.toFile()).unzip(new DecompressUtils.IDecompress() {
            public void decompressDone(boolean decompressOk) { }
            public void onError(Throwable e) { error.set(e); }
        });
        waitFor(() -> error.get() != null);
        // Unzip must report the refusal through onError with this message prefix.
        assertTrue(error.get().getMessage().startsWith("Zip entry outside target directory"));
        // The file must not exist directly under ROOT_LOCATION either, so nothing was written
        // before the refusal.
        assertFalse(new File(Constants.ROOT_LOCATION + "evil.txt").exists());
    }
}
