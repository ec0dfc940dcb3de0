/*
 * Loads the app's main configuration from the server link resource with a Volley GET and parses it
 * with Moshi. Once ServerConfig.fetch also succeeds, it publishes the result in
 * mainCategoriesResponse and notifies the listener. Because AppConfig compares that field by
 * reference, publishing a new object resets its pending ad state.
 */
package com.caldeza.fihappkolchi.config;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.model.data.MaincategoriesResponse;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class DataFetcher {
    /**
     * Assigned only after both fetches succeed, so a failed fetch keeps the previous value.
     */
    public static MaincategoriesResponse mainCategoriesResponse;
    private static RequestQueue queue;

    static RequestQueue requests(Activity context) {
        // One queue is created lazily on the application context and shared by every later call.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    public static void cancel(Activity context) {
        // Cancels only requests tagged with this activity, which is the tag fetch sets on its
        // request.
        if (queue != null) queue.cancelAll(context);
    }

    public static void fetch(final Activity activity, final DataListener listener) {

        try {
            RequestQueue queue = requests(activity);

            String url = activity.getResources().getString(R.string.app_server_link);

            StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
                try {
                    MaincategoriesResponse appConfig = new Moshi.Builder().build()
                            .adapter(MaincategoriesResponse.class)
                            .fromJson(response);
                    // A response with no player configuration is treated as an error and reaches
                    // onError through the catch below.
                    if (appConfig == null || appConfig.getPlayerConfig() == null) {
                        throw new IOException("Missing player configuration");
                    }
                    ServerConfig.fetch(activity, new DataListener() {
                        @Override
                        public void onSuccess() {
                            mainCategoriesResponse = appConfig;
                            listener.onSuccess();
                        }

                        @Override
                        public void onError(String error) {
                            listener.onError(error);
                        }
                    });
                } catch (Exception e) {
                    listener.onError(e.getMessage());
                }
            }, error -> {
                listener.onError(error.getMessage());
            });
            // Uses a 5000 ms timeout and one retry with backoff multiplier 1, so the retry waits
            // 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
            request.setShouldCache(false);
            request.setTag(activity);
            queue.add(request);
        } catch (Exception e) {
            listener.onError(e.getMessage());
        }

    }

    public interface DataListener {
        void onSuccess();

        void onError(String error);
    }
}
