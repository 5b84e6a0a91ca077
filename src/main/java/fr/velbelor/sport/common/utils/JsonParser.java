/*
 * Fetches a URL with an HTTP GET, joins the response lines into one string and parses it as a
 * single top-level JSON object, which it returns. readLine drops line breaks, so the lines are
 * concatenated directly. IO and JSON errors are logged together with the URL and then rethrown
 * unchanged.
 */
package fr.velbelor.sport.common.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Get JSON Response from Remote Server serialized as JSONObject - most simple way  AFAIK
 */
public class JsonParser {

    // constructor
    public JsonParser() {
    }

    /**
     * Static, so every JsonParser instance shares it; each call overwrites it with the newly
     * parsed object before returning it.
     */
    static JSONObject jObj;


    public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        InputStream is = null;
        String json = "";


        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;

            while ((line = reader.readLine()) != null) {
                json += line;
            }
            List<JSONObject> objectList = new ArrayList<>();

            // nextValue reads only the first JSON value in the text, and the cast expects the body
            // to begin with an object such as {"a":1}.
            JSONObject aJson = (JSONObject) new JSONTokener(json).nextValue();
            if (aJson == null) {
                Log.w(getClass().getName(), "invalid json, null");
            } else {
                objectList.add(aJson);
            }
            objectList.toArray(new JSONObject[objectList.size()]);
            jObj = objectList.get(0);

        } catch (IOException | JSONException e) {

            Log.e(getClass().getName(), "cannot parse remote json (url=" + url + "): e=" + e.getLocalizedMessage());
            // Rethrowing after logging keeps the original IOException or JSONException type for
            // the caller.
            throw e;

        }
        return jObj;

    }


}
