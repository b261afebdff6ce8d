/*
 * Builds a VIEW intent that carries the uri and mime type and wraps it in a system chooser titled
 * Open with. When startActivity throws ActivityNotFoundException, it shows a short toast instead.
 */
package com.ralmelin.anyreader.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Hands [uri] to another app through a chooser, typed as [mime] and with read access granted.
 * Where no app can take it, a toast says so instead of a crash.
 */
fun openWithAnotherApp(context: Context, uri: Uri, mime: String) {
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        // Without this flag, a receiving app that holds no permission of its own for a content uri
        // could not read it.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // createChooser carries the read grant over to the chooser intent.
        context.startActivity(Intent.createChooser(view, "Open with"))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show()
    }
}
