/*
 * Runs as an AsyncTask. doInBackground fetches the ad list for appName from ApiClient's ads url
 * over the shared HTTP client and parses it with Gson. onPostExecute, on the UI thread, hands the
 * list to the listener. Every failure path returns null, which becomes onAdsFailed.
 */
package zx.xz;

import android.content.Context;
import android.os.AsyncTask;

import com.bravezo.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.listeners.AdsListener;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

/** Fetches the house ads for an app from the config server and hands them to the listener. */
public class DownloadTask extends AsyncTask<Void, Void, ArrayList<AdItem>> {

    private final AdsListener listener;
    private final String appName;

    public DownloadTask(Context context, AdsListener listener, String appName) {
        this.listener = listener;
        this.appName = appName;
    }

    @Override
    protected ArrayList<AdItem> doInBackground(Void... params) {
        Request request = new Request.Builder().url(ApiClient.instance.adsUrl(appName)).get().build();
        try (Response response = MyApplication.getInstance().getHttpClient().newCall(request).execute()) {
            // A status outside 2xx, an I/O error, or JSON that does not fit the list type all
            // return null, so the listener sees one failure case.
            if (!response.isSuccessful()) {
                return null;
            }
            // A body that is the JSON literal null also parses to null and so counts as a failure.
            return new Gson().fromJson(response.body().string(), new TypeToken<ArrayList<AdItem>>() {}.getType());
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<AdItem> ads) {
        if (ads == null) {
            listener.onAdsFailed();
        } else {
            listener.onAdsLoaded(ads);
        }
    }
}
