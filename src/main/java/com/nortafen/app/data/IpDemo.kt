/*
 * Two compile-time boolean constants, the first true and the second false.
 */
package com.nortafen.app.data

object IpDemo {
    const val ENABLED = true
    const val SHOW_EMPTY = false
}
