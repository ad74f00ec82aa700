package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable

/**
 * Holds HomeScreen's handlers and actions (in its parameter order) and four dirty Int values, and
 * composes HomeScreen with them.
 */
class HomeScreenCall(
    val `$firstHandler`: (Long) -> Unit,
    val `$secondHandler`: (Long) -> Unit,
    val `$firstAction`: () -> Unit,
    val `$thirdHandler`: (String) -> Unit,
    val `$secondAction`: () -> Unit,
    val `$fourthHandler`: (String) -> Unit,
    val `$thirdAction`: () -> Unit,
    val `$fourthAction`: () -> Unit,
    val `$fifthAction`: () -> Unit,
    val `$sixthAction`: () -> Unit,
    val `$fifthHandler`: (Long) -> Unit,
    val `$seventhAction`: () -> Unit,
    val `$eighthAction`: () -> Unit,
    val `$ninthAction`: () -> Unit,
    val `$tenthAction`: () -> Unit,
    val `$eleventhAction`: () -> Unit,
    val `$twelfthAction`: () -> Unit,
    val `$thirteenthAction`: () -> Unit,
    val `$fourteenthAction`: () -> Unit,
    val `$fifteenthAction`: () -> Unit,
    val `$sixteenthAction`: () -> Unit,
    val `$$dirty`: Int,
    val `$$dirty1`: Int,
    val `$$dirty2`: Int,
    val `$$dirty3`: Int,
) {
    @Composable
    operator fun invoke() {
        // The held values go positionally; the order must match HomeScreen's parameters.
        HomeScreen(this.`$firstHandler`,
        this.`$secondHandler`,
        this.`$firstAction`,
        this.`$thirdHandler`,
        this.`$secondAction`,
        this.`$fourthHandler`,
        this.`$thirdAction`,
        this.`$fourthAction`,
        this.`$fifthAction`,
        this.`$sixthAction`,
        this.`$fifthHandler`,
        this.`$seventhAction`,
        this.`$eighthAction`,
        this.`$ninthAction`,
        this.`$tenthAction`,
        this.`$eleventhAction`,
        this.`$twelfthAction`,
        this.`$thirteenthAction`,
        this.`$fourteenthAction`,
        this.`$fifteenthAction`,
        this.`$sixteenthAction`)
    }
}
