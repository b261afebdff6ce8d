/*
 * Forwards each no-argument invocation to PdfMakerViewModel.tableRemoveRow, with no state of its
 * own.
 */
package com.ralmelin.anyreader.ui.maker

internal class TableRemoveRowAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.tableRemoveRow()
}
