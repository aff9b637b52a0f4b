package com.minovex.solitairelib;

import android.os.Bundle;

import com.dalriren.unity.delegate.unity.DelegateActivity;
import com.minovex.solitairelib.alive.KeepLiveService;
import com.minovex.solitairelib.setting.SettingUtil;

/**
 * The launcher: the Unity host activity, registered for the settings screens, and the first to
 * schedule the keep-alive job.
 */
public class ClassicDelegateActivity extends DelegateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingUtil.onCreate(this);
        KeepLiveService.Companion.refreshScheduler(this);
    }
}
