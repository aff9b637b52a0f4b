/*
 * Holds the creative's display texts: button label, app name, app description and avatar, read
 * from the ui_info JSON object. Each field uses optString, so a missing key yields an empty string
 * and the constructor does not throw. The values never change after construction.
 */
package com.minovex.learnings.core.data;

import org.json.JSONObject;

public class UiInfoData {

    //应用名称
    private static final String KEY_APP_NAME = "app_name";
    //应用描述
    private static final String KEY_APP_DESCRIPTION = "app_description";
    //应用icon
    private static final String KEY_AVATAR = "avatar";
    //按钮名称
    private static final String KEY_BTN_NAME = "btn_name";


    private String mBtnName;
    private String mAppName;
    private String mAppDescription;
    private String mAvatar;

    public UiInfoData(JSONObject jsonObject) {
        mBtnName = jsonObject.optString(KEY_BTN_NAME);
        mAppName = jsonObject.optString(KEY_APP_NAME);
        mAppDescription = jsonObject.optString(KEY_APP_DESCRIPTION);
        mAvatar = jsonObject.optString(KEY_AVATAR);
    }

    public String getBtnName() {
        return mBtnName;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppDescription() {
        return mAppDescription;
    }

    public String getAvatar() {
        return mAvatar;
    }
}
