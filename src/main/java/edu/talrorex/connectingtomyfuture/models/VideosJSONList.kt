/*
 * Wraps a map from string keys to lists of VideoJSONItem so it can be passed through a Parcel.
 * writeToParcel flattens it as the entry count, then for each entry the key, the list length and
 * each item as a Serializable. CREATOR reverses exactly that order into a mutable map of mutable
 * lists. The parcel carries no field names, so reader and writer must change together.
 */
package edu.talrorex.connectingtomyfuture.models

import android.os.Parcel
import android.os.Parcelable

data class VideosJSONList(
        val videos: Map<String, List<VideoJSONItem>>
        ) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(videos.size)

        videos.forEach { (key, value) ->
            out.writeString(key)

            out.writeInt(value.size)
            value.forEach {
                out.writeSerializable(it)
            }
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<VideosJSONList> =
                object : Parcelable.Creator<VideosJSONList> {
                    override fun createFromParcel(inp: Parcel): VideosJSONList {
                        // do your own casting
                        var vids = mutableMapOf<String, MutableList<VideoJSONItem>>()
                        val vidsKeysSize = inp.readInt()

                        // Example: {"a": [x, y]} is written as 1, "a", 2, x, y, and these two
                        // loops read it back in that order; an empty map is just the count 0.
                        for(i in 0 until vidsKeysSize) {
                            val key = inp.readString()!!

                            val valuesItemsSize = inp.readInt()
                            var vidsItems = mutableListOf<VideoJSONItem>()

                            for(k in 0 until valuesItemsSize){
                                val value = inp.readSerializable() as VideoJSONItem
                                vidsItems.add(value)
                            }

                            vids[key] = vidsItems
                        }

                        return VideosJSONList(vids)
                    }

                    override fun newArray(size: Int): Array<VideosJSONList?> {
                        // use standard array helpers
                        return arrayOfNulls(size)
                    }
                }
    }
}
