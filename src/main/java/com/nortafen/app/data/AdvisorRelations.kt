package com.nortafen.app.data

/** An advisor's linked product: the market's own product model serves the advisor screens too. */
typealias AdvisorProduct = Product

/** What one advisor is linked to (Advisors.relations): newest products, every product count, cases, solutions, posts. */
data class AdvisorRelations(
    val products: List<AdvisorProduct> = emptyList(),
    val totalProducts: Int = 0,
    val cases: List<CaseHit> = emptyList(),
    val solutions: List<SolutionHit> = emptyList(),
    val posts: List<AdvisorPost> = emptyList(),
) {
    fun isEmpty(): Boolean =
        products.isEmpty() && totalProducts == 0 && cases.isEmpty() && solutions.isEmpty() && posts.isEmpty()
}
