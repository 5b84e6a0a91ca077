/*
 * Sends one analytics event to the configured analytics URL as a JSON POST, in the background.
 * runSendDataToServer runs sendDataToServer on an RxJava IO thread and discards its boolean
 * result. sendDataToServer gathers the AppsFlyer and advertising identifiers, the event data, a
 * UTC timestamp, the device IP from GeoIPManager and device details, and turns any failure into
 * false. The class is a lazily created singleton with no state of its own.
 */
package fr.velbelor.sport.managers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class AppflyerManager {

    private static AppflyerManager mAppflyerManager;

    private AppflyerManager() {
    }

    public static AppflyerManager getInstance() {
        if (mAppflyerManager == null) {
            mAppflyerManager = new AppflyerManager();
        }
        return mAppflyerManager;
    }

    public void runSendDataToServer(Context context, Object eventName, Object eventValue) {
        // The subscriber is empty, so callers get no success or failure signal. The network and
        // advertising-ID calls run on Schedulers.io(), off the caller's thread.
        Observable.create((ObservableEmitter<Boolean> emitter) -> {
            boolean isSent = sendDataToServer(context, eventName, eventValue);
            emitter.onNext(isSent);
        }).subscribeOn(Schedulers.io()).subscribe();

    }

    private Boolean sendDataToServer(Context context, Object eventName, Object eventValue) {

        boolean isSendData = true;

        try {
            URL url = new URL(AppManager.getInstance().getAnalyticUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reading may take up to 10 seconds and connecting up to 15 seconds before the call
            // throws and the method returns false.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Device-Origin", "ANDROID");
            // The request is authenticated with the sts key taken from AppManager.
            conn.setRequestProperty("X-API-KEY", AppManager.getInstance().getApiKey(AppManager.ApiKeyType.sts));

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            JSONObject jsonObject = new JSONObject();

            String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A null ID is put as null, and Android's JSONObject.put removes the key for a null
            // value, so advertising_id is then absent from the payload. customer_user_id behaves
            // the same way.
            String advertisingId = adInfo != null ? adInfo.getId() : null;
            String bundleId = context.getPackageName();
            String eventTime = getCurrentUTC();
            String customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");

            // append data to json
            jsonObject.put("appsflyer_id", appsFlyerUID);
            jsonObject.put("advertising_id", advertisingId);
            jsonObject.put("bundle_id", bundleId);
            jsonObject.put("customer_user_id", customerUserId);
            // String.valueOf turns a null event name or value into the text null rather than
            // dropping the key.
            jsonObject.put("eventName", String.valueOf(eventName));
            jsonObject.put("eventValue", String.valueOf(eventValue));
            jsonObject.put("eventTime", eventTime);
            jsonObject.put("ip", GeoIPManager.getIpDevice());

            // Device informations
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("os", Build.VERSION.RELEASE);
            jsonObject.put("app_version_name", "3.3.81");
            jsonObject.put("af_events_api", "true");

            OutputStream os = conn.getOutputStream();
            os.write(jsonObject.toString().getBytes("UTF-8"));
            os.close();
            // make POST request to the given URL
            conn.connect();

            // Reading the response message completes the request; the status code and message are
            // only logged.
            String message = conn.getResponseMessage();
            // Log the response code and message
            Log.v("Response Code", "" + conn.getResponseCode());
            Log.v("Response", message);

        } catch (Exception e) {

            // Any failure, whether network, JSON or identifier lookup, yields false without
            // logging.
            isSendData = false;
        }

        return isSendData;
    }

    public String getCurrentUTC() {
        Date now = new Date();
        // A new formatter is built on each call, so no SimpleDateFormat state is shared between
        // callers. The output is year-month-day hours:minutes:seconds.milliseconds in UTC,
        // whatever the device time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(now);
    }

}
