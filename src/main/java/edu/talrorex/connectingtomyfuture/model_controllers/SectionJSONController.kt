/*
 * Reads a whole JSON stream and returns one MainSections entry, chosen by the device language.
 * Read and parse failures are printed to standard output and returned as null.
 */
package edu.talrorex.connectingtomyfuture.model_controllers

import com.google.gson.Gson

import edu.talrorex.connectingtomyfuture.models.JSONDictionary
import edu.talrorex.connectingtomyfuture.models.MainSections

import java.io.InputStream
import java.util.Locale

object SectionJSONController {
    fun fetchJSON(stream: InputStream): MainSections? {
        val gson = Gson()
        val jsonString: String
        try {
            // use closes the reader, and with it the stream, even when reading throws.
            jsonString = stream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            System.out.print(e)
            System.out.print(e.localizedMessage)
            return null
        }
        try {
            // Second entry holds the Spanish sections, first the default ones
            return if (Locale.getDefault().displayLanguage == "español") {
                gson.fromJson(jsonString, JSONDictionary::class.java).dictionary[1]
            } else {
                gson.fromJson(jsonString, JSONDictionary::class.java).dictionary[0]
            }
        } catch (e: Exception) {
            System.out.print(e)
            System.out.print(e.localizedMessage)
            return null
        }
    }
}
