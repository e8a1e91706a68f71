/*
 * Login activity that checks an email and password against a remote API and, on success, records
 * the login and opens TableOfContents. Tapping submit builds a form-encoded post body and runs
 * MakeAPICallAsyncTask on a new thread pool. The task's callback parses the reply as JSON and
 * passes it to handleLoginCallback. The _canSegue flag blocks repeat submissions while a request
 * is in flight; it is reset on resume, on a validation failure and when the callback runs.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.api_calls.MakeAPICallAsyncTask
import edu.talrorex.connectingtomyfuture.misc.encode
import edu.talrorex.connectingtomyfuture.misc.showDismissAlertWith
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class LoginScreen : AppCompatActivity() {
    /**
     * False from a submit tap until the reply is handled, so taps during a request do nothing;
     * onResume sets it back to true when the user returns to this screen.
     */
    private var _canSegue = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_screen)


        findViewById<EditText>(R.id.loginScreenEmailEditText).setSingleLine()
        findViewById<EditText>(R.id.loginScreenPasswordEditText).setSingleLine()
        findViewById<EditText>(R.id.loginScreenPasswordEditText).setInputType(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD);
        findViewById<EditText>(R.id.loginScreenPasswordEditText).setTransformationMethod(
            PasswordTransformationMethod.getInstance());


        setOnClickListeners()

    }

    override fun onResume() {
        super.onResume()

        _canSegue = true
    }

    private fun setOnClickListeners() {
        val textColor = Color.parseColor("#ffffff")
        findViewById<Button>(R.id.loginSubmitButton).setTextColor(textColor)


        findViewById<Button>(R.id.loginSubmitButton).setOnClickListener {


            if (_canSegue) {
                _canSegue = false


                val email = findViewById<EditText>(R.id.loginScreenEmailEditText).text
                val password = findViewById<EditText>(R.id.loginScreenPasswordEditText).text


                // Empty fields never reach the network, and the flag is reopened so the user can
                // retry after the alert.
                if (email.isEmpty() || password.isEmpty()) {
                    _canSegue = true
                    // Dismiss Dialogbox
                    val alertTitle = getString(R.string.uh_oh)
                    val message = getString(R.string.invalid_username_and_password)

                    showDismissAlertWith(alertTitle, message)
                    return@setOnClickListener
                } else {
                    // An 8-character password gets a dash after its fourth character, so abcd1234
                    // becomes abcd-1234 before encoding. This edits the field's own Editable, so
                    // the dash also shows on screen; a second tap then sees 9 characters and adds
                    // nothing.
                    if (password.length == 8) {
                        password.insert(4, "-")
                    }

                    // The body is key=value pairs joined by &: fixed appKey and action values,
                    // plus the email and password passed through encode.
                    val appKeyString = "appKey=CONNECTING_TO_MY_FUTURE"
                    val action = "&action=verify"
                    val emailString = "&email=${encode(email.toString())}"
                    val passwordString = "&password=${encode(password.toString())}"

                    val postData = "${appKeyString}${action}${emailString}${passwordString}"


                    findViewById<ProgressBar>(R.id.loginScreenProgressBar).visibility = View.VISIBLE

                    // Each submit creates its own pool of 5 to 20 threads, and idle threads, core
                    // ones included, end after 60 seconds; postData is the task's single argument.
                    MakeAPICallAsyncTask { result ->
                        findViewById<ProgressBar>(R.id.loginScreenProgressBar).visibility = View.INVISIBLE

                        // No answer (null), or an answer that is not JSON, is handed on as null, so
                        // handleLoginCallback shows the connection-issue alert.
                        val jsonResult = result?.let { try { JSONObject(it) } catch (e: JSONException) { null } }

                        handleLoginCallback(jsonResult)
                    }.executeOnExecutor(
                        ThreadPoolExecutor(
                            5,
                            20,
                            60000,
                            TimeUnit.MILLISECONDS,
                            LinkedBlockingDeque<Runnable>()
                        ).apply { allowCoreThreadTimeOut(true) }, postData
                    )
                }
            }
        }
    }


    /**
     * Reopens submissions first, then shows the connection alert when the reply is null or has no
     * "code".
     */
    internal fun handleLoginCallback(jsonResult: JSONObject?) {
        _canSegue = true

        if (jsonResult == null) {
            // ABORT
            val alertTitle = getString(R.string.uh_oh)
            val message = getString(R.string.connection_issue)

            showDismissAlertWith(alertTitle, message)
            return
        }


        val code_value : Any

        if(jsonResult.has("code")) {
            code_value = jsonResult.get("code")
        }
        else {
            // ABORT
            val alertTitle = getString(R.string.uh_oh)
            val message = getString(R.string.connection_issue)

            showDismissAlertWith(alertTitle, message)
            return
        }

        // Only a code equal to the integer 200 counts as success; code_value is the raw object
        // from get, so a string "200" would not match.
        if (code_value == 200) {
            // Mark as logged in and segue to content

            val sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
            )

            // apply updates the preferences in memory at once and writes to disk in the
            // background, so the launch below does not wait on storage.
            with(sharedPref.edit()) {
                putBoolean(getString(R.string.isLoggedIn), true)
                apply()
            }

            val launchTOC = Intent(this, TableOfContents::class.java)
            startActivity(launchTOC)
        } else if(jsonResult.has("message")){
            // ABORT
            val msg = jsonResult.get("message").toString()
            val alertTitle = getString(R.string.following_error_occurred)
            showDismissAlertWith(alertTitle, msg)
        } else {
            // ABORT
            val alertTitle = getString(R.string.uh_oh)
            val message = getString(R.string.connection_issue)

            showDismissAlertWith(alertTitle, message)
            return
        }
    }
}
