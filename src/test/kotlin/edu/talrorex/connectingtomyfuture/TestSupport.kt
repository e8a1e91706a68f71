package edu.talrorex.connectingtomyfuture

import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

val app: Context get() = RuntimeEnvironment.getApplication()

fun text(id: Int): String = app.getString(id)

fun prefs() = app.getSharedPreferences(text(R.string.preference_file_key), Context.MODE_PRIVATE)

/** Runs the main looper until condition holds, for AsyncTasks that work on real threads. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Waits for the AsyncTasks started with execute(), which run one after another, and posts their results. */
fun finishSerialAsyncTasks() {
    val done = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    check(done.await(20, TimeUnit.SECONDS)) { "timed out" }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The alert dialogs on screen. */
fun shownAlerts(): List<AlertDialog> = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

fun AlertDialog.title(): String = shadowOf(this).title.toString()

fun AlertDialog.message(): String = shadowOf(this).message.toString()

fun alertTitled(title: String): AlertDialog? = shownAlerts().lastOrNull { it.title() == title }
