/*
 * Exercises LoginScreen against a local StandInServer started before each test. It covers a
 * correct sign-in, a rejected one, an empty field, a stopped server, a non-JSON reply and a reply
 * with no code. Replies arrive asynchronously, so tests poll with waitUntil for an alert or a
 * started activity before asserting. The empty-field case is checked at once, because the alert is
 * already up.
 */
package edu.talrorex.connectingtomyfuture

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import edu.talrorex.connectingtomyfuture.view_controllers.main.LoginScreen
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun startServer() = StandInServer.start()

    /**
     * Builds a fresh resumed LoginScreen, types into both fields and presses submit, leaving the
     * waiting to the caller.
     */
    private fun submit(email: String, password: String): LoginScreen {
        val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginScreenEmailEditText).setText(email)
        login.findViewById<EditText>(R.id.loginScreenPasswordEditText).setText(password)
        login.findViewById<Button>(R.id.loginSubmitButton).performClick()
        return login
    }

    /**
     * Waits until at least one alert is shown and returns the newest.
     */
    private fun waitForAlert(): android.app.AlertDialog {
        waitUntil { shownAlerts().isNotEmpty() }
        return shownAlerts().last()
    }

    @Test
    fun rightPasswordMarksLoggedInAndOpensTableOfContents() {
        // The user types 8 characters; the app sends them as GOAL-2020, as the account holds it.
        val login = submit("student@school.example", "GOAL2020")

        // The next activity starts only after the server's reply is handled.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(TableOfContents::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(prefs().getBoolean(text(R.string.isLoggedIn), false))
        // The progress bar is hidden again once the reply is handled.
        assertEquals(View.INVISIBLE, login.findViewById<ProgressBar>(R.id.loginScreenProgressBar).visibility)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = submit("student@school.example", "GOAL2021")

        val alert = waitForAlert()
        assertEquals(text(R.string.following_error_occurred), alert.title())
        assertEquals("The email or password is incorrect.", alert.message())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(prefs().getBoolean(text(R.string.isLoggedIn), false))
    }

    @Test
    fun emptyFieldShowsUhOhAndSendsNothing() {
        val login = submit("student@school.example", "")

        // No wait is needed because the alert is already showing right after the click.
        val alert = shownAlerts().single()
        assertEquals(text(R.string.uh_oh), alert.title())
        assertEquals(text(R.string.invalid_username_and_password), alert.message())
        assertEquals(View.INVISIBLE, login.findViewById<ProgressBar>(R.id.loginScreenProgressBar).visibility)
    }

    @Test
    fun serverDownShowsConnectionIssueWithoutCrash() {
        // The server is restarted in finally so it runs again after this test even when an
        // assertion fails.
        StandInServer.stop()
        try {
            val login = submit("student@school.example", "GOAL2020")

            val alert = waitForAlert()
            assertEquals(text(R.string.uh_oh), alert.title())
            assertEquals(text(R.string.connection_issue), alert.message())
            assertNull(shadowOf(login).nextStartedActivity)
        } finally {
            StandInServer.start()
        }
    }

    @Test
    fun pageInsteadOfJsonShowsConnectionIssueAndAllowsAnotherTry() {
        withStandInSetting("stand-in.sign-in.page", "<html><body>Down for maintenance</body></html>") {
            val login = submit("student@school.example", "GOAL2020")

            assertEquals(text(R.string.connection_issue), waitForAlert().message())
            // A second press produces a second alert, showing that the button still works after
            // the failed reply.
            login.findViewById<Button>(R.id.loginSubmitButton).performClick()
            waitUntil { shownAlerts().size == 2 }
        }
    }

    @Test
    fun replyWithoutCodeShowsConnectionIssue() {
        val login = Robolectric.buildActivity(LoginScreen::class.java).setup().get()

        // Calls the reply handler directly with JSON that has no code, without involving the
        // server.
        login.handleLoginCallback(JSONObject("{\"message\":\"no code\"}"))

        assertEquals(text(R.string.connection_issue), shownAlerts().single().message())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
