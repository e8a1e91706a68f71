/*
 * Stand-in for com.github.chrisbanes:PhotoView, which no registry serves: its PhotoView is handed
 * on to the served fork io.getstream:photoview.
 */
package com.github.chrisbanes.photoview

typealias PhotoView = io.getstream.photoview.PhotoView
