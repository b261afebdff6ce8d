/*
 * Forwards each no-argument invocation to PdfMakerViewModel.tableRemoveCol, with no state of its
 * own.
 */
package com.ralmelin.anyreader.ui.maker

internal class TableRemoveColAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.tableRemoveCol()
}
