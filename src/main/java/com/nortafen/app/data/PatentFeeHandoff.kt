/*
 * Passes one patent-fee prefill from a producer to a later reader through a single in-memory slot;
 * from builds the prefill out of an IpRight, put stores it and take hands it out once.
 */
package com.nortafen.app.data

object PatentFeeHandoff {
    data class Prefill(
        val patentNo: String = "",
        val name: String = "",
        val owner: String = "",
        val typeKey: String? = null,      // invention | utility | design
        val applyDate: String? = null,
        val grantDate: String? = null,
        val qualificationId: Long = 0,
    )

    private var pending: Prefill? = null

    fun put(p: Prefill) { pending = p }
    /**
     * Returns null if nothing was put or it was already taken, and a second put before take
     * overwrites the first.
     */
    fun take(): Prefill? = pending.also { pending = null }

    fun from(ip: IpRight): Prefill =
        Prefill(
            patentNo = ip.regNo, name = ip.name, owner = ip.registrant,
            typeKey = when {
                // Checks run in order, so a category matching several keywords takes the first; a
                // blank PATENT category counts as invention, and other misses give null.
                ip.category.contains("外观") -> "design"
                ip.category.contains("实用") -> "utility"
                ip.category.contains("发明") || (ip.kind == IpKind.PATENT && ip.category.isBlank()) -> "invention"
                else -> null
            },
            applyDate = ip.applyDate, grantDate = ip.grantDate, qualificationId = ip.id,
        )
}
