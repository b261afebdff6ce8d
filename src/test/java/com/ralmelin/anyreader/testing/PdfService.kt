/*
 * Test-only setup that lets androidx.pdf open documents under Robolectric, by patching static SDK
 * extension fields and registering a live service binder. Call it before any screen that loads a
 * PDF is composed, as PdfReaderScreenTest does in its @Before.
 */
package com.ralmelin.anyreader.testing

import android.content.ComponentName
import android.content.Intent
import android.os.ext.SdkExtensions
import androidx.pdf.service.PdfDocumentServiceImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Does the system's part for androidx.pdf under Robolectric: reports the SDK extension level an
 * Android 15 device ships (13, which carries the PdfRenderer API the document service picks) and
 * hands the service's binder to bindService, which Robolectric otherwise answers with none.
 */
fun installPdfService() {
    // Every extension constant from R through V gets the same level, so whichever of them is read
    // sees 13.
    for (letter in listOf("R", "S", "T", "U", "V")) {
        ReflectionHelpers.setStaticField(SdkExtensions::class.java, "${letter}_EXTENSION_INT", 13)
    }
    val app = RuntimeEnvironment.getApplication()
    // setupService runs the service's onCreate, so the onBind call below returns a working binder.
    // The shadow then hands that binder to any bindService call that names this component.
    val service = Robolectric.setupService(PdfDocumentServiceImpl::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, PdfDocumentServiceImpl::class.java),
        service.onBind(Intent(app, PdfDocumentServiceImpl::class.java)),
    )
}
