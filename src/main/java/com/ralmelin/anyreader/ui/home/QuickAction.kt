/*
 * A labeled shortcut tied to one file kind and its MIME strings.
 */
package com.ralmelin.anyreader.ui.home

import com.ralmelin.anyreader.data.FileKind

class QuickAction(val label: String, val kind: FileKind, val mimes: Array<String>)
