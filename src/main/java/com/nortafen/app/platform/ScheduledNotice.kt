/*
 * Holds one notice's ID, trigger time in milliseconds, title and text.
 */
package com.nortafen.app.platform

data class ScheduledNotice(
    val id: String,
    val triggerAtMillis: Long,
    val title: String,
    val text: String
)
