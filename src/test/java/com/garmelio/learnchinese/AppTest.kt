package com.garmelio.learnchinese

import android.app.Activity
import android.widget.TextView
import backend.BackendServer
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import evalserver.EvalServer
import launcher.RobotHost
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Base of the app's tests: the stand-in servers on this machine, and the robot host under Robolectric. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Set once per JVM and never reset, so every later test reuses the same two servers and
         * the system properties that point at them.
         */
        private var started = false

        /**
         * Keeps two test classes that set up at the same moment from starting a second pair of
         * servers.
         */
        @Synchronized
        fun startServers() {
            if (started) return
            // Port 0 lets the OS pick a free port. start returns the port it bound, so the URL is
            // built from that.
            System.setProperty("learnchinese.server", "http://127.0.0.1:${BackendServer.start(0)}/")
            System.setProperty("altemex.evalServer", "127.0.0.1:${EvalServer.start(0)}")
            started = true
        }
    }

    @Before
    fun setUpHost() {
        startServers()
        freshProcess()
        // Runs after the caches are emptied, so the host never starts up on data left by an
        // earlier test.
        RobotHost.prepare()
    }

    /** Each test is a new start of the app: the process-wide caches begin empty. */
    private fun freshProcess() {
        // The field is static, hence the null receiver. With it unset, the next getInstance builds
        // a fresh instance.
        SPUtils::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DataBusUtils.getBookDataList().clear()
        (DataBusUtils::class.java.getDeclaredField("coursesDataMap").apply { isAccessible = true }
            .get(DataBusUtils) as HashMap<*, *>).clear()
        DataBusUtils.getWordRecordMap().clear()
        DataBusUtils.getPhraseRecordMap().clear()
        DataBusUtils.clearDialogueRecord()
    }

    @After
    fun releaseSpeech() {
        RobotHost.closeAll()
        TtsAndAsrPresenter.getInstance().release()
    }

    /** Waits up to [ms] for [check] to hold, letting time pass on the main looper. */
    fun waitFor(ms: Long = 10000, check: () -> Boolean): Boolean {
        var waited = 0L
        // The check runs before any idling, so a condition that already holds costs no clock time.
        // With ms = 10000 there are at most 100 idles of 100 ms, then one last check.
        while (!check()) {
            if (waited >= ms) return false
            RobotHost.idle(100)
            waited += 100
        }
        return true
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
