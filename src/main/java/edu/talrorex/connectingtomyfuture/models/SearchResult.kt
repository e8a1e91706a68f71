package edu.talrorex.connectingtomyfuture.models

/**
 * A page that matched a search; content holds the text before the match, the match and the text
 * after it.
 */
class SearchResult(
        val page: Page,
        val content: Array<String>
)
