/*
 * A template choice with an id, a display label and a description.
 */
package com.ralmelin.anyreader.ui.home

data class TemplateOption(val id: String, val label: String, val description: String)
