/*
 * Stand-in for the robot's desktop: starts WelcomeActivity with the desktop's extras (openId and name,
 * from -DopenId and -Dname) against the running stand-in back end, then prints each screen the app
 * reaches, with its title and visible texts. Run it as the README says; it is no test.
 */
package launcher

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.garmelio.learnchinese.activities.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        RobotHost.prepare()
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java)
        System.getProperty("openId")?.let { intent.putExtra("openId", it) }
        System.getProperty("name")?.let { intent.putExtra("name", it) }
        var activity: android.app.Activity? = RobotHost.start(WelcomeActivity::class.java, intent)
        val screens = Integer.getInteger("screens", 10)
        var shown = 0
        while (activity != null && shown < screens) {
            RobotHost.idle(1000)
            println("== ${activity.javaClass.simpleName}: ${activity.title}")
            RobotHost.visibleTexts(activity).forEach { println("   $it") }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
                println("   [dialog]")
                dialog.window?.decorView?.let { RobotHost.visibleTextsOf(it).forEach { t -> println("   $t") } }
            }
            shown++
            if (shown < screens) activity = RobotHost.follow(activity)
        }
    }
}
