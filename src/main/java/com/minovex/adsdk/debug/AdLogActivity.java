/*
 * Loads the whole log text from LogTxtUtil once in onCreate, shows it, and on the download tap
 * writes that snapshot to a file on an IO thread. The isDownload flag is set before the write
 * starts and cleared in either result callback on the main thread, so a second tap cannot start a
 * parallel write while one is running.
 */
package com.minovex.adsdk.debug;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.minovex.adsdk.R;
import com.minovex.adsdk.common.util.LogTxtUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the log text captured when the activity is created and can write it to minovex_ad_log.txt
 * in the app's external files directory.
 */
public class AdLogActivity extends AppCompatActivity {

    /**
     * Appended to the external files directory path, so the leading slash separates directory and
     * file name.
     */
    private static final String LOG_FILE_PATH = "/minovex_ad_log.txt";
    private TextView mLogFileTv;
    private String mAllLog;
    private boolean isDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_log);
        mLogFileTv = findViewById(R.id.log_file_tv);
        // Captured once; logs produced after the screen opens are neither shown nor saved.
        mAllLog = LogTxtUtil.getAllLog();
        findViewById(R.id.back_tv).setOnClickListener(view -> finish());
        ((TextView)findViewById(R.id.log_tv)).setText(mAllLog);
        findViewById(R.id.download_tv).setOnClickListener(view -> downloadLog());
    }

    @SuppressLint("CheckResult")
    private void downloadLog() {
        // Nothing is written when the snapshot is empty, and no message is shown.
        if (TextUtils.isEmpty(mAllLog)) {
            return;
        }
        if(isDownload){
            Toast.makeText(this, "下载中，请稍后. . .", Toast.LENGTH_SHORT).show();
            return;
        }
        isDownload = true;
        Observable.create(emitter -> {
            // Each download overwrites the same file, since FileOutputStream opens it without
            // append; a write error goes to the error callback.
            File file = new File(getExternalFilesDir("").getPath() + LOG_FILE_PATH);
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bos.write(mAllLog.getBytes());
                bos.flush();
            }
            emitter.onNext(file);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    isDownload = false;
                    mLogFileTv.setText("已下载，文件位置为：" + ((File)file).getAbsolutePath());
                }, throwable -> {
                    Toast.makeText(this, "下载失败：" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    isDownload = false;
                });
    }
}
