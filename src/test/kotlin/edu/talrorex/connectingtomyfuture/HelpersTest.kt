/*
 * Checks the misc helpers and a few models. OnSwipeTouchListener is fed synthetic touch streams,
 * the Activity alert extensions are shown and answered, encode and setOrientation are called, and
 * Video, VideosJSONList and Section go through Parcel round trips. Touch streams come from swipes,
 * with steps spreading a displacement evenly over timed events. Dialog tests click a button and
 * then idle the main looper, so dismissals and callbacks run before the assertions.
 */
package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import edu.talrorex.connectingtomyfuture.misc.OnSwipeTouchListener
import edu.talrorex.connectingtomyfuture.misc.encode
import edu.talrorex.connectingtomyfuture.misc.setOrientation
import edu.talrorex.connectingtomyfuture.misc.showCrashAlertWith
import edu.talrorex.connectingtomyfuture.misc.showDismissAlertWith
import edu.talrorex.connectingtomyfuture.misc.showDismissAlertWithCallback
import edu.talrorex.connectingtomyfuture.models.Section
import edu.talrorex.connectingtomyfuture.models.Video
import edu.talrorex.connectingtomyfuture.models.VideoJSONItem
import edu.talrorex.connectingtomyfuture.models.VideosJSONList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /** The directions a finger's path from (0, 0) through its points reports, one point each 20 ms. */
    private fun swipes(vararg path: Pair<Float, Float>): List<String> {
        // Each callback appends its direction, so the result also shows how many swipes fired.
        val seen = mutableListOf<String>()
        val listener = OnSwipeTouchListener(app, object : OnSwipeTouchListener.OnSwipeInterface {
            override fun onSwipeRight() { seen.add("right") }
            override fun onSwipeLeft() { seen.add("left") }
            override fun onSwipeTop() { seen.add("top") }
            override fun onSwipeBottom() { seen.add("bottom") }
        })
        val view = View(app)
        val start = SystemClock.uptimeMillis()
        val points = listOf(0f to 0f) + path
        // Point 0 is DOWN, the last point is UP and the rest are MOVE. Every event shares start as
        // its down time, is shifted by 300 px and is stamped i * 20 ms later.
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            listener.onTouch(view, MotionEvent.obtain(start, start + i * 20L, action, 300 + x, 300 + y, 0))
        }
        return seen
    }

    /**
     * Splits (dx, dy) into count equal cumulative points that end at the full displacement:
     * steps(200f, 40f, 5) gives (40, 8), (80, 16) up to (200, 40), which swipes spreads over 100
     * ms.
     */
    private fun steps(dx: Float, dy: Float, count: Int) = (1..count).map { it * dx / count to it * dy / count }.toTypedArray()

    @Test
    fun flingsPastTheThresholdsSwipeByTheirDominantDirection() {
        // Each path travels 200 px on one axis and 40 on the other; the larger axis picks the
        // direction, and negative values give left and top.
        assertEquals(listOf("right"), swipes(*steps(200f, 40f, 5)))
        assertEquals(listOf("left"), swipes(*steps(-200f, 40f, 5)))
        assertEquals(listOf("bottom"), swipes(*steps(40f, 200f, 5)))
        assertEquals(listOf("top"), swipes(*steps(-40f, -200f, 5)))
    }

    /**
     * Both pass only while the listener needs more than 90 px of travel and more than 80 px/s of
     * speed; 100 steps of 20 ms make the 160 px path take 2 s.
     */
    @Test
    fun shortOrSlowFlingsSwipeNothing() {
        // 90 px, fast
        assertEquals(emptyList<String>(), swipes(*steps(90f, 0f, 3)))
        // 160 px at 80 px/s
        assertEquals(emptyList<String>(), swipes(*steps(160f, 0f, 100)))
    }

    private fun screen(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Idling the main looper runs what the click posted, such as the dismissal or a callback,
     * before the caller asserts.
     */
    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun alertsShowTheirTextAndAnswerTheirButton() {
        val screen = screen()

        screen.showDismissAlertWith("Title", "Message")
        val dismiss = shownAlerts().single()
        assertEquals("Title", dismiss.title())
        assertEquals("Message", dismiss.message())
        assertEquals(text(R.string.dismiss), dismiss.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dismiss.press(AlertDialog.BUTTON_NEGATIVE)
        // The dismiss button closes the alert, so no alert is left showing.
        assertTrue(shownAlerts().isEmpty())

        var answered = false
        screen.showDismissAlertWithCallback("Saved", "All done") { answered = true }
        // The callback alert labels its button with the ok string and runs the lambda when the
        // button is pressed.
        shownAlerts().single().apply { assertEquals(text(R.string.ok), getButton(AlertDialog.BUTTON_NEGATIVE).text) }.press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(answered)

        screen.showCrashAlertWith("Broken", "cannot go on")
        val crash = shownAlerts().single { it.title() == "Broken" }
        // Pressing the crash alert's button throws a RuntimeException that carries the alert's
        // message.
        assertEquals("cannot go on", assertThrows(RuntimeException::class.java) { crash.press(AlertDialog.BUTTON_NEGATIVE) }.message)
    }

    @Test
    fun encodeGivesFormEncodingAndOrientationIsSet() {
        // Form encoding turns a space into + and percent-escapes &, = and @.
        assertEquals("a+b%26c%3Dd%40e.example", app.encode("a b&c=d@e.example"))

        val screen = screen()
        // true requests portrait and false requests landscape.
        screen.setOrientation(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        screen.setOrientation(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
    }

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel after reading.
     */
    private fun <T> roundTrip(value: android.os.Parcelable, creator: android.os.Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun parcelablesSurviveAParcel() {
        assertEquals(Video("Soft Skills", "soft_skills"), roundTrip(Video("Soft Skills", "soft_skills"), Video.CREATOR))
        // A null title must come back as null.
        assertEquals(Video(null, "soft_skills"), roundTrip(Video(null, "soft_skills"), Video.CREATOR))
        // The empty list checks that entries with no items are kept.
        val list = VideosJSONList(mapOf("salon" to listOf(VideoJSONItem("Soft Skills", "soft_skills", "mp4")), "empty" to emptyList()))
        assertEquals(list, roundTrip(list, VideosJSONList.CREATOR))

        val section = Section("Skills", 11, arrayListOf(Section("Hard Skills", 12, arrayListOf())))
        val intent = roundTrip(Intent().putExtra("mySection", section), Intent.CREATOR)
        // The Intent's extras need this class loader to find Section when they are unparcelled.
        intent.setExtrasClassLoader(Section::class.java.classLoader)
        assertEquals(section, intent.getParcelableExtra<Section>("mySection"))
    }
}
