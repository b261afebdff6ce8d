package com.ralmelin.anyreader.data

/**
 * The user's theme choice. Stored by constant name, so renaming a constant loses a stored choice.
 * SYSTEM follows the device's dark setting.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
