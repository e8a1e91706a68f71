package edu.talrorex.connectingtomyfuture.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * List of MainSections; Parcelable so it can be passed in a Bundle or Intent.
 */
@Parcelize
data class JSONDictionary(
    val dictionary: ArrayList<MainSections>
): Parcelable
