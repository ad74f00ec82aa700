/*
 * Three internal screen modes, with no behaviour attached to them.
 */
package com.nortafen.app.ui.screens

internal enum class Mode { FORM, SENT, LIST }
