/*
 * Fetches a news item from the stat server on a background thread and later shows it in a dialog
 * on the main thread. requestData sends the package name as the app query parameter, reads the
 * whole response and parses it as JSON into the news field; a failure is only logged, so news
 * keeps its earlier value. showAD reads that field once and, if it is set, posts a dialog after
 * the given delay with the title, the text and an open button that views the link. Calling showAD
 * before the request has finished shows nothing.
 */
package com.jallevan.facekek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the app's start to the stat server and keeps the news item it answers with: JSON with
 * a title, a text and a link. showAD shows that item in a dialog.
 */
public class SendStat {
    private final Activity activity;
    /**
     * Written by the request thread and read by showAD's caller; volatile makes the parsed object
     * visible across threads without locking. Null until a response parses.
     */
    private volatile JSONObject news = null;

    public SendStat(Activity activity) {
        this.activity = activity;
    }

    public void requestData() {
        // Both strings are read before the thread starts, so the worker captures only plain
        // values.
        final String address = activity.getString(R.string.stat_url);
        final String packageName = activity.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // URLEncoder leaves letters and dots as they are, so a package name such as
                    // com.jallevan.facekek passes unchanged.
                    URL url = new URL(address + "?app=" + URLEncoder.encode(packageName, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Each phase is bounded at 5000 ms, so an unreachable server ends in an
                    // exception caught below instead of a thread that waits forever.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4096-byte chunks until read reports the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    // A body that is not a JSON object throws here; the catch logs it and news
                    // keeps its previous value.
                    news = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    Log.e("SendStat", "requestData(): " + e.toString());
                }
            }
        }).start();
    }

    public void showAD(int waiting) {
        // Read once into a local, so the dialog uses one item even if a later request replaces
        // news.
        final JSONObject item = news;
        if (item == null) {
            return;
        }
        // The dialog has to be built on the UI thread, so it goes through the main looper; waiting
        // is the delay in milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // optString gives an empty string for a missing key, so an item without a title or
                // text still shows.
                new AlertDialog.Builder(activity)
                        .setTitle(item.optString("title"))
                        .setMessage(item.optString("text"))
                        .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("link"))));
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }, waiting);
    }
}
