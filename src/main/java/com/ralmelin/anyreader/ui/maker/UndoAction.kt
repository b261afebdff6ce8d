/*
 * Wraps PdfMakerViewModel.undo as a no-argument function, so it can be passed as a callback.
 */
package com.ralmelin.anyreader.ui.maker

internal class UndoAction(private val vm: PdfMakerViewModel) : () -> Unit { override fun invoke() = vm.undo() }
