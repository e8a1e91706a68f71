/*
 * Holds page content in memory and searches it. fetchContentJSON must run first. It reads the
 * whole stream, parses it with Gson and keeps the pages of one dictionary entry, chosen by device
 * language. searchForContent then scans those pages case-insensitively and builds snippets around
 * the first hit on each page.
 */
package edu.talrorex.connectingtomyfuture.model_controllers

import com.google.gson.Gson
import edu.talrorex.connectingtomyfuture.models.ContentJSON
import edu.talrorex.connectingtomyfuture.models.Page
import edu.talrorex.connectingtomyfuture.models.SearchResult
import java.io.InputStream
import java.util.Locale

object ContentJSONController {

    private var pages:ArrayList<Page> = arrayListOf()

    /**
     * Returns false on a read or parse failure, and in that case the previously loaded pages stay
     * in place.
     */
    fun fetchContentJSON(stream: InputStream):Boolean{

        val jsonString: String = try{
            stream.bufferedReader().use{
                it.readText()
            }
        }catch(e:Exception){
            print(e)
            print(e.localizedMessage)
            return false
        }

        return try{
            val gson = Gson()
            // A Spanish display language selects entry 1, and every other language gets entry 0.
            pages = if(Locale.getDefault().displayLanguage == "espa\u00f1ol"){
                gson.fromJson(jsonString,ContentJSON::class.java).dictionary[1].pages
            }else{
                gson.fromJson(jsonString,ContentJSON::class.java).dictionary[0].pages
            }
            true

        }catch(e:Exception){
            print(e)
            print(e.localizedMessage)
            false
        }
    }

    /**
     * Returns null for an empty query, when nothing is loaded, or when no page matches; otherwise
     * it returns one result per matching page.
     */
    fun searchForContent(query:String):ArrayList<SearchResult>?{
        if(query == ""){
            return null
        }else if (pages.isNotEmpty()){
            var result:ArrayList<SearchResult>? = null
            for(page in pages){
                if(page.content.contains(query,true)){
                    val startIndex = page.content.indexOf(query,0,true)
                    val endIndex = startIndex+query.length
                    var prefaceIndex = 0
                    var postIndex = page.content.length
                    // Example: a hit at index 50 of length 5 in a 100-char page gives a preface of
                    // 20..50, a match of 50..55 and a follow-up of 55..85. Near either end, the
                    // window stops at the page edge.
                    if(startIndex > 30){
                        prefaceIndex = startIndex - 30
                    }
                    if(page.content.length - endIndex > 30){
                        postIndex = endIndex + 30
                    }
                    val preFace = page.content.substring(prefaceIndex, startIndex)
                    val middleParag = page.content.substring(startIndex, endIndex)
                    val followUp = page.content.substring(endIndex, postIndex)
                    if(result != null){
                        result.add(SearchResult(page, arrayOf(preFace, middleParag, followUp)))
                    }else{
                        result = arrayListOf(SearchResult(page, arrayOf(preFace, middleParag, followUp)))
                    }
                }
            }
            return result
        }else{
            return null
        }
    }
}
