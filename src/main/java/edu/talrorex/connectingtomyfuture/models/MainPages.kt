package edu.talrorex.connectingtomyfuture.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Pages grouped under one language value.
 */
@Parcelize
data class MainPages(
        val language: String,
        val pages: ArrayList<Page>
): Parcelable
