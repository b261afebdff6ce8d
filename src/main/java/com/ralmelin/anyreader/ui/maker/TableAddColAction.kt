/*
 * Wraps PdfMakerViewModel.tableAddCol as a plain () -> Unit callback for the caller.
 */
package com.ralmelin.anyreader.ui.maker

internal class TableAddColAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.tableAddCol()
}
