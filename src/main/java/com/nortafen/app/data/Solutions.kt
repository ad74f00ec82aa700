/*
 * Fetches one solution record by id with the GraphQL query Q_DETAIL and turns the JSON into a
 * SolutionDetail. detail sends the query, and from reads the result. from builds three lists from
 * the nested arrays: text cards, product links and cases. It then takes h2 headings out of the
 * detail HTML, resolves a video URL with a fallback and splits the tag string. Each card goes to
 * banner text or to one category list by its cat value. No state is kept between calls, but
 * Q_DETAIL must select every key that from reads.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

/** 解决方案（sol）。 */
object Solutions {

    /** 方案详情：拆出“文案卡（按分类）/挑战痛点/相关产品/相关案例/标题与描述”。 */
    suspend fun detail(id: Long): SolutionDetail? {
        // optJSONObject gives null when "sol" is missing, JSON null or not an object, so detail
        // returns null instead of throwing.
        val result = Gql.call(Q_DETAIL, mapOf("id" to id), false)
        val o = result.optJSONObject("sol") ?: return null
        return from(o)
    }

    private fun from(o: JSONObject): SolutionDetail {
        // Cards keep the array order, which the query sorts by id ascending. Null entries are
        // skipped. A card is dropped only when both its trimmed title and trimmed desc are blank,
        // so a card with "  " as title and "" as desc is dropped.
        fun mapCard(list: JSONArray?): List<SolutionCard> {
            val out = ArrayList<SolutionCard>()
            if (list == null) {
                return out
            }
            var i = 0
            val n = list.length()
            while (i < n) {
                val c = list.optJSONObject(i)
                if (c != null) {
                    var title = Json.str(c, "ud_wenanbiaoti_e01b54").trim()
                    var desc = Json.str(c, "ud_wenanshuoming_d5cb6b").trim()
                    if (!(title.isBlank() && desc.isBlank())) {
                        out.add(
                            SolutionCard(
                                cat = Json.str(c, "ud_wenanfenlei_9e94e4").trim(),
                                title = title,
                                desc = desc,
                                imageUrl = c.optJSONObject("ud_beijingtu_2ddbf5")?.let { b -> Json.strOrNull(b, "url") },
                            ),
                        )
                    }
                }
                i++
            }
            return out
        }

        // Every card feeds bannerText and the four category filters below. A card whose cat
        // matches none of "banner", "挑战", "优势", "价值" or "规格" is read but never used.
        val cards = mapCard(o.optJSONArray("ud_wenan_44aa8f"))

        val products = ArrayList<SolutionProductRef>()
        val sp = o.optJSONArray("ud_chanpin002dfangan_709f9c")
        if (sp != null) {
            var i = 0
            val n = sp.length()
            while (i < n) {
                val link = sp.optJSONObject(i)
                // Link rows without a nested product, or whose product is off sale (the flag read as
                // Product.online), are skipped, so the product list can be shorter than the link array.
                val p = link?.optJSONObject("ud_chanpin_dca822")
                // The fallback true means a product with the flag missing or not boolean-like is
                // kept. Only an explicit false skips it.
                if (p != null && p.optBoolean("ud_shifouxiajia_b9ce4d", true)) {
                    val id = Json.long(p, "id")
                    val name = Json.str(p, "chanpinmingcheng").trim()
                    val desc = HtmlText.plain(Json.str(p, "chanpinjianjie"))
                    val cover = p.optJSONObject("ud_yasuoliebiaotu_41a820")?.let { c -> Json.strOrNull(c, "url") }
                    products.add(SolutionProductRef(id, name, desc, cover))
                }
                i++
            }
        }

        val cases = ArrayList<SolutionCaseRef>()
        val sc = o.optJSONArray("ud_xkehuanli_6fe4e5")
        if (sc != null) {
            var i = 0
            val n = sc.length()
            while (i < n) {
                val k = sc.optJSONObject(i)
                // Unlike products, cases have no on-sale check; only null or non-object entries
                // are skipped.
                if (k != null) {
                    val id = Json.long(k, "id")
                    val name = Json.str(k, "anlimingcheng").trim()
                    val desc = HtmlText.plain(Json.str(k, "anlijiajie"))
                    val pic = k.optJSONObject("anlipeitu")?.let { p -> Json.strOrNull(p, "url") }
                    cases.add(SolutionCaseRef(id, name, desc, pic))
                }
                i++
            }
        }

        val fanganxiangqingHtml = Json.str(o, "fanganxiangqing")
        // [\s\S]*? matches across newlines and stops at the first </h2>, [^>]* allows attributes,
        // and case is ignored. So "<H2 class=x>A<br>B</h2>" yields group "A<br>B" before
        // plain-text conversion. Blank results are dropped.
        val headingRegex = Regex("<h2[^>]*>([\\s\\S]*?)</h2>", RegexOption.IGNORE_CASE)
        val headingTitles = headingRegex.findAll(fanganxiangqingHtml)
            .map { HtmlText.plain(it.groupValues[1]) }
            .filter { it.isNotBlank() }
            .toList()

        // The uploaded video object's url wins. If the object or its url is absent, the plain
        // string field is used, with blank turned to null, and the final null becomes "" in the
        // result.
        val videoUrl =
            o.optJSONObject("ud_shipin_35197a")?.let { Json.strOrNull(it, "url") }
                ?: Json.str(o, "ud_shipindizhi_4039fc").ifBlank { null }

        // Splits on ASCII and full-width commas and semicolons and on 、. For example "A，B;; C"
        // gives "A", "B", "", " C", which trimming and filtering reduce to A, B, C.
        val tags = Json.str(o, "biaoqian")
            .split(",", "，", "、", ";", "；")
            .map { s -> s.trim() }
            .filter { s -> s.isNotBlank() }

        return SolutionDetail(
            id = Json.long(o, "id"),
            name = Json.str(o, "fanganmingcheng").trim(),
            intro = HtmlText.plain(Json.str(o, "fanganjianjie")),
            tags = tags,
            cover = o.optJSONObject("fanganpeitu")?.let { c -> Json.strOrNull(c, "url") },
            category = o.optJSONObject("fenlei")?.let { f -> Json.strOrNull(f, "hangyemingcheng") },
            points = headingTitles,
            bannerText = cards.firstOrNull { c -> c.cat == "banner" }?.title ?: "",
            pains = cards.filter { c -> c.cat == "挑战" },
            gains = cards.filter { c -> c.cat == "优势" },
            values = cards.filter { c -> c.cat == "价值" },
            specs = cards.filter { c -> c.cat == "规格" },
            products = products,
            cases = cases,
            archImage = o.optJSONObject("ud_jiejuefanganjiagoutu_2956c3")?.let { c -> Json.strOrNull(c, "url") },
            archIntro = HtmlText.plain(Json.str(o, "ud_jiagoujieshao_8f8887")),
            docUrl = Json.str(o, "ud_kaifawendang_f4088c").trim(),
            videoUrl = videoUrl ?: "",
        )
    }

    /** 方案详情主查询。 */
    private const val DOLLAR = "\$"
    /**
     * ${DOLLAR}id renders as $id in the query text, the variable bound from the map in detail. The
     * nested selections must match the keys that from reads, or those reads fall back to defaults.
     */
    private val Q_DETAIL =
        "query(${DOLLAR}id: bigint!) {\n" +
            "  sol: jiejuefangan_by_pk(id: ${DOLLAR}id) {\n" +
            "    id fanganmingcheng fanganjianjie fanganxiangqing biaoqian\n" +
            "    fanganpeitu { url }\n" +
            "    ud_jiejuefanganjiagoutu_2956c3 { url }\n" +
            "    ud_jiagoujieshao_8f8887\n" +
            "    ud_kaifawendang_f4088c\n" +
            "    ud_shipindizhi_4039fc\n" +
            "    ud_shipin_35197a { url }\n" +
            "    fenlei { id hangyemingcheng }\n" +
            "    ud_wenan_44aa8f(order_by: { id: asc }) {\n" +
            "      ud_wenanfenlei_9e94e4 ud_wenanbiaoti_e01b54 ud_wenanshuoming_d5cb6b\n" +
            "      ud_beijingtu_2ddbf5 { url }\n" +
            "    }\n" +
            "    ud_chanpin002dfangan_709f9c {\n" +
            "      ud_chanpin_dca822 {\n" +
            "        id chanpinmingcheng chanpinjianjie ud_shifouxiajia_b9ce4d\n" +
            "        ud_yasuoliebiaotu_41a820 { url }\n" +
            "      }\n" +
            "    }\n" +
            "    ud_xkehuanli_6fe4e5 { id anlimingcheng anlijiajie anlipeitu { url } }\n" +
            "  }\n" +
            "}"
}
