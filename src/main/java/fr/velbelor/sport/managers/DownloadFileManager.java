/*
 * Downloads a URL into a local file on an RxJava IO thread. getFileFromServer streams the body in
 * 1 KB chunks and calls IPostDownload.onProgressValue with a percentage from that IO thread. The
 * finished file then reaches downloadDone, or any exception reaches onError, both on the Android
 * main thread.
 */
package fr.velbelor.sport.managers;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileManager {

    public void runDownloadZipFile(String downloadUrl, String outputPath, IPostDownload postDownload) {

        Observable.create((ObservableEmitter<File> emitter) -> {
            File file = getFileFromServer(downloadUrl, outputPath, postDownload);
            emitter.onNext(file);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(file -> {
            postDownload.downloadDone(file);
        }, throwable -> {
            postDownload.onError(throwable);
        });

    }


    private File getFileFromServer(String downloadUrl, String outputPath, IPostDownload postDownload) throws Exception {
        File file = new File(outputPath);

        try {
            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // The percentage below divides by this server-reported Content-Length.
            int lengthOfFile = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            FileOutputStream output = new FileOutputStream(file);

            int count;
            byte data[] = new byte[1024];
            long total = 0;
            int progress;

            // progress is the share of the file read so far, in percent
            while ((count = input.read(data)) != -1) {
                total += count;
                // The long total is multiplied by 100 before dividing, which keeps whole percents
                // without int overflow: 256000 of 1024000 bytes gives 25.
                progress = (int) (total * 100 / lengthOfFile);
                postDownload.onProgressValue(progress);
                output.write(data, 0, count);

            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            // the error ends the download through onError, instead of handing on a partial file
            throw e;
        }

        return file;
    }


    /**
     * onProgressValue runs on the download thread, while downloadDone and onError run on the main
     * thread, as runDownloadZipFile arranges.
     */
    public interface IPostDownload {
        public void downloadDone(File file);

        public void onError(Throwable throwable);

        public void onProgressValue(int value);
    }

}
