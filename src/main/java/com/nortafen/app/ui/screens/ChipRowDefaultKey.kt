/*
 * Function object that maps any chip label to a null key.
 */
package com.nortafen.app.ui.screens

private object ChipRowDefaultKey : (String) -> Any? {
    override fun invoke(p1: String): Any? = null

}
