/*
 * Wraps PdfMakerViewModel.tableAddRow as a plain () -> Unit callback for the caller.
 */
package com.ralmelin.anyreader.ui.maker

internal class TableAddRowAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.tableAddRow()
}
