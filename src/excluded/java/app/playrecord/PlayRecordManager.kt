/*
 * Holds process-wide recording settings in one shared instance returned by getInstance. init
 * copies the given settings into fields and sets up RecordPrefs on its first call only, and
 * createTask passes those fields into a new RecordManager, so init should run first. A
 * ScreenRecorder is built on the first getUploader call and dropped by release, and isReady is
 * false while none exists. A local user id and a counter persist in RecordPrefs, and display
 * density is cached after its first nonzero read.
 */
package app.playrecord

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import callbacks.Callback
import app.storage.RecordPrefs
import java.util.UUID

class PlayRecordManager {
    private var uploader: ScreenRecorder? = null
    /**
     * Stays 10 in tasks created before init runs.
     */
    private var limit = 10
    private var learningsId: String = ""
    private var secret: String = ""
    private var packageName: String = ""
    private var versionName: String = ""

    private var callback: Callback<String>? = null
    private var densityDpi = 0
    private var initialized = false
    /**
     * The development endpoint is chosen until init sets this.
     */
    private var useDevServer = true

    fun release() {
        uploader?.release()
        uploader = null
    }

    fun createTask(context: Context): RecordManager {
        return RecordManager(
            context,
            learningsId,
            secret,
            packageName,
            versionName,
            limit,
            callback
        )
    }

    companion object {
        fun getInstance(): PlayRecordManager = InstanceHolder.getInstance()

        private var batchSize = 50
    }

    private object InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private val instance = PlayRecordManager()

        fun getInstance(): PlayRecordManager = instance
    }

    fun getUploader(): ScreenRecorder {
        if (uploader == null) {
            uploader = ScreenRecorder()
        }
        return uploader!!
    }

    fun getLocalRecordMaxCount(): Int {
        return RecordPrefs.getInt("local_record_max_count", 0) ?: 0
    }

    fun getUploadUrl() = if (useDevServer) {
        "https://api-dev.example/playrecord/v1/generate_upload_url"
    } else {
        "https://api.example/playrecord/v1/generate_upload_url"
    }

    fun getDensityDpi(context: Context): Int {
        // Zero marks an unread value, so a display that reports zero is read again on every call.
        if (densityDpi == 0) {
            densityDpi = context.resources.displayMetrics.densityDpi
        }
        return densityDpi
    }

    fun getLocalUserId(): String {
        val prefs = RecordPrefs
        var localUserId = prefs.getString("local_user_id", null)
        // A missing id is generated and stored once, so later calls return that same value.
        if (localUserId == null) {
            localUserId = UUID.randomUUID().toString()
            if (TextUtils.isEmpty(localUserId)) {
                prefs.remove("local_user_id")
            } else {
                prefs.putString("local_user_id", localUserId)
            }
        }
        return localUserId
    }

    fun init(
        context: Context,
        batchSize: Int,
        usedDevServer: Boolean,
        learningsId: String,
        secret: String,
        packageName: String,
        versionName: String,
        limit: Int,
        callback: Callback<String>?
    ) {
        // Later calls are ignored, so the settings from the first call stay in effect.
        if (initialized) {
            return
        }

        PlayRecordManager.batchSize = batchSize
        this.callback = callback
        useDevServer = usedDevServer
        this.learningsId = learningsId
        this.secret = secret
        this.packageName = packageName
        this.versionName = versionName
        this.limit = limit

        RecordPrefs.init(context)
        initialized = true
    }

    fun isReady(): Boolean {
        return uploader?.isRecording() ?: false
    }

    fun incrementRecordCount() {
        val prefs = RecordPrefs
        val count = prefs.getInt("local_record_max_count", 0)
        // The counter is written only when a stored value comes back non-null.
        if (count != null) {
            prefs.putInt("local_record_max_count", count + 1)
        }
    }
}
