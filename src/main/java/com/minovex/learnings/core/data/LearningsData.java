/*
 * Parses one ad from a JSON object: id, click link, validity window, bid, impression and click
 * tracking URL lists, and a nested creative. click_link, both tracking arrays and creative are
 * required; the get calls throw JSONException when any is missing, so no partial object is built.
 * The creative getters forward to CreativeData, so callers read image, size, type and UI text
 * through this one object.
 */
package com.minovex.learnings.core.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearningsData {

    private static final String KEY_AD_ID = "ad_id";

    private static final String KEY_CREATIVE = "creative";

    private static final String KEY_UNIT_ID = "ad_unit_id";

    private static final String KEY_CLICK_LINK = "click_link";

    private static final String KEY_VALID_DURATION = "valid_duration";

    private static final String KEY_IMP_TRACK_URLS = "imp_track_urls";

    private static final String KEY_CLK_TRACK_URLS = "click_track_urls";

    private static final String KEY_BIDS = "bids";

    //2 hours
    private long mValidDuration = 2 * 60 * 60 * 1000L;
    //ad id

    private String mAdId;
    // click link

    private String mClickLink;

    /**
     * Taken from "bids"; 0 when the key is absent.
     */
    private double mBids;
    // imp track urls
    private List<String> mImpTrackUrls = new ArrayList<>();
    //click track urls
    private List<String> mClickTrackUrls = new ArrayList<>();

    private CreativeData mCreativeData;

    public LearningsData(JSONObject jsonObject) throws JSONException {
        this.mAdId = jsonObject.optString(KEY_AD_ID);

        this.mClickLink = jsonObject.getString(KEY_CLICK_LINK);
        // valid_duration is read in seconds and stored in milliseconds. Example: 600 becomes
        // 600000; a missing key gives 7200 seconds, that is 7,200,000 ms.
        this.mValidDuration = jsonObject.optLong(KEY_VALID_DURATION, 2 * 60 * 60) * 1000L;
        this.mBids = jsonObject.optDouble(KEY_BIDS, 0);

        // An empty array is accepted and leaves an empty list, which TrackerUtils then skips.
        JSONArray impUrlsJsonArray = jsonObject.getJSONArray(KEY_IMP_TRACK_URLS);
        int length = impUrlsJsonArray.length();
        for (int i = 0; i < length; i++) {
            String url = impUrlsJsonArray.getString(i);
            mImpTrackUrls.add(url);
        }

        JSONArray clickUrlsJsonArray = jsonObject.getJSONArray(KEY_CLK_TRACK_URLS);
        int clickUrlsLength = clickUrlsJsonArray.length();
        for (int i = 0; i < clickUrlsLength; i++) {
            String url = clickUrlsJsonArray.getString(i);
            mClickTrackUrls.add(url);
        }

        JSONObject creativeJsonObject = jsonObject.getJSONObject(KEY_CREATIVE);
        mCreativeData = new CreativeData(creativeJsonObject);
    }

    public String getAdId() {
        return mAdId;
    }

    public double getBids() {
        return mBids;
    }

    public String getClickLink() {
        return mClickLink;
    }

    public long getValidDuration() {
        return mValidDuration;
    }

    /**
     * Returns the field itself, not a copy; TrackerUtils iterates it on a background thread.
     */
    public List<String> getImpTrackUrls() {
        return mImpTrackUrls;
    }

    public List<String> getClickTrackUrls() {
        return mClickTrackUrls;
    }

    /**
     * mCreativeData needs no null check here: the constructor either sets it or throws.
     */
    public String getCid() {
        return mCreativeData.getCid();
    }

    public String getImageUrl() {
        return mCreativeData.getImageUrl();
    }

    public int getWidth() {
        return mCreativeData.getWidth();
    }

    public int getHeight() {
        return mCreativeData.getHeight();
    }

    public int getCtype() {
        return mCreativeData.getCType();
    }


    public UiInfoData getUiInfo() {
        return mCreativeData.getUiInfo();
    }

}
