/*
 * Carries a password together with the numeric id and name of a project.
 */
package com.nortafen.app.ui.screens

internal data class InviteScan(val password: String, val projectId: Long, val projectName: String)
