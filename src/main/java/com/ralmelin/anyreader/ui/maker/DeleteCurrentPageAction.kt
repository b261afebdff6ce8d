/*
 * Forwards each no-argument invocation to PdfMakerViewModel.deleteCurrentPage and returns its
 * result.
 */
package com.ralmelin.anyreader.ui.maker

internal class DeleteCurrentPageAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.deleteCurrentPage()
}
