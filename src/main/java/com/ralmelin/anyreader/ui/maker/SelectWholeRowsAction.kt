/*
 * Forwards each no-argument invocation to PdfMakerViewModel.selectWholeRows, with no state of its
 * own.
 */
package com.ralmelin.anyreader.ui.maker

internal class SelectWholeRowsAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.selectWholeRows()
}
