/*
 * Decides whether the device may use the service by asking a remote geolocation endpoint, and
 * keeps the device IP that endpoint reports. A shared instance comes from getInstance, and
 * isGeoIPGranted is the public entry point. It reads the mobile network operator code, sends it as
 * mcc and mnc query parameters with an API key header, and maps the HTTP response to a
 * GeoLocCheckStatus. The IP is kept in a static field, so every caller sees the value from the
 * latest successful check.
 */
package fr.velbelor.sport.managers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import fr.velbelor.sport.common.utils.GeoLocCheckStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class GeoIPManager {

    private String[] countries = {"fr", "mc", "gp", "gf", "re", "mq", "yt", "nc", "pf", "bl", "mf", "pm", "tf", "wf"};
    /**
     * Created lazily on the first getInstance call, then returned to every later caller.
     */
    private static GeoIPManager mGeoIPManager;

    /**
     * Static and shared; it stays null until a check gets a 200 response, unless setIpDevice is
     * called first.
     */
    private static String ipDevice;

    private GeoIPManager() {}

    public static String getIpDevice() {
        return ipDevice;
    }

    public static void setIpDevice(String ipDevice) {
        GeoIPManager.ipDevice = ipDevice;
    }

    public static GeoIPManager getInstance() {
        if (mGeoIPManager == null) {
            mGeoIPManager = new GeoIPManager();
        }

        return mGeoIPManager;
    }

    private String getCountryBasedOnSimCardOrNetwork(Context pContext) {
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);

            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                String simCountry = telephonyManager.getNetworkCountryIso();
                if (simCountry != null && simCountry.length() == 2) { // network country code is available
                    return simCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Does blocking network I/O on the calling thread. It returns GRANTED for a 200 response with
     * granted true, and for a 500. Any other status gives ERROR_CHECKING.
     */
    private GeoLocCheckStatus getCountryBasedOnIP(Context pContext, Boolean pSkipCache) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
            // An empty operator string leaves mcc and mnc empty, so the query becomes "mcc=&mnc=".
            String networkOperator = telephonyManager.getNetworkOperator();

            String mcc = "";
            String mnc = "";
            if (!TextUtils.isEmpty(networkOperator)) {
                // The first three characters are the MCC and the rest is the MNC, so "20801"
                // splits into "208" and "01". A non-empty string shorter than three characters
                // throws here and ends in the GRANTED catch below.
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }

            String url = AppManager.getInstance().getIpGeolocUrl() + "mcc=" + mcc + "&mnc=" + mnc;
            URL object = new URL(url);

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            // Times out after 10 s with no data read, or after 15 s without a connection. A
            // timeout throws and also lands in the catch, which returns GRANTED.
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("X-API-KEY", AppManager.getInstance().getApiKey(AppManager.ApiKeyType.geoip));

            con.setRequestMethod("GET");

            con.connect();

            int responseCode = con.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                // The whole body is joined into one string without line breaks before it is parsed
                // as a single JSON object.
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();

                JSONObject json = new JSONObject(sb.toString());
                // Both "ip" and "granted" must be present. A missing key throws JSONException,
                // which ends in GRANTED.
                ipDevice = json.getString("ip");

                return json.getBoolean("granted") ? GeoLocCheckStatus.GRANTED : GeoLocCheckStatus.NOT_GRANTED;
            }
            else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                /**
                 * If 500 is returned by the server, then returns status GRANTED
                 */
                return GeoLocCheckStatus.GRANTED;
            } else {
                // Statuses such as 403 or 404 are the only way this method returns ERROR_CHECKING.
                return GeoLocCheckStatus.ERROR_CHECKING;
            }


        } catch (Exception pException) {
            // Any failure gives GRANTED: no network, a malformed URL, bad JSON, or Android
            // refusing network work on the main thread.
            return GeoLocCheckStatus.GRANTED;
        }
    }

    public GeoLocCheckStatus isGeoIPGranted(Context pContext, Boolean pSkipCache) {
        return getCountryBasedOnIP(pContext, pSkipCache);
    }

}
