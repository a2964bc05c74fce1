package com.meldetec.ecg.data.db.sync;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for posting JSON to the sync server and reading its JSON reply. The readers return null,
 * -1, 0 or false instead of throwing when a field is missing.
 */
public class HTTPTools {
    /**
     * Sets a String in an entity, setting the appropriate Content-Encoding header if the String
     * is large enough to make compression worthwhile
     * @param context The context used to look up the compression threshold
     * @param strContents The content to be sent
     * @param postReq The request that receives the entity
     */
    public static void setCompressedEntity(Context context, String strContents, HttpPost postReq) {
        // On an encoding or compression error the stack trace is printed and postReq is left
        // without an entity.
        try {
            byte[] contents = strContents.getBytes("UTF-8");
            // getCompressedEntity gzips the data once its byte length reaches the minimum gzip size
            if (contents.length >= AndroidHttpClient.getMinGzipSize(context.getContentResolver())) {
                // The header must follow the same threshold as getCompressedEntity, otherwise the
                // server would read gzip bytes as plain text or plain text as gzip.
                postReq.setHeader("Content-Encoding", "gzip");
            }

            postReq.setEntity(AndroidHttpClient.getCompressedEntity(contents, context.getContentResolver()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads some data as a JSON-encoded string to a server at a URL
     * @param context The application context of the current app
     * @param strUrl The URL to which the data should be uploaded
     * @param strData The data, pre-encoded in JSON format
     * @return The response from the server (as an HttpResponse)
     */
    public static HttpResponse uploadCompressedJsonData(Context context, String strUrl, String strData)  {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(strUrl);
        HTTPTools.setCompressedEntity(context, strData, httppost);

        // Returns null on any protocol or I/O failure; getJsonFromResponse accepts that null and
        // passes it on.
        try {
            return httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes the response from a JSON response into a JSON object
     * @param response The HttpResponse to be decoded
     * @return A JSONObject representing the decoded response
     */
    public static JSONObject getJsonFromResponse(HttpResponse response) {
        if (response == null) {
            return null;
        }

        // Stays null if the body cannot be read or is not a JSON object; in the second case the
        // body text is logged.
        String responseString = null;
        JSONObject responseJson = null;
        try {
            responseString = EntityUtils.toString(response.getEntity());
            responseJson = new JSONObject(responseString);
        } catch (IOException e) {
            Log.e("Meldetec", "IOException while decoding HttpResponse", e);
        } catch (JSONException je) {
            Log.e("Meldetec", "JSONException while decoding HttpResponse: " + responseString, je);
        }

        return responseJson;
    }

    /**
     * Analyzes a JSON response from a server to determine if the request was successful by parsing
     * it for the "success" entry in the JSON string
     * @param responseJson The JSON response from the server
     * @return True if the response indicates a successful upload, false otherwise
     */
    public static boolean isASuccessfulResponse(JSONObject responseJson) {
        // responseJson must not be null. A missing or unreadable "success" entry yields false.
        boolean success = false;
        try {
            success = responseJson.getBoolean("success");
        } catch (JSONException e) {
            Log.e("Meldetec", "JSONException while accessing 'success' in HttpResponse: " + responseJson.toString(), e);
        }

        return success;
    }

    /**
     * Decodes the generation number from a server's response to a database upload
     * @param responseJson The JSON response from the server
     * @return The generation number to which the upload was assigned
     */
    public static long getGenerationNumber(JSONObject responseJson) {
        // -1 is returned when "generation" is missing or not a number.
        long generationNumber = -1;
        try {
            generationNumber = responseJson.getLong("generation");
        } catch (JSONException e) {
            Log.e("Meldetec", "JSONException while accessing 'generation' in HttpResponse: " + responseJson.toString(), e);
        }

        return generationNumber;
    }

    /**
     * Decodes the UUIDs of all entities that were successfully synchronized
     * @param responseJson The JSON response received from the server
     * @return The UUIDs of the synchronized rows
     */
    public static String[] getSynchronizedUuids(JSONObject responseJson) {
        // Returns null, not an empty array, when "uuids" is missing or an element cannot be read;
        // an empty JSON array gives a zero-length array.
        String[] uuids = null;
        try {
            JSONArray jsonArray = responseJson.getJSONArray("uuids");

            uuids = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                uuids[i] = jsonArray.getString(i);
            }
        } catch (JSONException e) {
            Log.e("Meldetec", "JSONException while accessing 'generation' in HttpResponse: " + responseJson.toString(), e);
            uuids = null;
        }

        return uuids;
    }

    /**
     * Decodes the number of rows that were synchronized
     * @param responseJson The JSON response received from the server
     * @return The number of rows synchronized, or 0 if none could be decoded from the response
     */
    public static int getNumSynchronizedRows(JSONObject responseJson) {
        // Only the length of "rows" is used, not its contents; a missing entry counts as 0.
        int numSyncRows = 0;
        try {
            JSONArray rows = responseJson.getJSONArray("rows");
            numSyncRows = rows.length();
        } catch (JSONException e) {
            Log.e("Meldetec", "JSONException while accessing 'generation' in HttpResponse: " + responseJson.toString(), e);
        }

        return numSyncRows;
    }

}
