package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Holds the lists, states, handlers and actions one LazyListScope content block needs, so the
 * block can be passed where a Function1<LazyListScope, Unit> is expected.
 */
class HomeScreenLambda35(
    val `$firstList`: List<*>,
    val `$secondList`: List<*>,
    val `$thirdList`: List<*>,
    val `$fourthList`: List<*>,
    val `$firstState`: MutableState<*>,
    val `$firstHandler`: Function1<*, *>,
    val `$firstAction`: () -> Unit,
    val `$secondAction`: () -> Unit,
    val `$thirdAction`: () -> Unit,
    val `$fourthAction`: () -> Unit,
    val `$fifthAction`: () -> Unit,
    val `$sixthAction`: () -> Unit,
    val `$seventhAction`: () -> Unit,
    val `$eighthAction`: () -> Unit,
    val `$ninthAction`: () -> Unit,
    val `$secondHandler`: Function1<*, *>,
    val `$secondState`: MutableState<*>,
    val `$thirdState`: MutableState<*>,
    val `$fourthState`: MutableState<*>,
    val `$fifthState`: MutableState<*>,
    val `$thirdHandler`: Function1<*, *>,
    val `$sixthState`: MutableState<*>,
    val `$fourthHandler`: Function1<*, *>,
    val `$seventhState`: MutableState<*>,
    val `$tenthAction`: () -> Unit,
    val `$fifthHandler`: Function1<*, *>,
    val `$eighthState`: MutableState<*>,
    val `$ninthState`: MutableState<*>,
    val `$tenthState`: MutableState<*>,
    val `$eleventhState`: MutableState<*>,
    val `$twelfthState`: MutableState<*>,
    val `$fifthList`: List<*>,
    val `$eleventhAction`: () -> Unit,
    val `$thirteenthState`: MutableState<*>,
    val `$twelfthAction`: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Every call forwards the same values held in the fields.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and many share a type, so swapping two still compiles but wires
        // the wrong value; keep homeScreenLambda35's parameter order, with scope last.
        homeScreenLambda35(this.`$firstList`,
        this.`$secondList`,
        this.`$thirdList`,
        this.`$fourthList`,
        this.`$firstState`,
        this.`$firstHandler`,
        this.`$firstAction`,
        this.`$secondAction`,
        this.`$thirdAction`,
        this.`$fourthAction`,
        this.`$fifthAction`,
        this.`$sixthAction`,
        this.`$seventhAction`,
        this.`$eighthAction`,
        this.`$ninthAction`,
        this.`$secondHandler`,
        this.`$secondState`,
        this.`$thirdState`,
        this.`$fourthState`,
        this.`$fifthState`,
        this.`$thirdHandler`,
        this.`$sixthState`,
        this.`$fourthHandler`,
        this.`$seventhState`,
        this.`$tenthAction`,
        this.`$fifthHandler`,
        this.`$eighthState`,
        this.`$ninthState`,
        this.`$tenthState`,
        this.`$eleventhState`,
        this.`$twelfthState`,
        this.`$fifthList`,
        this.`$eleventhAction`,
        this.`$thirteenthState`,
        this.`$twelfthAction`,scope)
    }
}
