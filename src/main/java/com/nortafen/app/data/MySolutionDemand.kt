/*
 * Plain record pairing a demand id with its title and status.
 */
package com.nortafen.app.data

data class MySolutionDemand(
    val id: Long,
    val title: String,
    val status: String,
)
