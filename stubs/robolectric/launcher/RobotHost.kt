/*
 * Stand-in for the robot that hosts the app, under Robolectric: the desktop that starts activities,
 * the user who grants permissions, the media player (every clip plays for a short fixed time), and the
 * microphone. Speech reaches the microphone by the plain rule of the recognizer stand-ins: the text's
 * UTF-8 bytes are the samples, and silence is zeros.
 */
package launcher

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.king.app.updater.service.DownloadService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import java.nio.ByteBuffer
import java.time.Duration

object RobotHost {
    const val CLIP_MS = 300

    private val pending = java.util.concurrent.ConcurrentLinkedQueue<Byte>()

    /** Grants the app's permissions, gives every media clip [CLIP_MS] of playback, and opens the microphone. */
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        )
        // the system binds the app-updater's download service when the app asks for it
        val download = Robolectric.buildService(DownloadService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DownloadService::class.java), download.onBind(Intent(app, DownloadService::class.java))
        )
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(CLIP_MS, 0) }
        pending.clear()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                for (i in 0 until size) audioData[offset + i] = pending.poll() ?: 0
                return size
            }

            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInBytes) buffer.put(pending.poll() ?: 0)
                return sizeInBytes
            }
        })
    }

    /** The child says [text]: its bytes reach the microphone, followed by silence. */
    fun speak(text: String) {
        text.toByteArray(Charsets.UTF_8).forEach { pending.add(it) }
    }

    private val started = ArrayList<ActivityController<*>>()

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val i = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        val controller = Robolectric.buildActivity(cls, i).also { started.add(it) }.create()
        // the system never starts or resumes a screen that finished in onCreate: it destroys it
        if (controller.get().isFinishing) return controller.destroy().also { started.remove(it) }.get()
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get()
    }

    /** The child answers the permission prompt that [activity] raised: the prompt pauses it, then it resumes. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity // the prompt itself
        val controller = started.first { it.get() === activity }.pause()
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        controller.resume()
    }

    /** Closes every screen started here, as the system does when the app's process ends. */
    fun closeAll() {
        started.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /** Lets [ms] of time pass on the main looper while worker threads run. */
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            left -= 50
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [activity] starts another activity, then starts that one as the desktop would. */
    fun follow(activity: Activity, timeoutMs: Long = 10000): Activity? {
        var waited = 0L
        while (waited < timeoutMs) {
            val next = shadowOf(activity).peekNextStartedActivity()
            if (next != null) {
                shadowOf(activity).nextStartedActivity
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                return start(cls, next)
            }
            if (activity.isDestroyed) return null
            idle(100)
            waited += 100
        }
        return null
    }

    /** The texts a person sees on [activity]. */
    fun visibleTexts(activity: Activity): List<String> = visibleTextsOf(activity.window.decorView)

    fun visibleTextsOf(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
