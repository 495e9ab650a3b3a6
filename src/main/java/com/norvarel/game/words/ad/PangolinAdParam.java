package com.norvarel.game.words.ad;

import com.google.gson.annotations.SerializedName;

/**
 * The page's ad request: the ad type ("banner" or "encourage_video") and the ad slot.
 */
public class PangolinAdParam {

    @SerializedName("ad_type")
    public String adType;

    @SerializedName("ad_id")
    public String adId;
}
