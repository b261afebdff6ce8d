/*
 * Save-file picker contract whose MIME type is read from a mutable field each time the picker is
 * launched.
 */
package com.ralmelin.anyreader.ui.home

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/** A [ActivityResultContracts.CreateDocument] whose MIME type can change at runtime. */
class CreateDocumentDynamicMime :
    ActivityResultContracts.CreateDocument("application/octet-stream") {
    /**
     * Set before launching; createIntent replaces the type given to the superclass with this
     * value.
     */
    var mimeType: String = "application/octet-stream"

    override fun createIntent(context: Context, input: String): Intent {
        return super.createIntent(context, input).setType(mimeType)
    }
}
