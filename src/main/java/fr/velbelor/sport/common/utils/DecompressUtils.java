package fr.velbelor.sport.common.utils;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressUtils {

    private File _zipFile;

    private InputStream _zipFileStream;

    /**
     * @param zipFile zip file to extract
     */
    public DecompressUtils(File zipFile) {

        _zipFile = zipFile;

        if (_zipFileStream == null) {

            try {
                // The stream is opened once here and closed by unzip, so each instance can extract
                // only once.
                _zipFileStream = new FileInputStream(_zipFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }

        _dirChecker(Constants.ROOT_LOCATION + Constants.ROOT_NAME);

    }

    /**
     * @param decompressCallback,  callback to pass boolean result at the end of the unzip
     *                           <p>
     *                           <p>
     *                           method unzip extract the content of the zip into /sdcard/velbelor/
     */
    public void unzip(final IDecompress decompressCallback) {

        Observable.create(emitter -> {
            try {
                ZipInputStream zin;
                zin = new ZipInputStream(_zipFileStream);
                ZipEntry ze;
                int size;
                byte[] buffer = new byte[1024];

                while ((ze = zin.getNextEntry()) != null) {


                    if (ze.isDirectory()) {

                        _dirChecker(resolveEntry(ze.getName()).getPath());

                    } else {

                        // The parent folder is made here too, as a zip need not hold an entry
                        // for each folder.
                        File file = resolveEntry(ze.getName());
                        _dirChecker(file.getParent());
                        FileOutputStream fout = new FileOutputStream(file);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        while ((size = zin.read(buffer)) != -1) {
                            baos.write(buffer, 0, size);
                            fout.write(baos.toByteArray());
                            baos.reset();
                        }

                        fout.close();
                        zin.closeEntry();
                    }

                }

                zin.close();

                // The zip is deleted only after every entry is written. When an error occurs it
                // stays on disk.
                removeZip(_zipFile.getAbsolutePath());

                // Success is always reported as true. Failures arrive through onError instead.
                emitter.onNext(true);
            } catch (Exception e) {
                // error while extracting zip
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe((value) -> decompressCallback.decompressDone((Boolean) value),
                        error -> decompressCallback.onError(error));

    }

    /**
     * @param entryName name of the zip entry
     * @return file of the entry inside the extraction folder
     */
    private static File resolveEntry(String entryName) throws IOException {
        File baseDir = new File(Constants.ROOT_LOCATION, Constants.ROOT_NAME);
        // The base is canonical as well, so both sides resolve symlinks the same way before they
        // are compared.
        String basePath = baseDir.getCanonicalPath();
        File target = new File(baseDir, entryName);
        String targetPath = target.getCanonicalPath();
        // The extra separator stops a sibling folder from matching by prefix: /sdcard/velbelor2/x
        // starts with /sdcard/velbelor but not with /sdcard/velbelor/. Entries such as "../x" resolve
        // outside and throw, which ends unzip through onError.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    /**
     *
     * @param path String path of the dir to check
     */
    private void _dirChecker(String path) {
        File f = new File(path);

        if (path.length() >= 0 && !f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * @param zipPath String zip path on phone to remove after extraction
     */
    private void removeZip(String zipPath) {
        try {
            File f = new File(zipPath);

            if (zipPath.length() >= 0 && !f.isDirectory()) {
                f.delete();
                Log.e(Constants.KEY_LOG_ID, "file zip removed");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * method interface to get callback at the end of the unzip
     */
    public interface IDecompress {

        void decompressDone(boolean decompressOk);

        void onError(Throwable error);

    }
}
