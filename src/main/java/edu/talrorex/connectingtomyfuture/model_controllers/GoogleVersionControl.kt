/*
 * Compares the installed version name with the one reported for the Play Store listing and, when
 * they differ, offers to open the store. checkVersion starts GooglePlayVersionControlAsyncTask
 * with the web listing URL. Its callback reads this package's versionName and shows the prompt on
 * the UI thread.
 */
package edu.talrorex.connectingtomyfuture.model_controllers

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.api_calls.GooglePlayVersionControlAsyncTask
import edu.talrorex.connectingtomyfuture.misc.TAG
import org.jetbrains.anko.runOnUiThread

object GoogleVersionControl {

    private const val appPackageName = "edu.talrorex.connectingtomyfuture"
    private const val googlePlayDeepLink = "market://details?id=" + appPackageName
    private const val webPlayStore = "https://play.google.com/store/apps/details?id=" + appPackageName

    fun checkVersion(context:Context){
        // A null version from the task skips the whole check.
        GooglePlayVersionControlAsyncTask(webPlayStore, { newVersion:String? ->
            if(newVersion != null)
            try{
                val pInfo = context.packageManager.getPackageInfo(context.packageName,0)
                // This is plain string inequality, so any difference shows the prompt, not only a
                // newer store version.
                if(newVersion != pInfo.versionName){
                    // Dialogs must be shown from the UI thread, so building is posted there
                    // through Anko's runOnUiThread.
                    context.runOnUiThread{
                        val clickListener = DialogInterface.OnClickListener{ dialogInterface:DialogInterface, i:Int ->
                            try{
                                // Tries the market deep link first, and if no app can handle it,
                                // opens the web listing instead.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayDeepLink)))
                            }catch(e:ActivityNotFoundException){
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webPlayStore)))
                            }
                        }
                        val alertDialog = AlertDialog.Builder(context)
                        alertDialog.setTitle(context.getString(R.string.app_not_up_to_date))
                        alertDialog.setPositiveButton(R.string.update,clickListener)
                        alertDialog.setNegativeButton(R.string.dismiss,null)
                        alertDialog.create().show()
                    }
                }else {
                    Log.d(TAG, "app up to date!")
                }
            }catch(e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }).execute("")
    }
}
