/*
 * Outcome of loading a Markdown file: still loading, the parsed blocks, or an error message.
 */
package com.ralmelin.anyreader.ui.viewer.markdown

internal sealed interface MdState {
    data object Loading : MdState
    data class Loaded(val blocks: List<MarkdownParser.Block>) : MdState
    data class Error(val message: String) : MdState
}
