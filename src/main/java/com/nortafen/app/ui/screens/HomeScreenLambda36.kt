package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composer

/**
 * Holds handlers, actions and four dirty Int values for a composable body that takes a Composer
 * and a changed Int.
 */
class HomeScreenLambda36(
    val `$firstHandler`: Function1<*, *>,
    val `$secondHandler`: Function1<*, *>,
    val `$firstAction`: () -> Unit,
    val `$thirdHandler`: Function1<*, *>,
    val `$secondAction`: () -> Unit,
    val `$fourthHandler`: Function1<*, *>,
    val `$thirdAction`: () -> Unit,
    val `$fourthAction`: () -> Unit,
    val `$fifthAction`: () -> Unit,
    val `$sixthAction`: () -> Unit,
    val `$fifthHandler`: Function1<*, *>,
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The dirty values go through unchanged after the held values, then composer and changed
        // last; the order must match homeScreenLambda36's parameters.
        homeScreenLambda36(this.`$firstHandler`,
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
        this.`$sixteenthAction`,
        this.`$$dirty`,
        this.`$$dirty1`,
        this.`$$dirty2`,
        this.`$$dirty3`,composer,changed)
    }
}
