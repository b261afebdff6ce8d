/*
 * Forwards each no-argument invocation to PdfMakerViewModel.splitSelectedCells, with no state of
 * its own.
 */
package com.ralmelin.anyreader.ui.maker

internal class SplitSelectedCellsAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.splitSelectedCells()
}
