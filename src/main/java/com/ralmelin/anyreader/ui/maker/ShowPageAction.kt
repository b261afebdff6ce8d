/*
 * Passes the received page index unchanged to PdfMakerViewModel.showPage and does no range check.
 */
package com.ralmelin.anyreader.ui.maker

internal class ShowPageAction(private val vm: PdfMakerViewModel) : (Int) -> Unit {
    override fun invoke(idx: Int) = vm.showPage(idx)
}
