/*
 * Records play events to local text files and uploads finished files as zip archives. A recording
 * starts with startRecord, which picks the file path and queues a state line that replaces the
 * file's contents. Each later recordEvent call encodes an event and queues it to be appended. File
 * writes, state updates and upload passes all run as messages on one background HandlerThread
 * (what 1, 5 and 4), so they are handled one at a time in the order sent. An upload pass zips each
 * file whose state line is not marked isUpload, asks a server for an upload URL, PUTs the archive
 * there and then marks the source file as uploaded.
 */
package app.playrecord

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import app.log.Callback
import app.log.Log2
import app.playrecord.bean.BaseRecordBean
import app.playrecord.bean.ScreenBean
import app.playrecord.bean.UserContextBean
import app.playrecord.encode.GameStateEncoder
import app.playrecord.encode.JsonEncoder
import app.playrecord.encode.MotionEncoder
import app.playrecord.encode.RecordEncoder
import app.playrecord.encode.TouchEncoder
import app.playrecord.match.LineMatcher
import app.playrecord.match.PrefixLineMatcher
import app.storage.createFile
import app.storage.deleteRecursively
import app.storage.getFilePath
import app.storage.md5
import app.storage.md5Hex
import app.storage.zip
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Holds the values the upload pass needs: secret is hashed into the signature of the URL request,
 * maxSizeMb limits the archive size in whole mebibytes, and uploadCallback receives the upload
 * name after each successful PUT. Constructing an instance starts the background thread at once.
 */
class RecordManager(
    private val context: Context,
    private val learningsId: String,
    private val secret: String,
    private val packageName: String,
    private val versionName: String,
    private val maxSizeMb: Int,
    val uploadCallback: Callback<String>?
) {

    /**
     * Alias for recordList; recordEvent tries encoders in this list order, so the order in init
     * decides which output is kept when more than one encoder accepts a bean.
     */
    private val records: ArrayList<RecordEncoder> get() = recordList
    /**
     * The thread and handler are both null after stopRecord; while the handler is null,
     * writeToLocal's safe call sends nothing and the content is dropped.
     */
    private var recordThread: HandlerThread? = null
    private var handler: Handler? = null
    private val recordList: ArrayList<RecordEncoder> by lazy {
        ArrayList()
    }
    private var nameMapper: NameMapper? = null
    private var pathProvider: PathProvider? = null
    private var uploadFilter: UploadFilter? = null
    private var gameStateUpdater: GameStateUpdater? = null

    /**
     * Target of the current recording, set by startRecord or setLocalPath; writeToLocal copies it
     * into each message, so a later change does not redirect writes already queued.
     */
    private var localPath: String? = null
    /**
     * Millisecond time of the previous event, used to compute each bean's duration; startRecord
     * resets it to the current clock.
     */
    private var lastEventTime: Long = 0L

    /**
     * The handler exists before any encoder is registered. These three encoders are the only ones
     * recordEvent consults, and stopRecord clears them without adding them back.
     */
    init {
        initRecordThread(context)
        records.add(TouchEncoder())
        records.add(MotionEncoder())
        records.add(GameStateEncoder())
    }

    /** Maps a record file name to the name used for the upload */
    fun interface NameMapper {
        fun mapName(originalName: String): String
    }

    /** Provide a custom recording file path at startRecord time */
    fun interface PathProvider {
        fun getPath(): String?
    }

    /** Filter whether a file should be uploaded */
    fun interface UploadFilter {
        fun accept(file: File): Boolean
    }

    /** Produces the updated state JSON for a key/value change */
    fun interface GameStateUpdater {
        fun updateState(currentState: JSONObject, key: String, value: Any): JSONObject
    }

    /**
     * Moves the write to the record thread as a what-1 message; localPath is read now, at queue
     * time, not when the message is handled.
     */
    private fun writeToLocal(content: String?, isGameState: Boolean) {
        if (content.isNullOrEmpty()) {
            Log2.debug("content is Null")
            return
        }
        try {
            val message = Message.obtain()
            message.what = 1
            val bundle = Bundle()
            bundle.putString("localPath", localPath)
            bundle.putString("content", content)
            bundle.putBoolean("isGameState", isGameState)
            message.data = bundle
            handler?.sendMessage(message)
        } catch (e: Exception) {
            Log2.error("writeToLocal : " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Runs on the record thread. A game-state write creates the file if needed and replaces its
     * whole content. An event write appends after a newline, and only if the file already exists,
     * so an event queued before any state write is silently skipped.
     */
    private fun asyncSaveToLocal(
        localPath: String?,
        content: String?,
        isGameState: Boolean
    ) {
        if (localPath.isNullOrEmpty() || content.isNullOrEmpty()) {
            return
        }
        try {
            val file = File(localPath)
            if (!file.exists() || isGameState) {
                if (isGameState) {
                    createFile(localPath)
                    val wrt = BufferedWriter(FileWriter(localPath, false))
                    wrt.write(content)
                    wrt.flush()
                    wrt.close()
                }
            } else {
                // Appending to a file already marked uploaded resets its isUpload flag, so the
                // next upload pass sends the file again with the new lines.
                if (isFileUploaded(file)) {
                    updateFileContent(file, "isUpload", false)
                }
                val bufferedWriter = BufferedWriter(FileWriter(localPath, true))
                bufferedWriter.write("\n" + content)
                bufferedWriter.flush()
                bufferedWriter.close()
            }
        } catch (e: Exception) {
            Log2.error("asyncSaveToLocal : " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Splits the file into lines the prefix matcher accepts, which hold the state, and all other
     * lines. It lets gameStateUpdater build a new state from the parsed one, then rewrites the
     * file with the encoded state first and the other lines after it. Any error, such as a missing
     * file or state text that is not valid JSON, is only printed, and the file is left unchanged.
     */
    private fun appendStateToFile(localPath: String?, key: String?, value: Any) {
        if (key.isNullOrEmpty() || localPath.isNullOrEmpty()) {
            return
        }
        try {
            val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(localPath)))
            val sb = StringBuilder()
            val result = StringBuilder()
            var line: String?
            val lineMatcher: LineMatcher = PrefixLineMatcher()
            bufferedReader.use {
                // Matched lines lose the prefix and colon, and their text is joined into the
                // single string parsed as the current state.
                while (bufferedReader.readLine().also { line = it } != null) {
                    if (!lineMatcher.matches(line!!)) {
                        // Each kept line is written with a leading newline, which separates it
                        // from the state line written back in front of it.
                        result.append("\n")
                        result.append(line)
                    } else {
                        sb.append(line!!.replace("${lineMatcher.prefix}:", ""))
                    }
                }
            }
            val currentState = JSONObject(sb.toString())
            val stateNew = gameStateUpdater?.updateState(currentState, key, value)
            val stateBean = UserContextBean()
            stateBean.setData(stateNew)
            // Write back
            val encoder = JsonEncoder()
            val wrt = BufferedWriter(FileWriter(localPath, false))
            wrt.write(encoder.encode(stateBean) + result)
            wrt.flush()
            wrt.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the first state: data_version 1, the app version, isUpload false, the question and
     * screen beans as strings, and time_stamp as an array holding one object whose key "0" maps to
     * the start time in milliseconds. Returns null if any put throws JSONException.
     */
    private fun createStateBean(
        questionBean: UserContextBean,
        appVersion: String,
        screenBean: ScreenBean
    ): UserContextBean? {
        return try {
            val stateJson = JSONObject()
            stateJson.put("data_version", 1)
            stateJson.put("app_version", appVersion)
            stateJson.put("isUpload", false)
            stateJson.put("question", questionBean.toString())
            stateJson.put("screen", screenBean.toString())
            val timeJson = JSONObject()
            timeJson.put("0", System.currentTimeMillis())
            val jsonArray = JSONArray()
            jsonArray.put(timeJson)
            stateJson.put("time_stamp", jsonArray)

            val stateBean = UserContextBean()
            stateBean.setData(stateJson)
            stateBean
        } catch (e: JSONException) {
            Log2.error("createStateBean : " + e.message)
            e.printStackTrace()
            null
        }
    }

    /**
     * The default file name is the user id, an underscore and the record count read from
     * PlayRecordManager; for example, id u1 and count 3 give u1_3.
     */
    private fun buildFileName(): String {
        return PlayRecordManager.getInstance()
            .localUserId + "_" + PlayRecordManager.getInstance().localRecordMaxCount
    }

    /**
     * Reads lines up to the first one the prefix matcher accepts, strips the prefix and reads
     * isUpload from it. A file with no such line, or no isUpload key, counts as not uploaded. A
     * missing file or bad JSON throws to the caller.
     */
    @Throws(IOException::class, JSONException::class)
    private fun isFileUploaded(file: File): Boolean {
        val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(file.absolutePath)))
        val lineMatcher: LineMatcher = PrefixLineMatcher()
        var isUpload = false
        var line: String?
        bufferedReader.use {
            while (bufferedReader.readLine().also { line = it } != null) {
                if (lineMatcher.matches(line!!)) {
                    line = line!!.replace("${lineMatcher.prefix}:", "")
                    val currentState = JSONObject(line)
                    isUpload = currentState.optBoolean("isUpload")
                    break
                }
            }
        }
        return isUpload
    }

    /**
     * Creates and starts a thread only when there is no handler. Calls after construction
     * therefore do nothing, until stopRecord has nulled both fields and a fresh thread is made.
     */
    private fun initRecordThread(context: Context) {
        if (recordThread == null) {
            recordThread = HandlerThread("recordThread")
        }
        if (handler == null) {
            recordThread?.start()
            recordThread?.looper?.let { looper ->
                handler = object : Handler(looper) {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1) {
                            // Write record
                            val localPath = msg.data.getString("localPath")
                            val content = msg.data.getString("content")
                            val isGameState = msg.data.getBoolean("isGameState", false)
                            asyncSaveToLocal(localPath, content, isGameState)

                        } else if (msg.what == 4) {
                            // Trigger upload
                            var outputFile: File? = null
                            // A missing record path, a path that is not a directory, or a failed
                            // listing ends the pass without uploading anything.
                            try {
                                val filePath = getFilePath(context, "record/")
                                if (filePath.isNullOrEmpty()) return
                                val recordDir = File(filePath)
                                if (!recordDir.isDirectory) return
                                val files = recordDir.listFiles() ?: return
                                for (listFile in files) {
                                    try {
                                        // Files already flagged are skipped; a file whose flag was
                                        // reset by a later append is sent again.
                                        if (isFileUploaded(listFile)) continue

                                        // Determine upload file name
                                        var name = listFile.name
                                        // The mapped name is used for the zip file, the URL
                                        // request and the callback, while the flag is still
                                        // written into the source file.
                                        nameMapper?.let { name = it.mapName(name) }

                                        // Check if file should be uploaded
                                        val accept = uploadFilter?.accept(listFile) ?: true
                                        if (!accept) continue

                                        // Create zip and upload
                                        outputFile = createFile(getFilePath(context, name + ".zip"))
                                        if (outputFile == null) continue
                                        zip(listFile, outputFile!!)

                                        // Integer division truncates, so a 10.9 MiB archive counts
                                        // as 10 and passes a limit of 10. Only at 11 MiB or more
                                        // are both the archive and the source record deleted.
                                        if (outputFile!!.length() / 1024 / 1024 > maxSizeMb) {
                                            deleteRecursively(outputFile!!)
                                            deleteRecursively(listFile)
                                            Log2.info("文件大于10M,不上传. 文件名:${listFile.name}")
                                        } else {
                                            // The archive's MD5 goes into the URL request, and the
                                            // URL returned then receives the archive by PUT.
                                            val fileMd5 = md5(outputFile!!)
                                            val postUrl = generateUploadUrl(fileMd5, name, name)
                                            val result = postZipFile(postUrl, outputFile!!)
                                            // On success, the source file is flagged before the
                                            // callback runs. The archive is deleted on success and
                                            // on failure, and the source record is kept in both
                                            // cases.
                                            if (result) {
                                                Log2.info("上传成功")
                                                updateFileContent(listFile, "isUpload", true)
                                                uploadCallback?.onResult(name)
                                                deleteRecursively(outputFile!!)
                                            } else {
                                                Log2.info("上传失败")
                                                deleteRecursively(outputFile!!)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Log2.error("UPLOAD_USER_DATA false: " + e.message)
                                        e.printStackTrace()
                                        deleteRecursively(outputFile)
                                        // A failing file is skipped, and the pass goes on with the
                                        // remaining files.
                                        continue
                                    }
                                }
                            } catch (e: Exception) {
                                // Errors outside the per-file block end the whole pass, and the
                                // remaining files wait for the next upload message.
                                Log2.error("UPLOAD_USER_DATA false: " + e.message)
                                e.printStackTrace()
                                deleteRecursively(outputFile)
                            }
                        } else if (msg.what == 5) {
                            // Update game state
                            val localPath = msg.data.getString("localPath")
                            val key = msg.data.getString("key")
                            // The value is read as a boolean, and a missing value reads as false.
                            // The update runs only after every message queued before it.
                            val value = msg.data.getBoolean("value")
                            appendStateToFile(localPath, key, value)
                        }
                    }
                }
            }
        }
    }

    /**
     * PUTs the archive with content type application/zip and 20-second connect, write and read
     * timeouts. It returns true only for a 2xx response, and false for a null or empty URL, any
     * other status, or any exception.
     */
    private fun postZipFile(url: String?, file: File): Boolean {
        try {
            if (url.isNullOrEmpty()) return false
            val requestBody = RequestBody.create("application/zip".toMediaType(), file)
            val request = Request.Builder().url(url).put(requestBody).build()
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.BODY)
            val client = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log2.error("upload false : " + e.message)
            e.printStackTrace()
        }
        return false
    }

    /**
     * Sets the bean's duration from the gap since the previous event, queues the encoded text for
     * appending, then recycles the bean, so callers must not use it after this call.
     */
    fun recordEvent(baseRecordBean: BaseRecordBean) {
        baseRecordBean.event?.let {
            // If event time runs backwards, the gap is measured from the wall clock instead. With
            // lastEventTime 5000, an event at 4000 and a clock of 5200, the duration is 200; an
            // event at 5300 would give 300.
            baseRecordBean.duration =
                if (it.getEventTime() < lastEventTime) System.currentTimeMillis() - lastEventTime else it.getEventTime() - lastEventTime
            lastEventTime = it.getEventTime()
        }
        var recordContent = ""
        // The last encoder that accepts the bean supplies the content. If none accepts, or
        // stopRecord has cleared the list, the empty string makes writeToLocal log and return.
        for (record in records) {
            if (record.accepts(baseRecordBean)) {
                recordContent = record.encode(baseRecordBean)
            }
        }
        writeToLocal(recordContent, false)
        baseRecordBean.recycle()
    }

    /**
     * Set the record output file path
     */
    fun setLocalPath(path: String) {
        // Applies only to writes queued after this call; the next startRecord replaces it again.
        localPath = path
    }

    /**
     * Generate upload URL
     */
    fun generateUploadUrl(fileMd5: String, fileName: String, extraInfo: String): String? {
        // Posts a JSON body with the archive MD5, content type, file name and extra info to
        // PlayRecordManager's uploadUrl, with sign and ts as query parameters and app details as
        // headers. It returns data.upload_url from a 2xx response, otherwise null. It blocks, so
        // it is called from the record thread.
        try {
            val jsonMediaType = "application/json; charset=utf-8".toMediaType()
            val requestJson = JSONObject()
            requestJson.put("md5", fileMd5)
            requestJson.put("content_type", "zip")
            requestJson.put("file_name", fileName)
            requestJson.put("extra_info", extraInfo)
            // Seconds, not milliseconds; the same value is both hashed into sign and sent as ts.
            val ts = System.currentTimeMillis() / 1000
            val payload = requestJson.toString()
            // The signed text is the exact JSON body string that is sent, followed by ts and then
            // the secret, and it is hashed to an MD5 hex string.
            val sign = md5Hex(payload + ts + secret)
            val body: RequestBody = RequestBody.create(jsonMediaType, payload)
            val request = Request.Builder()
                .url("${PlayRecordManager.getInstance().uploadUrl}?sign=$sign&ts=$ts")
                .addHeader("app", packageName)
                .addHeader("app-version", versionName)
                .addHeader("platform", "Android")
                .addHeader("learnings_id", learningsId)
                .post(body).build()
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.BODY)
            val client = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            client.newCall(request).execute().use { response ->
                Log2.info("generateUploadUrl " + response.isSuccessful + " " + response.code + " fileName " + fileName)
                val bodyStr = response.body?.string()
                Log2.info("generateUploadUrl body $bodyStr")
                if (response.isSuccessful) {
                    // A missing data object gives null, and a null body throws into the catch,
                    // which also gives null. A missing upload_url gives an empty string, which
                    // postZipFile rejects.
                    val objectData = JSONObject(bodyStr!!).optJSONObject("data")
                    objectData?.let {
                        val uploadurl = it.optString("upload_url")
                        val cdnurl = it.optString("cdn_url")
                        Log2.info("generateUploadUrl cdnUrl $cdnurl")
                        return uploadurl
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // ========== Builder methods ==========

    fun setNameMapper(mapper: NameMapper?): RecordManager {
        this.nameMapper = mapper
        return this
    }

    /**
     * Read only by startRecord. stopRecord clears it, so unless it is set again, the next
     * recording uses the default path.
     */
    fun setPathProvider(provider: PathProvider?): RecordManager {
        this.pathProvider = provider
        return this
    }

    fun setUploadFilter(filter: UploadFilter?): RecordManager {
        this.uploadFilter = filter
        return this
    }

    /**
     * Needed for what-5 state updates; appendStateToFile passes it the parsed current state and
     * writes back whatever it returns.
     */
    fun setGameStateUpdater(updateGameStateInterface: GameStateUpdater): RecordManager {
        this.gameStateUpdater = updateGameStateInterface
        return this
    }

    /**
     * Chooses the file path, queues a state write that replaces the file, and resets lastEventTime
     * so the first event's duration counts from now. A null path, screen or version stops it
     * before anything is queued.
     */
    fun startRecord(
        userContextBean: UserContextBean,
        screenBean: ScreenBean?,
        appVersion: String?,
        encode: RecordEncoder
    ) {
        try {
            // When a provider is set, its result is used even if it is null; otherwise the default
            // path under record/ uses buildFileName.
            localPath = if (pathProvider != null) pathProvider?.getPath() else getFilePath(context, "record/" + buildFileName())
            if (localPath == null) return
            if (screenBean == null) return
            if (appVersion == null) return
            val stateBean = createStateBean(userContextBean, appVersion, screenBean) ?: return
            lastEventTime = System.currentTimeMillis()
            // The state write is queued ahead of any later event appends, so those events land in
            // the newly created file.
            writeToLocal(encode.encode(stateBean), true)
        } catch (e: Exception) {
            Log2.error("startRecord : " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * quitSafely lets messages already queued run before the looper stops. Afterwards recordEvent
     * finds no encoders, and uploadLocalFile starts a new thread.
     */
    fun stopRecord() {
        recordThread?.quitSafely()
        handler = null
        recordThread = null
        pathProvider = null
        records.clear()
    }

    /**
     * Sets one key in the state JSON and rewrites the file with the state line first and the other
     * lines in their original order. As in appendStateToFile, the text of all matching lines is
     * joined before parsing, and errors are only logged.
     */
    fun updateFileContent(file: File, key: String, value: Any) {
        try {
            val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(file.absolutePath)))
            val sb = StringBuilder()
            val result = StringBuilder()
            var line: String?
            val lineMatcher: LineMatcher = PrefixLineMatcher()
            bufferedReader.use {
                while (bufferedReader.readLine().also { line = it } != null) {
                    if (!lineMatcher.matches(line!!)) {
                        result.append("\n")
                        result.append(line)
                    } else {
                        sb.append(line!!.replace("${lineMatcher.prefix}:", ""))
                    }
                }
            }
            val currentState = JSONObject(sb.toString())
            currentState.put(key, value)
            val stateBean = UserContextBean()
            stateBean.setData(currentState)
            // Write back
            val encoder = JsonEncoder()
            val wrt = BufferedWriter(FileWriter(file.absolutePath, false))
            wrt.write(encoder.encode(stateBean) + result)
            wrt.flush()
            wrt.close()
        } catch (e: Exception) {
            Log2.error("updateFileContent : " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Restarts the thread if stopRecord ended it, then queues an upload pass behind any pending
     * writes, so their lines are in the files before those files are zipped.
     */
    fun uploadLocalFile(context: Context) {
        try {
            initRecordThread(context)
            handler?.sendEmptyMessage(4)
        } catch (e: Exception) {
            Log2.error("uploadLocalFile : " + e.message)
            e.printStackTrace()
        }
    }

}
