/*
 * Drives a debug screen where switches write "1" or "0" override strings into four preference
 * keys, and labels show whether each flag is overridden or still uses the AdSdkConfig code value.
 * onCreate binds views first, then resetStatus reads the stored strings back into labels and
 * switches. Each switch click writes through setChecked and refreshes only its own label or the
 * log button. The delete button writes empty strings to all four keys, which isChecked and
 * getSwitchText both treat as not changed.
 */
package com.minovex.adsdk.debug;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.minovex.adsdk.R;
import com.minovex.adsdk.AdSdkConfig;
import com.minovex.adsdk.common.SharedPreferencesUtils;

/**
 * Debug screen that stores override strings for the debug, release, online and log-to-txt flags in
 * the minovex_adconfig preferences.
 */
public class AdDebugActivity extends AppCompatActivity {

    /**
     * Type codes passed to setChecked, isChecked and getSwitchText to pick the preference key; an
     * unknown code writes nothing, reads false and shows the not-set text.
     */
    private static final int TEST_TYPE_DEBUG = 1;
    private static final int TEST_TYPE_RELEASE = 2;
    private static final int TEST_TYPE_ONLINE = 3;
    private static final int TEST_TYPE_LOG = 4;

    private TextView debugTv;
    private Switch debugSw;
    private TextView releaseTv;
    private Switch releaseSw;
    private TextView onlineTv;
    private Switch onlineSw;
    private Button logBtn;
    private Switch logSw;
    private Button deleteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_debug);
        initView();
        resetStatus();
    }

    /**
     * Re-reads every stored override so the UI matches preferences; called after onCreate and
     * after the delete button clears the keys. The log button's visibility comes from
     * AdSdkConfig.isLogToTxt rather than from the log switch state.
     */
    private void resetStatus() {
        debugTv.setText(getSwitchText(TEST_TYPE_DEBUG));
        releaseTv.setText(getSwitchText(TEST_TYPE_RELEASE));
        onlineTv.setText(getSwitchText(TEST_TYPE_ONLINE));
        debugSw.setChecked(isChecked(TEST_TYPE_DEBUG));
        releaseSw.setChecked(isChecked(TEST_TYPE_RELEASE));
        onlineSw.setChecked(isChecked(TEST_TYPE_ONLINE));
        logSw.setChecked(isChecked(TEST_TYPE_LOG));
        logBtn.setVisibility(AdSdkConfig.isLogToTxt(this) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Must run before resetStatus, which dereferences every field assigned here.
     */
    private void initView() {
        findViewById(R.id.back_tv).setOnClickListener(view -> finish());
        debugTv = findViewById(R.id.debug_setting_tv);
        releaseTv = findViewById(R.id.release_setting_tv);
        onlineTv = findViewById(R.id.online_setting_tv);
        logSw = findViewById(R.id.log_sw);
        debugSw = findViewById(R.id.debug_sw);
        releaseSw = findViewById(R.id.release_sw);
        onlineSw = findViewById(R.id.onlone_sw);
        deleteBtn = findViewById(R.id.delete_btn);
        logBtn = findViewById(R.id.log_btn);

        // The log switch has no label; after its value is stored, the button is re-evaluated
        // through AdSdkConfig, which decides whether the log screen can be opened.
        logSw.setOnClickListener(view -> {
            setChecked(TEST_TYPE_LOG, logSw.isChecked());
            logBtn.setVisibility(AdSdkConfig.isLogToTxt(this) ? View.VISIBLE : View.INVISIBLE);
        });
        debugSw.setOnClickListener(view -> {
            setChecked(TEST_TYPE_DEBUG, debugSw.isChecked());
            debugTv.setText(getSwitchText(TEST_TYPE_DEBUG));
        });
        releaseSw.setOnClickListener(view -> {
            setChecked(TEST_TYPE_RELEASE, releaseSw.isChecked());
            releaseTv.setText(getSwitchText(TEST_TYPE_RELEASE));
        });
        onlineSw.setOnClickListener(view -> {
            setChecked(TEST_TYPE_ONLINE, onlineSw.isChecked());
            onlineTv.setText(getSwitchText(TEST_TYPE_ONLINE));
        });
        deleteBtn.setOnClickListener(view -> {
            // Empty strings mean not overridden, so clearing makes labels fall back to the code
            // values and switches show unchecked.
            SharedPreferencesUtils.setString(AdDebugActivity.this, "test_debug_key", "");
            SharedPreferencesUtils.setString(AdDebugActivity.this, "test_show_log_key", "");
            SharedPreferencesUtils.setString(AdDebugActivity.this, "test_ad_test_mode_key", "");
            SharedPreferencesUtils.setString(AdDebugActivity.this, "test_ad_log_to_txt_key", "");
            resetStatus();
        });
        logBtn.setOnClickListener(view -> startActivity(new Intent(this, AdLogActivity.class)));
    }

    /**
     * Maps each type to its key and stores "1" for checked. Unchecked stores "0", except for the
     * log key, which stores an empty string, so turning the log switch off clears its override
     * rather than storing "0".
     */
    private void setChecked(int testType, boolean checked) {
        switch (testType) {
            case TEST_TYPE_DEBUG:
                SharedPreferencesUtils.setString(AdDebugActivity.this, "test_debug_key", checked ? "1" : "0");
                break;
            case TEST_TYPE_RELEASE:
                SharedPreferencesUtils.setString(AdDebugActivity.this, "test_show_log_key", checked ? "1" : "0");
                break;
            case TEST_TYPE_ONLINE:
                SharedPreferencesUtils.setString(AdDebugActivity.this, "test_ad_test_mode_key", checked ? "1" : "0");
                break;
            case TEST_TYPE_LOG:
                SharedPreferencesUtils.setString(AdDebugActivity.this, "test_ad_log_to_txt_key", checked ? "1" : "");
                break;
        }
    }

    private boolean isChecked(int testType) {
        String checked = "";
        switch (testType) {
            case TEST_TYPE_DEBUG:
                // Only the exact string "1" counts as checked; "0", an empty string and any other
                // value all read false.
                checked = SharedPreferencesUtils.getString(AdDebugActivity.this, "test_debug_key", "");
                return !TextUtils.isEmpty(checked) && TextUtils.equals("1", checked);

            case TEST_TYPE_RELEASE:
                checked = SharedPreferencesUtils.getString(AdDebugActivity.this, "test_show_log_key", "");
                return !TextUtils.isEmpty(checked) && TextUtils.equals("1", checked);

            case TEST_TYPE_ONLINE:
                checked = SharedPreferencesUtils.getString(AdDebugActivity.this, "test_ad_test_mode_key", "");
                return !TextUtils.isEmpty(checked) && TextUtils.equals("1", checked);
            case TEST_TYPE_LOG:
                checked = SharedPreferencesUtils.getString(AdDebugActivity.this, "test_ad_log_to_txt_key", "");
                return !TextUtils.isEmpty(checked) && TextUtils.equals("1", checked);
            default:
        }
        return false;
    }

    private String getSwitchText(int testType) {
        String checked = "";
        switch (testType) {
            case TEST_TYPE_DEBUG:
                checked = SharedPreferencesUtils.getString(AdDebugActivity.this, "test_debug_key", "");
                // Three label states: an empty value shows the current isDebug value from code,
                // "1" shows true, and anything else shows false, so a stored "0" yields the
                // overridden-false text.
                return TextUtils.isEmpty(checked) ? ("当前未更改，代码中 isDebug：" + AdSdkConfig.isDebug) : (TextUtils.equals("1", checked) ? "更改后 isDebug：true" : "更改后 isDebug：false");

            case TEST_TYPE_RELEASE:
                checked = SharedPreferencesUtils.getString(AdDebugActivity.this, "test_show_log_key", "");
                return TextUtils.isEmpty(checked) ? ("当前未更改，代码中 isRelease：" + AdSdkConfig.isRelease) : (TextUtils.equals("1", checked) ? "更改后 isRelease：true" : "更改后 isRelease：false");

            case TEST_TYPE_ONLINE:
                checked = SharedPreferencesUtils.getString(AdDebugActivity.this, "test_ad_test_mode_key", "");
                return TextUtils.isEmpty(checked) ? ("当前未更改，代码中 isOnline：" + AdSdkConfig.isOnline) : (TextUtils.equals("1", checked) ? "更改后 isOnline：true" : "更改后 isOnline：false");
            default:
        }
        // Reached for TEST_TYPE_LOG and unknown types, since the log flag has no label.
        return "当前未设置";
    }

}
