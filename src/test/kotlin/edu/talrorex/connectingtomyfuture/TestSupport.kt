package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import edu.talrorex.connectingtomyfuture.model_controllers.PDFController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

val app: Context get() = RuntimeEnvironment.getApplication()

fun text(id: Int): String = app.getString(id)

fun prefs() = app.getSharedPreferences(text(R.string.preference_file_key), Context.MODE_PRIVATE)

/** Runs the main looper until condition holds, for AsyncTasks that work on real threads. */
fun waitUntil(condition: () -> Boolean) {
    // 30 000 ms limit. check below throws IllegalStateException once it passes.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Runs block with a setting of the server stand-in (a system property) in force. */
fun withStandInSetting(name: String, value: String, block: () -> Unit) {
    // System properties are JVM-wide, so the server's threads see them. finally clears the
    // property even when block throws, so later tests get the defaults.
    System.setProperty(name, value)
    try {
        block()
    } finally {
        System.clearProperty(name)
    }
}

/** Waits for the AsyncTasks started with execute(), which run one after another, and posts their results. */
fun finishSerialAsyncTasks() {
    val done = CountDownLatch(1)
    // SERIAL_EXECUTOR runs tasks in order, so this one counts down only after every task queued
    // before it. Tasks queued later, for example from onPostExecute, are not waited for.
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    check(done.await(20, TimeUnit.SECONDS)) { "timed out" }
    // Runs the onPostExecute calls the finished tasks posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The alert dialogs on screen. */
fun shownAlerts(): List<AlertDialog> = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

fun AlertDialog.title(): String = shadowOf(this).title.toString()

fun AlertDialog.message(): String = shadowOf(this).message.toString()

/**
 * The newest shown dialog with that exact title, or null if there is none.
 */
fun alertTitled(title: String): AlertDialog? = shownAlerts().lastOrNull { it.title() == title }

/** The book downloaded from the server stand-in, as the splash screen does on first start. */
fun downloadBook() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    StandInServer.start()
    PDFController.downloadConnectingToMyFuturePDF(false, app) {}
    finishSerialAsyncTasks()
    check(PDFController.isDownloadComplete(app))
}

/** Draws a frame, as the device does after each change; Robolectric draws none by itself. */
fun drawFrame(activity: Activity) {
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Swipes the list's row at position away, as the user does, through the list's ItemTouchHelper. */
fun swipe(list: RecyclerView, position: Int) {
    layOut(list)
    // single() throws unless exactly one ItemTouchHelper is attached to the list.
    val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
    // mCallback is a private field of ItemTouchHelper, read by name.
    val callback: ItemTouchHelper.Callback = ReflectionHelpers.getField(helper, "mCallback")
    val row = list.findViewHolderForAdapterPosition(position)!!
    // Swipe directions sit in bits 8 to 15 of the flags. A LEFT swipe of 4 is stored as 4 shl 8 =
    // 0x400, and 0x400 shr 8 and LEFT = 4.
    check(callback.getMovementFlags(list, row) shr 8 and ItemTouchHelper.LEFT != 0) { "the row can't be swiped" }
    // The swipe is handed straight to the callback, with no drag or animation.
    callback.onSwiped(row, ItemTouchHelper.LEFT)
    shadowOf(Looper.getMainLooper()).idle()
}

private fun layOut(list: RecyclerView) {
    // measure(0, 0) is UNSPECIFIED with size 0. The 1000 x 2000 layout decides how many rows get
    // bound.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
}

/** The rows the list shows. */
fun rows(list: RecyclerView): List<View> {
    layOut(list)
    // Only the rows laid out within the 2000 px height are children. Rows below it are missing
    // from the result.
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The first text of each row the list shows, as on screen (in capitals where set). */
fun rowTexts(list: RecyclerView): List<String> = rows(list).map { row ->
    val text = (row as ViewGroup).children.filterIsInstance<TextView>().first()
    (text.transformationMethod?.getTransformation(text.text, text) ?: text.text).toString()
}
