/*
 * Plain stand-in for the ad SDK behind the splash ad. The code names no ad SDK class, so this
 * loader is the whole stand-in: there is no ad network here, so preloading fetches nothing and a
 * show puts a plain placeholder ad (a labelled block) into the container and reports it loaded; a
 * tap on it reports a click. The placeholder has no timer of its own: the splash's countdown ends it.
 */
package com.norvarel.game.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvarel.game.words.R;

public class AdLoader {

    /**
     * Asks for the ad adId of adType at position posId to be fetched ahead of a show. With no ad
     * network there is nothing to fetch.
     */
    public static void preload(Context context, String adId, int adType, String posId) {
    }

    /**
     * Shows the placeholder of ad adId in container and reports what happens to listener.
     */
    public static void show(Context context, String adId, int adType, String posId, ViewGroup container,
                            final AdListener listener) {
        TextView ad = new TextView(context);
        ad.setText(context.getString(R.string.splash_ad_placeholder, adId));
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundResource(R.color.screens_splash_ad);
        ad.setTextColor(context.getResources().getColor(R.color.screens_text));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        container.removeAllViews();
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdLoaded();
    }

    public interface AdListener {
        void onAdLoaded();

        void onAdClosed();

        void onAdClicked();

        void onAdFailed();
    }
}
