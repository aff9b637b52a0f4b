/*
 * Replays a recorded user session inside an activity. start() stores the context, starts a
 * background HandlerThread, builds a DefaultRecordManager from a list of line matchers and posts
 * message 2 carrying the archive path. On that thread the archive is fetched, unzipped and
 * replayed: data beans set screen info and fire the start-game callback, and touch beans are
 * dispatched into the current activity. While recording, onActivityResumed stores the activity,
 * adds TouchView and PathView overlays and pads the content by the safe top. release() ends the
 * manager, quits the thread and clears the shared references and flags.
 */
package app.playrecord

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.bean.BaseRecordBean
import app.bean.ScreenBean
import app.common.Callback
import app.common.Log2
import app.common.PathView
import app.common.VoidCallback
import app.dialog.StopDialog
import app.matcher.LineMatcher
import app.matcher.LineMatcherB
import app.matcher.LineMatcherC
import app.matcher.LineMatcherD
import app.matcher.PrefixLineMatcher
import app.record.DefaultRecordManager
import app.record.RecordManager
import app.storage.createFile
import app.storage.downloadFile
import app.storage.getFilePath
import app.storage.unzip
import app.touch.TouchView
import app.userdata.UserContextBean
import org.json.JSONObject

class ScreenRecorder {
    /**
     * Implemented in readZipDataFromUser and passed to recordManager.replay, which delivers the
     * finish, data and touch events.
     */
    interface RecordCallback {
        fun onFinish(recordFinishedBean: BaseRecordBean)
        fun onData(recordDataBean: BaseRecordBean)
        fun onTouch(recordTouchBean: BaseRecordBean)
    }

    private var recordThread: HandlerThread? = null
    private var handler: Handler? = null
    private var recordCount: Int = 0
    /**
     * Emptied or created anew on every start(), like recordBeans and recordCount.
     */
    private var timestamps: SparseArray<Long>? = null
    private val recordBeans: ArrayList<BaseRecordBean> by lazy { ArrayList() }
    private var screenInfo: ScreenBean? = null
    private var recordFinishCallback: VoidCallback? = null
    private var recording = false
    private var touchView: TouchView? = null
    private var pathView: PathView? = null
    private var activity: Activity? = null
    /**
     * Keeps attachTouchView to one build until release() resets it, even if a different activity
     * resumes.
     */
    private var touchViewReady = false
    private val actionList: ArrayList<LineMatcher> by lazy { ArrayList() }
    private var recordManager: RecordManager? = null
    private var context: Context? = null
    /**
     * Holds the content view that already got the safe-top padding, so applyTopPadding can compare
     * by identity.
     */
    private var paddedContent: View? = null
    private var startGameCallback: Callback<BaseRecordBean>? = null
    private var eventCallback: Callback<BaseRecordBean>? = null

    // Reads the user's record archive on the record thread (message 2).
    private inner class RecordHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            when (message.what) {
                2 -> {
                    // The key must match the one start() puts into the bundle.
                    val userPath = message.data.getString("userUrl")
                    readZipDataFromUser(userPath)
                }
            }
        }
    }

    private fun readZipDataFromUser(userPath: String?) {
        // Returns with no replay and no finish callback when there is no path, or after release()
        // has cleared context. The local copy keeps a later release() from clearing it mid-read.
        val context = this.context
        if (userPath.isNullOrEmpty() || context == null) return
        Log2.debug("start asyncReadZipDataFromUser")
        // Runs on the record thread's looper, so the download and unzip block only that thread.
        val zipFile = downloadFile(userPath, context, userPath)
        unzip(zipFile, context)
        // A null path skips the replay, and the finish callback and activity finish never run.
        val txtPath = context.getFilePath("unzip").createFile()
        if (txtPath != null) {
            recordManager?.replay(txtPath, object : RecordCallback {
                override fun onFinish(recordFinishedBean: BaseRecordBean) {
                    // The activity is read when replay ends, so it is the last one stored by
                    // onActivityResumed, or null after release().
                    recordFinishCallback?.call()
                    activity?.finish()
                }

                override fun onData(recordDataBean: BaseRecordBean) {
                    // Data beans of any other type are ignored.
                    if (recordDataBean !is UserContextBean) return
                    val dataBean: UserContextBean = recordDataBean
                    val extraJson: JSONObject? = dataBean.extraJson()
                    if (extraJson != null) {
                        // A missing key reads as empty text, which is not parsed.
                        val screenJsonStr: String? = extraJson.optString("screen")
                        if (!screenJsonStr.isNullOrEmpty()) {
                            // attachTouchView and applyTopPadding return early while this is null,
                            // so overlays appear only on a resume after it is set.
                            screenInfo = ScreenBean.fromJson(JSONObject(screenJsonStr))
                        }
                        val questionJsonStr: String? = extraJson.optString("question")
                        if (!questionJsonStr.isNullOrEmpty()) {
                            dataBean.updateQuestions(JSONObject(questionJsonStr))
                        }
                        // Fires whenever extraJson exists, even if neither key was present.
                        startGameCallback?.call(recordDataBean)
                    }
                }

                override fun onTouch(recordTouchBean: BaseRecordBean) {
                    // Replayed touches go through the activity's normal dispatch, and the raw bean
                    // goes to eventCallback.
                    activity?.dispatchTouchEvent(recordTouchBean.toMotionEvent())
                    eventCallback?.call(recordTouchBean)
                }
            })
        }
    }

    private fun applyTopPadding(activity: Activity) {
        // Example: safeTop 48 with paddingTop 0 gives paddingTop 48; resuming the same content
        // view then stops at the identity check.
        val safeTop = screenInfo?.safeTop() ?: return
        if (safeTop <= 0) return
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        // Padded once per content view, so resuming the same activity does not add it again.
        if (content === paddedContent) return
        content.setPadding(content.paddingLeft, content.paddingTop + safeTop, content.paddingRight,
            content.paddingBottom)
        paddedContent = content
    }

    private fun showStopDialog(activity: Activity) {
        val stopDialog = StopDialog(activity)
        stopDialog.setQuitCallback(object : VoidCallback {
            override fun call() {
                stopDialog.dismiss()
                // Quit pauses, stops the shared PlayRecordManager and closes the activity; Finish
                // only asks the manager to finish; Pause leaves the dialog open.
                suspendRecord()
                PlayRecordManager.getInstance().stop()
                activity.finish()
            }
        })
        stopDialog.setFinishCallback(object : VoidCallback {
            override fun call() {
                stopDialog.dismiss()
                finishRecord()
            }
        })
        stopDialog.setPauseCallback(object : VoidCallback {
            override fun call() {
                suspendRecord()
            }
        })
        // Android cannot show a window for a finishing or destroyed activity, so the dialog is
        // skipped then.
        if (activity.isFinishing || activity.isDestroyed) return
        stopDialog.show()
    }

    private fun initActions() {
        // Matchers go in this order into the list DefaultRecordManager receives.
        actionList.add(LineMatcherB())
        actionList.add(LineMatcherC())
        actionList.add(LineMatcherD())
        actionList.add(PrefixLineMatcher())
    }

    private fun startRecordThread() {
        // A non-null handler means the thread is already started; HandlerThread.start() throws if
        // called twice.
        if (recordThread == null) recordThread = HandlerThread("recordThread")
        if (handler != null) return
        recordThread?.start()
        // getLooper() waits until the new thread has prepared its looper.
        val looper = recordThread?.looper ?: return
        handler = RecordHandler(looper)
    }

    private fun initRecordManager() {
        recordManager = DefaultRecordManager(actionList)
    }

    private fun attachTouchView(activity: Activity) {
        if (touchViewReady) return
        if (screenInfo == null) return
        val content = activity.findViewById<View>(android.R.id.content)
        if (content != null) {
            // The content view and its first child must be ViewGroups; the TouchView fills that
            // child and sits above its siblings through translationZ 10.
            val contentParent = (content as ViewGroup).getChildAt(0) as ViewGroup
            // Non-null because of the check at the top.
            val safeTop = screenInfo!!.safeTop()
            val touchView = TouchView(activity)
            this.touchView = touchView
            touchView.setSafeTop(safeTop)
            contentParent.addView(touchView)
            touchView.setTranslationZ(10f)
            val lp = touchView.layoutParams
            lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
            touchView.layoutParams = lp
        }
        // The PathView is built even when no content view is found.
        pathView = PathView(activity)
        pathView?.init()
        // PathView's suspend callback resumes the manager, and its stop callback opens the stop
        // dialog.
        pathView?.setOnSuspend( object  : VoidCallback {
            override fun call() {
                resumeRecord()
            }
        })
        pathView?.setOnStop( object : VoidCallback{
            override fun call() {
                showStopDialog(activity)
            }

        })
        touchViewReady = true
        Log2.debug("TouchPathView init success")
    }

    fun suspendRecord() {
        recordManager?.pause()
    }



    fun release() {
        // Clearing recording first makes later onActivityResumed calls return at once.
        recording = false
        recordManager?.end()
        // Dropping the handler before quitSafely stops start-side code from posting to a dying
        // looper; messages already due still run.
        handler = null
        recordThread?.quitSafely()
        recordThread = null

        activity = null
        // With context cleared, a pending readZipDataFromUser returns without replaying.
        context = null
        paddedContent = null
        pathView?.release()
        pathView = null
        actionList.clear()
        recordManager = null
        touchViewReady = false
    }

    fun onActivityResumed(activity: Activity?) {
        // Ignored until start() sets recording.
        if (recording.not()) return
        this.activity = activity

        if (activity != null) {
            attachTouchView(activity)
            applyTopPadding(activity)
        }
    }


    fun isRecording(): Boolean {
        return recording
    }

    fun resumeRecord() {
        recordManager?.resume()
    }


    /**
     * Returns this for chaining with the callback setters.
     */
    fun start(context: Context, userPath: String?): ScreenRecorder {
        recordBeans.clear()
        if (timestamps == null) {
            timestamps = SparseArray<Long>()
        }else{
            timestamps?.clear()
        }
        Log2.info("record url : $userPath")
        this.context = context
        recording = true
        recordCount = 0
        startRecordThread()
        initActions()
        // The manager is built before the message is posted, so the record thread finds it when
        // replay begins.
        initRecordManager()
        val message = Message.obtain()
        message.what = 2
        val bundle = Bundle()
        bundle.putString("userUrl", userPath)
        message.data = bundle
        // If the thread produced no looper, the handler stays null and the message is dropped.
        handler?.sendMessage(message)
        return this
    }

    fun finishRecord() {
        recordManager?.finish()
    }

    fun setRecordFinishCallback(recordScreenFinishCallback: VoidCallback): ScreenRecorder {
        this.recordFinishCallback = recordScreenFinishCallback
        return this
    }

    fun setStartGameCallback(startGameCallback: Callback<BaseRecordBean>): ScreenRecorder {
        this.startGameCallback = startGameCallback
        return this
    }

    /**
     * Drawing errors are printed, not rethrown; before the overlay exists this does nothing.
     */
    fun dispatchTouchEvent(ev: MotionEvent) {
        try {
            touchView?.drawTouch(ev)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Separate from start(): start() loads and replays the archive, while this only calls start on
     * the manager.
     */
    fun startRecord() {
        recordManager?.start()
    }
}
