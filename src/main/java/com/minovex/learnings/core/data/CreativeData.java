/*
 * Parses one ad creative from JSON: id, image URL, width, height, a type string mapped to an int
 * code by CreativeType.converCType, and optional UI text held in UiInfoData. Missing scalar keys
 * fall back to an empty string or 0, and a missing type counts as "SINGLE_PIC". Values are fixed
 * after construction.
 */
package com.minovex.learnings.core.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeData {

    private static final String KEY_CID = "creative_id";

    private static final String KEY_IMAGE_URL = "image_url";

    private static final String KEY_WIDTH = "width";

    private static final String KEY_HEIGHT = "height";

    private static final String KEY_UI_INFO = "ui_info";

    private static final String KEY_TYPE = "type";

    private int mWidth;

    private int mHeight;

    private String mCid;

    private String mImageUrl;

    /**
     * Int code produced by CreativeType.converCType from the JSON type string.
     */
    private int mCtype;

    private UiInfoData mUiInfoData;

    public CreativeData(JSONObject jsonObject) throws JSONException {

        mCid = jsonObject.optString(KEY_CID);

        mImageUrl = jsonObject.optString(KEY_IMAGE_URL);

        mWidth = jsonObject.optInt(KEY_WIDTH);

        mHeight = jsonObject.optInt(KEY_HEIGHT);

        String ctype = jsonObject.optString(KEY_TYPE, "SINGLE_PIC");
        mCtype = CreativeType.converCType(ctype);

        // isNull is true for a missing key and for JSON null alike, so mUiInfoData then stays null
        // and getUiInfo returns null. A ui_info that is present but not an object makes
        // getJSONObject throw out of the constructor.
        if (!jsonObject.isNull(KEY_UI_INFO)) {
            JSONObject infoJsonObject = jsonObject.getJSONObject(KEY_UI_INFO);
            mUiInfoData = new UiInfoData(infoJsonObject);

        }

    }

    public String getCid() {
        return mCid;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getCType() {
        return mCtype;
    }

    public UiInfoData getUiInfo() {
        return mUiInfoData;
    }
}
