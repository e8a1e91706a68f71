/*
 * Carries a video's optional label and required file tag across Android Parcel boundaries.
 * writeToParcel writes label then fileTag, and CREATOR reads them back in that same order, so both
 * sides must change together. Equality compares both fields, and the hash sums their hashes, using
 * 0 for a null label. Reading asserts that fileTag is non-null, which holds for parcels written
 * here because fileTag cannot be null.
 */
package edu.talrorex.connectingtomyfuture.models

import android.os.Parcel
import android.os.Parcelable

data class Video(val label:String?, val fileTag: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeString(fileTag)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Video

        if (label != other.label) return false
        if (fileTag != other.fileTag) return false

        return true
    }

    override fun hashCode(): Int {
        return (label?.hashCode() ?: 0) + fileTag.hashCode()
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Video> =
                object : Parcelable.Creator<Video> {
                    override fun createFromParcel(parcel: Parcel): Video {
                        val label = parcel.readString()
                        val fileTag = parcel.readString()!!
                        return Video(label, fileTag)
                    }

                    override fun newArray(size: Int): Array<Video?> {
                        // use standard array helpers
                        return arrayOfNulls(size)
                    }
                }
    }
}
