/*
 * Host stand-in: starts the app the way a device's launcher does, under Robolectric. Run with
 * `mvn -q test -Dtest=StartApp`; it starts the server stand-in, launches the manifest's launcher activity, saves a picture
 * of its screen to target/start-screen.png and prints the texts on screen, dialogs included.
 */
package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StandInServer.start()
        // a device's external storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = launchApp()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(android.graphics.Canvas(bitmap))
        val picture = File("target/start-screen.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Started ${activity.javaClass.simpleName}; picture in ${picture.path}")
        printTexts(screen)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("Dialog:")
            printTexts(it.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

/** Starts the manifest's launcher activity with the launcher's intent, as a device's launcher does. */
fun launchApp(): Activity {
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
}
