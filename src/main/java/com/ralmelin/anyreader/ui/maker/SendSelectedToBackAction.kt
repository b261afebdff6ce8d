/*
 * Wraps PdfMakerViewModel.sendSelectedToBack as a plain () -> Unit callback for the caller.
 */
package com.ralmelin.anyreader.ui.maker

internal class SendSelectedToBackAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.sendSelectedToBack()
}
