/*
 * Shared log tag, list view-type codes and permission request code.
 */
package edu.talrorex.connectingtomyfuture.misc

const val TAG = "devtag"
const val NO_DATA_VIEW_TYPE = -4
const val DATA_VIEW_TYPE = -5

// Request code for WRITE_EXTERNAL_STORAGE
const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1
