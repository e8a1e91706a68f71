/*
 * Extension helpers that show non-cancelable alert dialogs, URL-encode text as UTF-8 and fix an
 * activity's orientation. Each dialog helper builds on the receiving context, sets the message and
 * a single negative button, then sets the title on the created dialog before showing it. The
 * helpers differ only in what that button does: close, crash or run a callback.
 */
package edu.talrorex.connectingtomyfuture.misc

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import edu.talrorex.connectingtomyfuture.R
import java.net.URLEncoder

fun Context.showDismissAlertWith(title:String, message:String) {
    val alertDialog = AlertDialog.Builder(this)
    alertDialog.setMessage(message)
            .setCancelable(false)
            .setNegativeButton(this.getString(R.string.dismiss)){
                dialod, _ ->
                dialod.cancel()
            }
    val alert = alertDialog.create()
    alert.setTitle(title)
    alert.show()
}

/**
 * The dismiss button is the only way out, because back and outside taps are disabled, so every
 * path out of this dialog ends the app.
 */
fun Context.showCrashAlertWith(title:String, message:String) {
    val alertDialog = AlertDialog.Builder(this)
    val clickListener = DialogInterface.OnClickListener {
            dialog,i ->
        when(i){
            //dismissing the dialog deliberately crashes the app with the message
            DialogInterface.BUTTON_NEGATIVE -> throw RuntimeException(message)
        }
    }
    alertDialog.setMessage(message)
            .setCancelable(false)
            .setNegativeButton(this.getString(R.string.dismiss), clickListener)
    val alert = alertDialog.create()
    alert.setTitle(title)
    alert.show()
}

/**
 * The dialog closes itself on the button press, and callBack then runs, so the caller decides what
 * happens next.
 */
fun Context.showDismissAlertWithCallback(title:String, message:String, callBack: () -> Unit) {
    val alertDialog = AlertDialog.Builder(this)
    val clickListener = DialogInterface.OnClickListener {
            _,_ -> callBack()
    }
    alertDialog.setMessage(message)
            .setCancelable(false)
            .setNegativeButton(this.getString(R.string.ok), clickListener)
    val alert = alertDialog.create()
    alert.setTitle(title)
    alert.show()
}

fun Context.encode(stringValue:String):String {
    return URLEncoder.encode(stringValue,"UTF-8")
}

/**
 * false selects landscape and true selects portrait, so free rotation is never requested.
 */
fun Activity.setOrientation(isPortraitOnly:Boolean){
    this.requestedOrientation = if (!isPortraitOnly)
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    else
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
