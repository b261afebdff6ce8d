/*
 * Forwards each no-argument invocation to PdfMakerViewModel.mergeSelectedCells, with no state of
 * its own.
 */
package com.ralmelin.anyreader.ui.maker

internal class MergeSelectedCellsAction(private val vm: PdfMakerViewModel) : () -> Unit {
    override fun invoke() = vm.mergeSelectedCells()
}
