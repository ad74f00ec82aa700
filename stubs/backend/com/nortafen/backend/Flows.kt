// Stand-in backend (not the real service): the five action flows the app invokes through
// fz_invoke_action_flow_default_by_latest_version, each doing its work on the store.
package com.nortafen.backend

import org.json.JSONObject

object Flows {
    private val store get() = Backend.store

    fun run(me: JSONObject, id: String, a: JSONObject): JSONObject = when (id) {
        "8201b7f4-78e8-4cca-bed5-093e3184d804" -> joinProject(me, a)
        "abe8f4cd-e170-4005-8027-0fec6d02dc06" -> switchProfile(me, a)
        "cd65e012-423d-4070-9ae4-e6e7d26ae785" -> createOrder(me, a)
        "6e86f709-e088-49b8-a012-3bee0743c8f9" -> obj("ddid" to Rest.renewOrder(me, store.byId(BIZ, a.opt("ywid"))
            ?: throw Fail("business ${a.opt("ywid")} not found"), a.optString("note"), a.optString("phone")).optLong("id"))
        "e2fda9a8-c536-4544-8f72-f26c70405b3d" -> realName(me, a)
        else -> throw Fail("action flow $id not found")
    }

    /** Join by project password: 2 = joined, 3 = already a member, 1 = no project has that password. */
    private fun joinProject(me: JSONObject, a: JSONObject): JSONObject {
        val pw = a.optString("argsmdyi5uyk").trim()
        val p = store.rows(PROJECT).firstOrNull { pw.isNotEmpty() && str(it, "ud_xiangmumima_080a72") == pw } ?: return obj("argsmdyi8j75" to 1)
        if (store.find(MEMBER, "account_id" to me.opt("id"), MEMBER_PROJECT to p.opt("id")).isNotEmpty()) return obj("argsmdyi8j75" to 3)
        store.insert(MEMBER, obj("account_id" to me.opt("id"), MEMBER_PROJECT to p.opt("id"), "ud_shoujihao_7cd753" to me.opt("phoneNumber"), "role" to "client"))
        return obj("argsmdyi8j75" to 2)
    }

    /** Makes a profile bound to the caller its default one. */
    private fun switchProfile(me: JSONObject, a: JSONObject): JSONObject {
        if (a.optString("action") != "switch") throw Fail("SWITCH_FAIL: unknown action '${a.optString("action")}'")
        val pid = a.optLong("profileId")
        if (pid <= 0 || store.byId(PROFILE, pid) == null) throw Fail("NO_PROFILE")
        if (pid !in Rest.myProfileIds(me)) throw Fail("NOT_BOUND")
        me.put(DEFAULT_PROFILE, pid)
        return obj("ok" to true, "profileId" to pid)
    }

    /** An unpaid order for a priced SKU (price × quantity), with a business and/or project when asked. */
    private fun createOrder(me: JSONObject, a: JSONObject): JSONObject {
        val prod = store.byId("chanpin", a.opt("product_id")) ?: throw Fail("product ${a.opt("product_id")} not found")
        if (prod.opt("ud_shifouxiajia_b9ce4d") == false) throw Fail("product ${prod.opt("id")} is not on sale")
        val sku = store.find("chanpinguige", "id" to a.opt("spec_id"), "chanpin_id" to prod.opt("id")).firstOrNull()
            ?: throw Fail("spec ${a.opt("spec_id")} does not belong to product ${prod.opt("id")}")
        val price = dbl(sku.opt("ud_xiaoshoujie_27079d"))
        if (price <= 0) throw Fail("this spec has no price, please ask for a quote")
        val qty = a.optInt("quantity", 1).coerceAtLeast(1)
        val profile = Rest.profileOf(me)
        val name = str(prod, "chanpinmingcheng")
        val order = Rest.newOrder(me, obj("ud_fenlei_005b78" to "商城订单", "ud_dingdanjine_6302b6" to price * qty,
            PRODUCT_FK to prod.opt("id"), "ud_guige_886a0d" to sku.optLong("id").toString(), "ud_chanpinshuliang_2553ca" to qty,
            "ud_zhifufangshi_66c148" to a.optString("payment_method"), "ud_shoujihao_e71b02" to a.optString("beizhu")))
        val biz = if (!a.optBoolean("cjyw")) null else store.insert(BIZ, obj("ud_yewumingcheng_8a5887" to name,
            "ud_yewuzhuangtai_eafc5b" to "待开通", "ud_yewujine_7bc862" to price * qty, "xinyonghuxinxi_id" to profile?.opt("id"),
            "ud_chanpinguanli_chanpinguanli_d635a2" to prod.opt("id"), "biz_type" to "APPLICATION", "renew_amount" to price, "updated_at" to now()))
        biz?.let { order.put(ORDER_BIZ, it.opt("id")) }
        if (a.optBoolean("cjxm")) {
            val p = store.insert(PROJECT, obj("ud_xiangmumingcheng_b42245" to name, "ud_xiangmuzhuangtai_bf3b1c" to "未开始",
                "ud_xiangmujindu_5e9801" to 0, "chanpin_id" to prod.opt("id"), "xinyonghuxinxi_id" to profile?.opt("id"),
                "yewu_id" to biz?.opt("id"), "ud_xiangmumima_080a72" to randomCode(6), "updated_at" to now()))
            biz?.put("xiangmu_id", p.opt("id"))
            order.put("xiangmu_id", p.opt("id"))
            store.insert(MEMBER, obj("account_id" to me.opt("id"), MEMBER_PROJECT to p.opt("id"), "ud_shoujihao_7cd753" to me.opt("phoneNumber"), "role" to "client"))
        }
        return obj("argsms84eo7l" to order.optLong("id"), "ddid" to order.optLong("id"))
    }

    /** Creates or updates the caller's profile for the credit code (verified when the licence registry knows it) and makes it the default one. */
    private fun realName(me: JSONObject, a: JSONObject): JSONObject {
        val name = a.optString("gsmc").trim()
        val code = a.optString("sfbh").trim().uppercase()
        if (name.isEmpty() || code.isEmpty()) throw Fail("company name and credit code are required")
        val known = store.rows("licence").any { str(it, "regNum") == code && str(it, "name") == name }
        val p = store.find(PROFILE, "account_id" to me.opt("id")).firstOrNull { str(it, "ud_shuihao_76507e") == code }
            ?: store.insert(PROFILE, obj("account_id" to me.opt("id"), "ud_jifen_c11842" to 0, "ud_zhanghuyue_58efe0" to 0))
        p.put("ud_gongsimingcheng_83f069", name).put("ud_shuihao_76507e", code).put("ud_shenqingrenleixing_d35677", a.optString("lx").ifBlank { "企业" })
            .put("ud_shoujihao_b9d0bd", a.optString("phone")).put("ud_gongsidizhi_a0be0f", a.optString("address"))
            .put("yingyezhizhao_id", a.opt("yyzz") ?: JSONObject.NULL).put("ud_shimingrenzhengzhuangtai_94f5a9", known)
        me.put(DEFAULT_PROFILE, p.opt("id"))
        return obj("profileId" to p.optLong("id"))
    }
}
