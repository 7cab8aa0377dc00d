/*
 * Loads a Drawable in the background from a string given as the first argument. If that string
 * names a drawable resource in the app package, the resource is used; otherwise, when a network is
 * active, the string is fetched as a URL. Each loaded drawable gets bounds equal to its intrinsic
 * size. Exceptions from the outer step are kept in a field instead of being thrown.
 */
package com.evlavik.contimer.services;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageRetreiver extends AsyncTask<String, Void, Drawable> {
    private final static String TAG = ImageRetreiver.class.getSimpleName();
    
    /**
     * Set when doInBackground catches an exception outside the stream handling; it stays null
     * otherwise.
     */
    private Exception exception;
    private Context context;

    public ImageRetreiver(Context context) {
        this.context = context;
    }
    
    @Override
    protected Drawable doInBackground(String... urls) {
        InputStream is = null;

        Drawable d = null;
        try {
            // getIdentifier returns 0 when no drawable has that name, and that selects the remote
            // branch; only urls[0] is read. When the id is 0 and no network is active, the else
            // branch asks for resource 0, which throws, so the exception lands in the field and
            // null is returned.
            int id = context.getResources().getIdentifier(urls[0], "drawable",
                    context.getPackageName());

            // remote image
            if (id == 0 && isNetworkAvailable()) {
                // Stream errors are logged here and leave d null; they never reach the exception
                // field.
                try {

                    is = (InputStream) new URL(urls[0]).getContent();

                    d = Drawable.createFromStream(is, "src name");
                    // The bounds match the image's own size, so it draws unscaled once placed.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                } catch (IOException e) {
                    Log.e(TAG, "source exception", e);
                } finally {
                    // close input stream
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "source exception", e);
                    }
                }
            } else {
                // local resource
                d = context.getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
        } catch (Exception e) {
            this.exception = e;
        }

        return d;
    }

    @Override
    protected void onPostExecute(Drawable feed) {
        // TODO: check this.exception
        // TODO: do something with the feed

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
