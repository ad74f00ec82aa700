/*
 * Enumerates the two scenes, HOME and LIST.
 */
package com.nortafen.app.ui.screens

internal enum class AppScene { HOME, LIST }
