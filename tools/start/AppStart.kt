package start

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import stubs.backend.BackendServer
import stubs.stream.TwitchStreamsServer

/**
 * The app's start on this machine, where Robolectric is Android: starts the backend stand-in and
 * points the app at it, creates the application from the manifest, starts the launcher activity,
 * follows the activities it starts and prints the screen it reaches. -Dtaps=id,id,... clicks the
 * views with those resource names in turn (id=text types; android:button1 is a dialog's button;
 * back presses Back; a disabled view ignores the tap), printing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = BackendServer()
        System.setProperty("ixritec.apiHost", server.start())
        val twitch = TwitchStreamsServer()
        System.setProperty("ixritec.twitchHost", twitch.start())
        val app = AppDriver()
        app.launch()
        println(app.screen())
        for (tap in System.getProperty("taps", "").split(",").filter { it.isNotBlank() }) {
            val opened = app.outside.size
            val ignored = if (app.tap(tap)) "" else ": the view is disabled, nothing happens"
            println("-- tap $tap$ignored\n" + app.screen() +
                app.outside.drop(opened).joinToString("") { "  opened for another app: $it\n" })
            if (app.stack.isEmpty()) break
        }
        server.stop()
        twitch.stop()
    }
}

/**
 * Drives the app as Android would: one stack of activities, each started intent given to a new
 * activity, each finished activity's result handed back to the one that asked for it.
 */
class AppDriver : ExternalResource() {
    val stack = ArrayList<ActivityController<out Activity>>()

    /** Intents for other apps' screens (mail, links, sharing, sign-in). */
    val outside = ArrayList<Intent>()

    val top: Activity get() = stack.last().get()

    private val shownDialog get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Starts the manifest's launcher activity. */
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's content providers as the app starts
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent))
        follow()
    }

    /**
     * Clicks the view with that resource name; "name=text" types the text into it instead, "back"
     * presses Back. A disabled view, or one under a disabled parent, ignores the click: false.
     */
    fun tap(idName: String): Boolean {
        if ('=' in idName) {
            val (name, text) = idName.split('=', limit = 2)
            top.findViewById<TextView>(top.resources.getIdentifier(name, "id", top.packageName)).text = text
            return true
        }
        if (idName == "back") {
            shownDialog?.onBackPressed() ?: top.onBackPressed()
            follow()
            return true
        }
        // "android:button1" names a framework id, such as a dialog's buttons
        val id = if (':' in idName) top.resources.getIdentifier(idName.replace(":", ":id/"), null, null)
            else top.resources.getIdentifier(idName, "id", top.packageName)
        val views = ArrayList<View>()
        shownDialog?.let { collect(it.window!!.decorView, id, views) }
        collect(top.window.decorView, id, views)
        val view = views.firstOrNull { it.hasOnClickListeners() && it.getGlobalVisibleRect(Rect()) }
            ?: views.firstOrNull { it.hasOnClickListeners() } ?: views.firstOrNull() ?: error("no view $idName on ${top.javaClass.simpleName}")
        if (generateSequence(view) { it.parent as? View }.any { !it.isEnabled }) return false
        view.performClick()
        follow()
        return true
    }

    private fun collect(view: View, id: Int, out: MutableList<View>) {
        if (!view.isShown) return
        if (view.id == id) out.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), id, out)
    }

    /** Gives each started intent an activity and each finished activity's result to its caller. */
    fun follow() {
        var moved = true
        var steps = 0
        while (moved) {
            // An app that keeps moving between its activities fails the run instead of hanging it
            check(++steps < 100) { "the app keeps moving between activities, now on ${top.javaClass.simpleName}" }
            settle()
            moved = false
            val current = stack.last()
            val shadow = shadowOf(current.get())
            // Robolectric hands the started intents back newest first: start them in their order
            for (started in generateSequence { shadow.nextStartedActivityForResult }.toList().asReversed()) {
                moved = true
                if (started.intent.component == null) {
                    // Another app's screen: it answers a request for a result with its own intent
                    outside.add(started.intent)
                    if (started.requestCode >= 0) shadow.receiveResult(started.intent, Activity.RESULT_OK, started.intent)
                    continue
                }
                if (started.intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                    stack.filter { !it.get().isFinishing }.forEach { it.get().finish() }
                }
                start(Robolectric.buildActivity(
                    Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java),
                    started.intent), started.requestCode)
            }
            if (moved) continue
            val finished = stack.lastOrNull { it.get().isFinishing }
            if (finished != null) {
                val index = stack.indexOf(finished)
                val activity = finished.get()
                val shadowFinished = shadowOf(activity)
                // Android pauses an activity once: one already paused under another is only stopped
                if ((activity as? AppCompatActivity)?.lifecycle?.currentState != Lifecycle.State.STARTED) finished.pause()
                finished.stop().destroy()
                stack.removeAt(index)
                val caller = stack.getOrNull(index - 1)
                val requestCode = requestCodes.remove(activity)
                if (caller != null && requestCode != null && requestCode >= 0 && !caller.get().isFinishing) {
                    shadowOf(caller.get()).receiveResult(
                        Intent().setComponent(activity.componentName),
                        shadowFinished.resultCode, shadowFinished.resultIntent)
                }
                // The activity under it comes back to the front
                stack.lastOrNull()?.takeIf { !it.get().isFinishing &&
                    (it.get() as? AppCompatActivity)?.lifecycle?.currentState == Lifecycle.State.STARTED }?.resume()
                moved = stack.isNotEmpty()
            }
        }
    }

    private val requestCodes = HashMap<Activity, Int>()

    /** As a rule of a test: at its end the app's activities close, as when its task goes away. */
    override fun after() = close()

    fun close() {
        val states = stack.associateWith { (it.get() as? AppCompatActivity)?.lifecycle?.currentState }
        stack.filter { states[it] == Lifecycle.State.RESUMED }.forEach { it.pause() }
        // The process counts as in the background a moment after its last activity paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (controller in stack.asReversed()) {
            if (states[controller] != Lifecycle.State.CREATED) controller.stop()
            controller.destroy()
        }
        stack.clear()
        settle()
    }

    /** Runs the main looper while background work (network calls) posts back to it. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        while (quiet < 4) {
            val working = Thread.getAllStackTraces().any { (thread, stack) ->
                (thread.name.startsWith("DefaultDispatcher") || thread.name.startsWith("OkHttp")) &&
                    stack.none { it.methodName == "getTask" || it.className.contains("ConnectionPool") ||
                        it.className.contains("CoroutineScheduler") && it.methodName.contains("ark") }
            }
            quiet = if (looper.isIdle && !working) quiet + 1 else 0
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
    }

    private fun start(controller: ActivityController<out Activity>, requestCode: Int = -1) {
        stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()
        stack.add(controller)
        requestCodes[controller.get()] = requestCode
        controller.setup()
    }

    private var toastsSeen = 0

    /** The activity on top, its fragments, the texts that are shown and a toast shown since the last screen. */
    fun screen(): String {
        if (stack.isEmpty()) return "no activity: the app has closed\n"
        val text = StringBuilder("activity: ${top.javaClass.name}\n")
        (top as? AppCompatActivity)?.supportFragmentManager?.let { fragments(it, text, "  ") }
        texts(top.window.decorView, text)
        shownDialog?.let {
            text.append("dialog:\n")
            texts(it.window!!.decorView, text)
        }
        if (ShadowToast.shownToastCount() > toastsSeen) text.append("toast: ${ShadowToast.getTextOfLatestToast()}\n")
        toastsSeen = ShadowToast.shownToastCount()
        return text.toString()
    }

    private fun fragments(manager: FragmentManager, out: StringBuilder, indent: String) {
        for (fragment in manager.fragments) {
            if (!fragment.isAdded) continue
            out.append("${indent}fragment: ${fragment.javaClass.name}\n")
            fragments(fragment.childFragmentManager, out, "$indent  ")
        }
    }

    private fun texts(view: View, out: StringBuilder) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.append("  text: ${view.text}\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }
}
