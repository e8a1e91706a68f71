package edu.talrorex.connectingtomyfuture.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Sections grouped under one language value.
 */
@Parcelize
data class MainSections(
    val language: String,
    val sections: ArrayList<Section>
): Parcelable
