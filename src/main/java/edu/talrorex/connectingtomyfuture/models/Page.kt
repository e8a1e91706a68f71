package edu.talrorex.connectingtomyfuture.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One page of the book's text: page is its PDF page index, content the text that search reads.
 */
@Parcelize
data class Page(
        val title: String,
        val page: Int,
        val content: String
): Parcelable
