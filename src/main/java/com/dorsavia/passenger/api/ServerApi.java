/*
 * Runs each server call on its own background thread: an optional form-encoded POST body, a JSON
 * answer, and the result posted back to the main thread. Failures of any kind become an error
 * string, so the listener always gets exactly one call, with either a JSON object or null and a
 * reason. form builds the request bodies, expanding locations and skipping nulls.
 */
package com.dorsavia.passenger.api;

import android.os.Handler;
import android.os.Looper;

import com.dorsavia.passenger.model.BookingLocation;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Calls the dispatch server off the main thread: form-encoded requests, JSON answers.
 */
public final class ServerApi {

    /** Gets the answer on the main thread: the JSON, or null and the error text. */
    public interface Listener {
        void onAnswer(JSONObject answer, String error);
    }

    private ServerApi() {
    }

    /** GETs the url, or POSTs the form to it when the form is not null. */
    public static void call(final String url, final String form, final Listener listener) {
        // A new thread for every call. There is no pool or queue, so calls run in parallel and may
        // answer in any order.
        new Thread() {
            @Override
            public void run() {
                JSONObject answer = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 10 seconds, which surfaces through the
                    // catch as an error.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (form != null) {
                        // Writing a body makes HttpURLConnection send a POST; without a form the
                        // request stays a GET.
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    // Any status below 400 counts as success and is read from the normal stream.
                    // 400 and above are read from the error stream.
                    boolean ok = connection.getResponseCode() < 400;
                    InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                    // The "\A" delimiter makes Scanner return the whole body as one token. An
                    // empty body or non-JSON text throws and becomes the error.
                    JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    if (ok) {
                        answer = json;
                    } else {
                        // The error text is the body's "error" field if present, otherwise e.g.
                        // "HTTP 500".
                        error = json.optString("error", "HTTP " + connection.getResponseCode());
                    }
                } catch (Exception e) {
                    // Exceptions, including a missing error stream, are turned into their toString
                    // text and never rethrown.
                    error = e.toString();
                }
                final JSONObject finalAnswer = answer;
                final String finalError = error;
                // Posting to the main Looper lets listeners touch views and activity state
                // directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAnswer(finalAnswer, finalError);
                    }
                });
            }
        }.start();
    }

    /**
     * Encodes name and value pairs; null values are left out, a BookingLocation gives
     * name_lat, name_lng and name_address.
     */
    public static String form(Object... pairs) {
        StringBuilder sb = new StringBuilder();
        // Arguments come in name, value pairs, so their count must be even and every name a
        // String.
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            // For example, form("pickup", loc, "luggage", 2) gives
            // pickup_lat=..&pickup_lng=..&pickup_address=..&luggage=2, and a null address is
            // skipped.
            if (pairs[i + 1] instanceof BookingLocation) {
                BookingLocation location = (BookingLocation) pairs[i + 1];
                add(sb, name + "_lat", location.getLatitude());
                add(sb, name + "_lng", location.getLongitude());
                add(sb, name + "_address", location.getAddress());
            } else {
                add(sb, name, pairs[i + 1]);
            }
        }
        return sb.toString();
    }

    private static void add(StringBuilder sb, String name, Object value) {
        if (value == null) {
            return;
        }
        try {
            // "&" goes only between fields, so the first field has none. Values are URL-encoded as
            // UTF-8, so a space becomes "+".
            sb.append(sb.length() > 0 ? "&" : "").append(name).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }
}
