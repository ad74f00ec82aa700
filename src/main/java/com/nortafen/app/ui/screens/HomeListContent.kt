package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Product
import com.nortafen.app.data.SolutionHit
import com.nortafen.app.ui.components.HomeBannerSlide

/**
 * Holds the lists, states, handlers and actions one LazyListScope content block needs, so the
 * block can be passed where a Function1<LazyListScope, Unit> is expected.
 */
class HomeListContent(
    val `$firstList`: List<HomeBannerSlide>,
    val `$secondList`: List<String>,
    val `$thirdList`: List<SolutionHit>,
    val `$fourthList`: List<String>,
    val `$firstState`: MutableState<HomeModule>,
    val `$firstHandler`: (String) -> Unit,
    val `$firstAction`: () -> Unit,
    val `$secondAction`: () -> Unit,
    val `$thirdAction`: () -> Unit,
    val `$fourthAction`: () -> Unit,
    val `$fifthAction`: () -> Unit,
    val `$sixthAction`: () -> Unit,
    val `$seventhAction`: () -> Unit,
    val `$eighthAction`: () -> Unit,
    val `$ninthAction`: () -> Unit,
    val `$secondHandler`: (Long) -> Unit,
    val `$secondState`: MutableState<Boolean>,
    val `$thirdState`: MutableState<String>,
    val `$fourthState`: MutableState<Int>,
    val `$fifthState`: MutableState<List<Product>>,
    val `$thirdHandler`: (Long) -> Unit,
    val `$sixthState`: MutableState<List<SolutionHit>>,
    val `$fourthHandler`: (Long) -> Unit,
    val `$seventhState`: MutableState<List<CaseHit>>,
    val `$tenthAction`: () -> Unit,
    val `$fifthHandler`: (String) -> Unit,
    val `$eighthState`: MutableState<String>,
    val `$ninthState`: MutableState<Boolean>,
    val `$tenthState`: MutableState<String>,
    val `$eleventhState`: MutableState<Int>,
    val `$twelfthState`: MutableState<String>,
    val `$fifthList`: List<SolutionHit>,
    val `$eleventhAction`: () -> Unit,
    val `$thirteenthState`: MutableState<List<Product>>,
    val `$twelfthAction`: () -> Unit,
    val `$fourteenthState`: MutableState<NortafenApi.TodoCounts>,
    val `$thirteenthAction`: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Every call forwards the same values held in the fields.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and many share a type, so swapping two still compiles but wires
        // the wrong value; keep buildHomeItems' parameter order, with scope last.
        buildHomeItems(this.`$firstList`,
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
        this.`$twelfthAction`,
        this.`$fourteenthState`,
        this.`$thirteenthAction`)(scope)
    }
}
