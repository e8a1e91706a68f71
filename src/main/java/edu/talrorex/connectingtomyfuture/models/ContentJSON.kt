package edu.talrorex.connectingtomyfuture.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * List of MainPages; Parcelable so it can be passed in a Bundle or Intent.
 */
@Parcelize
data class ContentJSON(
        val dictionary: ArrayList<MainPages>
) : Parcelable
