/*
 * Lets the web page show or hide an ad through PangolinAdManager, using the ad listener supplied
 * by the hosting activity. Both calls parse the JSONObject argument into PangolinAdParam with Gson
 * and post the work to the activity's UI thread. They complete the bridge call straight after
 * posting, so the page learns nothing of the ad's outcome.
 */
package com.norvarel.game.words.apis;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.norvarel.bridge.base.apimodel.AbstractApiHandler;
import com.norvarel.bridge.base.apimodel.CompletionHandler;
import com.norvarel.bridge.base.apimodel.JavascriptApi;
import com.norvarel.game.words.ad.AdHost;
import com.norvarel.game.words.ad.PangolinAdManager;
import com.norvarel.game.words.ad.PangolinAdParam;

import org.json.JSONObject;

public class PangolinAdApi extends AbstractApiHandler {

    @JavascriptApi
    public void loadPanolinAd(Object data, CompletionHandler h) {
        if (data != null) {
            try {
                JSONObject json = (JSONObject) data;
                PangolinAdParam param = new Gson().fromJson(json.toString(), PangolinAdParam.class);
                if (param != null) {
                    final Activity activity = getHybridContext().getActivity();
                    // Only an activity implementing AdHost can show ads; any other activity gets
                    // the completion and nothing else.
                    if (activity instanceof AdHost) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAd(activity, param, (AdHost) activity);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Completes even when parsing threw, but only when data is non-null.
            h.complete();
        }
    }

    @JavascriptApi
    public void hidePanolinAd(Object data, CompletionHandler h) {
        if (data != null) {
            try {
                JSONObject json = (JSONObject) data;
                PangolinAdParam param = new Gson().fromJson(json.toString(), PangolinAdParam.class);
                if (param != null) {
                    final Activity activity = getHybridContext().getActivity();
                    // Same flow as loading: hiding needs an AdHost activity and runs on its UI
                    // thread.
                    if (activity instanceof AdHost) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideAd(activity, param, (AdHost) activity);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            h.complete();
        }
    }

    /**
     * Runs on the UI thread; the host's listener is fetched at show time and handed to the
     * manager.
     */
    private static void showAd(Context context, PangolinAdParam model, AdHost callback) {
        if (callback != null) {
            PangolinAdManager.showAd(context, model, callback.getAdListener());
        }
    }

    private static void hideAd(Context context, PangolinAdParam model, AdHost callback) {
        if (callback != null) {
            PangolinAdManager.hideAd(context, model, callback.getAdListener());
        }
    }
}
