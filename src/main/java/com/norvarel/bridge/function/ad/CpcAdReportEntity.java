package com.norvarel.bridge.function.ad;

import com.google.gson.annotations.SerializedName;

/**
 * CPC ad results reported to the page.
 */
public class CpcAdReportEntity {

    /**
     * The result of loading one ad: its result code and its ad type.
     */
    public static class AdShowResult {
        @SerializedName("ad_code")
        public int adCode;

        @SerializedName("ad_type")
        public int adType;

        public AdShowResult(int adCode, int adType) {
            this.adCode = adCode;
            this.adType = adType;
        }
    }
}
