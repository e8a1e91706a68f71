package edu.talrorex.connectingtomyfuture.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A section of the table of contents; start is the PDF page index it opens at.
 */
@Parcelize
data class Section(
    val title: String,
    val start: Int,
    val subSections: ArrayList<Section>
): Parcelable
