/*
 * Wraps the view model's dynamic-color setter as a plain Boolean callback.
 */
package com.ralmelin.anyreader.ui.settings

class DynamicColorSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDynamicColor(enabled)
    }
}
