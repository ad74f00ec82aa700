// Stand-in backend (not the real service): the REST endpoints the app calls (business,
// patent, wallet, offline pay, WeChat login, share links, licence check, patent fees, distributor,
// IP sync, category names), the update check, uploads, payment pages and the AI proxy — all on the
// same store as the GraphQL stand-in.
package com.nortafen.backend

import org.json.JSONArray
import org.json.JSONObject

const val ORDER = "ud_dingdanliebiao_454923"
const val PROFILE = "ud_xinyonghuxinxi_814112"
const val BIZ = "ud_yewuguanli_0ebcfa"
const val PROJECT = "ud_xiangmuliebiao_8fc9ab"
const val MEMBER = "ud_yonghu002dxiangmu_4d7a08"
const val MEMBER_PROJECT = "ud_xiangmu_xiangmuliebiao_1c0b83"
const val TASK = "ud_renwu_098451"
const val LINK = "ud_account002dxinyonghuxinxi_2200f0"
const val DEFAULT_PROFILE = "ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7"
const val PRODUCT_FK = "ud_chanpinguanlix_chanpinguanli_8d09f8"
const val ORDER_BIZ = "ud_yewuguanli002dyewu_yewuguanli_9de4a6"

object Rest {
    private val store get() = Backend.store
    private const val MIN_WITHDRAW = 100.0

    fun route(r: Req): Res? {
        val p = r.path
        return when (r.host) {
            "www.service.example" -> when {
                p == "/app/version" -> version()
                p == "/api/solution/share/create" -> share(r)
                p.startsWith("/api/business/") -> business(r, p.removePrefix("/api/business/"))
                p.startsWith("/api/patent/") -> patent(r, p.removePrefix("/api/patent/"))
                p.startsWith("/api/recharge/") -> wallet(r, p.removePrefix("/api/recharge/"))
                p == "/api/offline-pay/submit" -> offlinePay(r)
                p.startsWith("/api/auth/wechat") -> wechat(r, p.removePrefix("/api/auth/wechat"))
                else -> null
            }
            "ai-api.nortafen.example" -> if (p == "/upload") Workspace.slice(r) else null
            "service.example" -> if (p == "/api/realname/verify-license") licence(r) else null
            "www.app-service.example" -> if (p == "/api/patent/mine") patentMine(r) else null
            "www.app-host.example" -> if (p.startsWith("/api/distributor/")) distributor(r, p.removePrefix("/api/distributor/")) else null
            "api.sync-service.example" -> if (p == "/api/ip/sync") ipSync(r) else null
            "www.shop-portal.example" -> if (p == "/api/business/category-map") categoryMap(r) else null
            "www.projecthub.example" -> if (p.startsWith("/api/project/")) Workspace.route(r, p.removePrefix("/api/project")) else null
            else -> null
        }
    }

    // ---- shared rules ------------------------------------------------------------------------

    /** Profiles the account owns or is linked to. */
    fun myProfileIds(me: JSONObject): Set<Long> =
        (store.find(PROFILE, "account_id" to me.opt("id")).map { it.optLong("id") } +
            store.find(LINK, "account_id" to me.opt("id")).map { it.optLong("ud_xinyonghuxinxi_id_ae74ad") }).toSet()

    /** The account's default profile, else its first one. */
    fun profileOf(me: JSONObject): JSONObject? =
        store.byId(PROFILE, me.opt(DEFAULT_PROFILE))?.takeIf { it.optLong("id") in myProfileIds(me) }
            ?: myProfileIds(me).sorted().firstNotNullOfOrNull { store.byId(PROFILE, it) }

    fun paid(order: JSONObject) = store.find("payment", "order_id" to order.opt("id")).any { it.optString("status").uppercase().contains("SUCCESS") }

    fun payUrl(order: JSONObject) = "https://www.shop.example/order.html?id=${order.optLong("id")}&pay=1"

    /** An unpaid order of the caller (on the caller's default profile). */
    fun newOrder(me: JSONObject, fields: JSONObject): JSONObject {
        val o = obj("ud_kehu_df90a1_account" to me.opt("id"), "ud_xinyonghuxinxi_xinyonghuxinxi_3921bb" to profileOf(me)?.opt("id"),
            "ud_dingdanzhuangtai_c8f20e" to "待付款", "ud_shifujine_dacb6b" to 0, "ud_yuedikoujine" to 0, "ud_gaijieyouhui_52e159" to 0,
            "ud_chanpinshuliang_2553ca" to 1)
        fields.keys().forEach { o.put(it, fields.get(it)) }
        return store.insert(ORDER, o)
    }

    /** The pending renewal order of a business, or a new one at its renewal price. */
    fun renewOrder(me: JSONObject, biz: JSONObject, note: String, phone: String): JSONObject {
        if (!isNull(biz.opt("xinyonghuxinxi_id")) && biz.optLong("xinyonghuxinxi_id") !in myProfileIds(me)) throw Fail("这条业务不属于当前账号", 403)
        store.find(ORDER, ORDER_BIZ to biz.opt("id"), "ud_dingdanzhuangtai_c8f20e" to "待付款", "ud_fenlei_005b78" to "续费订单").firstOrNull()?.let { return it }
        val amount = renewAmount(biz)
        if (amount <= 0) throw Fail("这条业务还没有续费价格，请联系顾问")
        return newOrder(me, obj("ud_fenlei_005b78" to "续费订单", "ud_dingdanjine_6302b6" to amount, ORDER_BIZ to biz.opt("id"),
            PRODUCT_FK to biz.opt("ud_chanpinguanli_chanpinguanli_d635a2"), "ud_yonghubeizhu_488d22" to note, "ud_shoujihao_e71b02" to phone,
            "ud_xinyonghuxinxi_xinyonghuxinxi_3921bb" to biz.opt("xinyonghuxinxi_id")))
    }

    private fun renewAmount(biz: JSONObject): Double = dbl(biz.opt("renew_amount")).takeIf { it > 0 }
        ?: dbl(store.byId("chanpin", biz.opt("ud_chanpinguanli_chanpinguanli_d635a2"))?.opt("ud_xiaoshoujie_63937d")).takeIf { it > 0 }
        ?: dbl(biz.opt("ud_yewujine_7bc862"))

    fun sendCode(phone: String, scene: String) {
        if (phone.length < 6) throw Fail("invalid phone number")
        store.rows("verification_code").removeAll { it.optString("phone") == phone }
        val code = randomCode(6)
        store.insert("verification_code", obj("phone" to phone, "code" to code, "scene" to scene, "at" to System.currentTimeMillis()))
        println("[backend] verification code for $phone: $code")
    }

    /** Consumes the code sent to [phone] (valid for 10 minutes). */
    fun useCode(phone: String, code: String) {
        val row = store.rows("verification_code").firstOrNull { it.optString("phone") == phone && it.optString("code") == code.trim() }
        if (row == null || System.currentTimeMillis() - row.optLong("at") > 600_000) throw Fail("bad verification code")
        store.rows("verification_code").remove(row)
    }

    private fun myOrder(me: JSONObject, id: Any?): JSONObject =
        store.byId(ORDER, id)?.takeIf { same(it.opt("ud_kehu_df90a1_account"), me.opt("id")) } ?: throw Fail("订单不存在", 404)

    // ---- www.service.example -----------------------------------------------------------------

    private fun version(): Res {
        val v = store.rows("app_version").maxByOrNull { it.optLong("versionCode") } ?: throw Fail("no version published", 404)
        val url = str(v, "url")
        return ok("versionName" to v.opt("versionName"), "versionCode" to v.opt("versionCode"), "url" to url, "notes" to v.opt("notes"),
            "force" to v.optBoolean("force"), "sizeBytes" to (store.blobs[url.removePrefix("https://")]?.size ?: 0))
    }

    private fun share(r: Req): Res {
        val me = r.login()
        val d = store.byId("xuqiu", r.json().opt("id")) ?: throw Fail("需求不存在", 404)
        val link = store.find("share_link", "demand_id" to d.opt("id")).firstOrNull()
            ?: store.insert("share_link", obj("demand_id" to d.opt("id"), "account_id" to me.opt("id"), "code" to randomCode(8, "abcdefghjkmnpqrstuvwxyz23456789")))
        return ok("url" to "https://www.portal.example/r/${link.optString("code")}")
    }

    private fun business(r: Req, op: String): Res {
        val me = r.login()
        val b = r.json()
        return when (op) {
            "ensure" -> { ensureBiz(me, b.optLong("qualification_id")); ok() }
            "renew" -> {
                val biz = if (b.optLong("business_id") > 0) store.byId(BIZ, b.opt("business_id")) else ensureBiz(me, b.optLong("qualification_id"))
                val o = renewOrder(me, biz ?: throw Fail("没有找到这条业务", 404), "APP 续费", str(me, "phoneNumber"))
                ok("msg" to "续费订单已生成", "mallOrderId" to o.optLong("id"), "payUrl" to payUrl(o), "amount" to o.opt("ud_dingdanjine_6302b6"))
            }
            "mine" -> {
                val biz = store.find(BIZ, "qualification_id" to r.query["qualification_id"]).firstOrNull()
                    ?: return ok("msg" to "这条资质还没有业务记录", "business" to null, "orders" to emptyList<Any>())
                val orders = store.find(ORDER, ORDER_BIZ to biz.opt("id")).sortedByDescending { it.optLong("id") }
                val lastPaid = orders.filter { paid(it) }.maxOfOrNull { str(it, "created_at") }
                ok("business" to obj("id" to biz.opt("id"), "name" to biz.opt("ud_yewumingcheng_8a5887"), "status" to biz.opt("ud_yewuzhuangtai_eafc5b"),
                    "amount" to biz.opt("ud_yewujine_7bc862"), "renewAmount" to renewAmount(biz), "isAnnualFee" to (str(biz, "biz_type") == "ANNUAL_FEE"),
                    "dueDate" to biz.opt("ud_daoqiriqi_4981d3"), "lastPaidAt" to lastPaid, "qualificationId" to biz.opt("qualification_id"),
                    "productId" to biz.opt("ud_chanpinguanli_chanpinguanli_d635a2"), "bizType" to biz.opt("biz_type")),
                    "orders" to orders.map { o ->
                        obj("id" to o.opt("id"), "status" to o.opt("ud_dingdanzhuangtai_c8f20e"), "amount" to o.opt("ud_dingdanjine_6302b6"), "paid" to paid(o),
                            "note" to o.opt("ud_yonghubeizhu_488d22"), "createdAt" to o.opt("created_at"), "payUrl" to if (paid(o)) null else payUrl(o))
                    })
            }
            else -> throw Fail("404 Not Found", 404)
        }
    }

    /** The business that follows a certificate of the caller (created on first use, at the fee schedule's price). */
    private fun ensureBiz(me: JSONObject, certId: Long): JSONObject {
        val cert = store.byId("qiyezizhi", certId) ?: throw Fail("资质不存在", 404)
        if (cert.optLong("xinyonghuxinxi_id") !in myProfileIds(me)) throw Fail("这条资质不属于当前账号", 403)
        store.find(BIZ, "qualification_id" to certId).firstOrNull()?.let { return it }
        val type = str(cert, "qual_type_code")
        val fee = store.find("fee_schedule", "qual_type_code" to type).firstOrNull()
        return store.insert(BIZ, obj("ud_yewumingcheng_8a5887" to str(cert, "ud_zizhimingcheng_bd1c9c") + if (type == "PATENT") " 年费" else " 续展",
            "ud_yewuzhuangtai_eafc5b" to "服务中", "qualification_id" to certId, "xinyonghuxinxi_id" to cert.opt("xinyonghuxinxi_id"),
            "biz_type" to if (type == "PATENT") "ANNUAL_FEE" else "RENEWAL", "renew_amount" to fee?.opt("amount"),
            "ud_chanpinguanli_chanpinguanli_d635a2" to fee?.opt("product_id"), "updated_at" to now(),
            "ud_daoqiriqi_4981d3" to (cert.opt("next_renewal_date").takeUnless { isNull(it) } ?: cert.opt("ud_daoqiriqi_60cf69"))))
    }

    private fun patent(r: Req, op: String): Res {
        val me = r.login()
        val b = r.json()
        return when (op) {
            "lookup" -> {
                val norm = { s: String -> s.uppercase().replace(Regex("[^0-9A-Z]"), "").removePrefix("ZL") }
                val p = store.rows("patent").firstOrNull { norm(str(it, "patent_no")) == norm(r.query["patent_no"].orEmpty()) }
                    ?: return jsonRes(obj("ok" to false, "msg" to "没查到这件专利，请核对专利号"))
                ok("patent" to p)
            }
            "submit" -> {
                val no = b.optString("patent_no").trim()
                if (no.isEmpty() || b.optString("patent_name").isBlank() || b.optString("owner_name").isBlank()) throw Fail("专利号、名称和专利权人都要填写")
                if (store.find("patent_record", "account_id" to me.opt("id"), "patent_no" to no).isNotEmpty()) throw Fail("这件专利已经提交过了")
                val rec = JSONObject(b.toString()).put("account_id", me.opt("id")).put("audit_status", "待审核")
                    .put("legal_status", store.find("patent", "patent_no" to no).firstOrNull()?.opt("legal_status") ?: "待核实")
                ok("record" to obj("id" to store.insert("patent_record", rec).optLong("id")))
            }
            "order" -> {
                val rec = store.find("patent_record", "id" to b.opt("qualification_id"), "account_id" to me.opt("id")).firstOrNull() ?: throw Fail("专利记录不存在", 404)
                val year = b.optInt("year_no")
                val fee = store.rows("patent_annual_fee").firstOrNull { year in it.optInt("year_from")..it.optInt("year_to") } ?: throw Fail("年度应在 1–20 之间")
                val existing = store.find("patent_fee_order", "record_id" to rec.opt("id"), "year_no" to year).firstOrNull { f -> store.byId(ORDER, f.opt("order_id"))?.let { !paid(it) } == true }
                val fo = existing ?: run {
                    val o = newOrder(me, obj("ud_fenlei_005b78" to "商城订单", "ud_dingdanjine_6302b6" to fee.opt("amount"),
                        "ud_yonghubeizhu_488d22" to "专利年费 ${rec.optString("patent_no")} 第${year}年"))
                    store.insert("patent_fee_order", obj("record_id" to rec.opt("id"), "year_no" to year, "total_amount" to fee.opt("amount"),
                        "deliver_status" to "待缴纳", "order_id" to o.opt("id")))
                }
                ok("order" to obj("id" to fo.opt("id")), "mallOrderId" to fo.opt("order_id"), "payUrl" to payUrl(store.byId(ORDER, fo.opt("order_id"))!!))
            }
            else -> throw Fail("404 Not Found", 404)
        }
    }

    private fun patentMine(r: Req): Res {
        val me = r.login()
        val rows = store.find("patent_record", "account_id" to me.opt("id")).sortedByDescending { it.optLong("id") }.map { rec ->
            obj("patent_no" to rec.opt("patent_no"), "patent_name" to rec.opt("patent_name"), "audit_status" to rec.opt("audit_status"),
                "legal_status" to rec.opt("legal_status"), "created_at" to rec.opt("created_at"),
                "fee_order_list" to store.find("patent_fee_order", "record_id" to rec.opt("id")).map { f ->
                    val o = store.byId(ORDER, f.opt("order_id"))
                    val payment = store.find("payment", "order_id" to f.opt("order_id")).firstOrNull { it.optString("status").uppercase().contains("SUCCESS") }
                    obj("id" to f.opt("id"), "year_no" to f.opt("year_no"), "total_amount" to f.opt("total_amount"),
                        "pay_status" to if (o != null && paid(o)) "已支付" else "待支付", "deliver_status" to f.opt("deliver_status"),
                        "paid_date" to payment?.opt("created_at"), "receipt_no" to f.opt("receipt_no"),
                        "receipt_file" to f.opt("receipt_url").takeUnless { isNull(it) }?.let { obj("url" to it) })
                })
        }
        return ok("rows" to rows)
    }

    private fun wallet(r: Req, op: String): Res {
        val me = r.login()
        val profile = profileOf(me)
        val balance = dbl(profile?.opt("ud_zhanghuyue_58efe0"))
        return when (op) {
            "balance" -> ok("balance" to balance, "profileId" to (profile?.optLong("id") ?: 0L))
            "apply" -> {
                val o = myOrder(me, r.json().opt("order_id"))
                val due = dbl(o.opt("ud_dingdanjine_6302b6")) - dbl(o.opt("ud_shifujine_dacb6b"))
                if (paid(o) || due <= 0.005) return ok("deducted" to 0, "remaining" to 0, "balance" to balance, "paid" to true, "already" to true)
                val take = minOf(balance, due)
                if (take > 0) {
                    profile!!.put("ud_zhanghuyue_58efe0", balance - take)
                    o.put("ud_yuedikoujine", dbl(o.opt("ud_yuedikoujine")) + take).put("ud_shifujine_dacb6b", dbl(o.opt("ud_shifujine_dacb6b")) + take)
                        .put("ud_zhifufangshi_66c148", if (take < due) "余额+支付宝" else "余额")
                }
                val full = due - take <= 0.005
                if (full) {
                    store.insert("payment", obj("order_id" to o.opt("id"), "status" to "SUCCESS", "type" to "BALANCE", "grand_total_value" to take, "transaction_id" to "BAL${o.optLong("id")}"))
                    o.put("ud_dingdanzhuangtai_c8f20e", "待服务")
                }
                ok("deducted" to take, "remaining" to due - take, "balance" to balance - take, "paid" to full, "already" to false)
            }
            "create" -> {
                val amount = r.json().optInt("amount")
                if (amount !in 1..100000) throw Fail("充值金额应在 1–100000 元之间")
                val o = newOrder(me, obj("ud_fenlei_005b78" to "充值订单", "ud_dingdanjine_6302b6" to amount))
                val no = "R" + today().toString().replace("-", "") + o.optLong("id")
                ok("orderId" to o.optLong("id"), "amount" to amount, "payUrl" to "recharge/pay?no=$no&out_trade_no=${o.optLong("id")}", "no" to no)
            }
            else -> throw Fail("404 Not Found", 404)
        }
    }

    private fun offlinePay(r: Req): Res {
        val me = r.login()
        val b = r.json()
        val o = myOrder(me, b.opt("order_id"))
        if (paid(o)) throw Fail("订单已支付")
        if (b.optString("payer").trim().length < 2 || b.optString("tno").trim().length < 4) throw Fail("汇款人或流水号不完整")
        if (store.byId("file", b.opt("proof_id")) == null) throw Fail("汇款凭证不存在，请重新上传")
        store.insert("offline_pay", JSONObject(b.toString()).put("account_id", me.opt("id")))
        store.insert("payment", obj("order_id" to o.opt("id"), "status" to "PENDING_CONFIRM", "type" to "OFFLINE", "grand_total_value" to o.opt("ud_dingdanjine_6302b6"), "transaction_id" to b.optString("tno")))
        o.put("ud_dingdanzhuangtai_c8f20e", "待确认收款").put("ud_zhifufangshi_66c148", "对公转账")
        return ok("order" to obj("status" to "待确认收款", "pay_way" to "对公转账", "payer" to b.optString("payer").trim(), "tno" to b.optString("tno").trim(), "amount" to o.opt("ud_dingdanjine_6302b6")))
    }

    /** WeChat login: the code names the WeChat user (openid); an unbound one gets a ticket to bind a phone. */
    private fun wechat(r: Req, op: String): Res {
        val b = r.json()
        fun loggedIn(acc: JSONObject) = ok("token" to Jwt.issue(acc.optLong("id")), "account" to obj("id" to acc.opt("id"),
            "username" to acc.opt("username"), "email" to acc.opt("email"), "phone" to acc.opt("phoneNumber")))
        fun ticket() = store.find("wechat_ticket", "ticket" to b.optString("ticket")).firstOrNull() ?: throw Fail("微信授权已过期，请重新发起微信登录")
        val phone = b.optString("phone").trim().removePrefix("+86")
        return when (op) {
            "" -> {
                // The code string is taken as the openid as it stands, with no call to WeChat; in
                // WeChat's OAuth login the client's code is a short-lived, single-use value that
                // the server must exchange with WeChat's API to learn the openid.
                val openid = b.optString("code").trim().ifEmpty { throw Fail("缺少微信授权 code") }
                store.find("wechat_user", "openid" to openid).firstOrNull()?.let { u -> store.byId("account", u.opt("account_id"))?.let { return loggedIn(it) } }
                val t = store.insert("wechat_ticket", obj("openid" to openid, "ticket" to randomCode(24, "abcdefghijklmnopqrstuvwxyz0123456789")))
                ok("ticket" to t.opt("ticket"), "phone" to "", "rebind" to false)
            }
            "/send-code" -> { ticket(); sendCode(phone, "wechat_bind"); ok("scene" to if (store.find("account", "phoneNumber" to phone).isEmpty()) "register" else "login") }
            "/bind" -> {
                val t = ticket()
                useCode(phone, b.optString("code"))
                val acc = store.find("account", "phoneNumber" to phone).firstOrNull()
                    ?: store.insert("account", obj("username" to "用户" + phone.takeLast(4), "phoneNumber" to phone))
                store.rows("wechat_user").removeAll { it.optString("openid") == t.optString("openid") }
                store.insert("wechat_user", obj("openid" to t.opt("openid"), "account_id" to acc.opt("id")))
                store.rows("wechat_ticket").remove(t)
                loggedIn(acc)
            }
            else -> throw Fail("404 Not Found", 404)
        }
    }

    // ---- other hosts -------------------------------------------------------------------------

    /** Licence check against the licence registry: recognised by the uploaded image's MD5, else by the credit code. */
    private fun licence(r: Req): Res {
        r.login()
        val b = r.json()
        val key = b.optString("imageUrl").removePrefix("https://")
        val md5 = store.blobs[key]?.let { md5b64(it) }
        val company = b.optString("company").trim()
        val code = b.optString("creditCode").trim().uppercase()
        val lic = store.rows("licence").firstOrNull { md5 != null && str(it, "image_md5") == md5 }
            ?: store.rows("licence").firstOrNull { str(it, "regNum") == code }
            ?: return ok("matched" to false, "msg" to "没能从这张图片识别出营业执照信息", "recognized" to obj(), "diff" to emptyList<Any>())
        val diff = listOfNotNull("企业名称".takeIf { str(lic, "name") != company }, "统一社会信用代码".takeIf { str(lic, "regNum") != code })
        return ok("matched" to diff.isEmpty(), "msg" to if (diff.isEmpty()) "核验通过" else "营业执照与填写信息不一致",
            "recognized" to obj("name" to lic.opt("name"), "regNum" to lic.opt("regNum"), "address" to lic.opt("address"), "person" to lic.opt("person")),
            "diff" to diff)
    }

    private fun distributor(r: Req, op: String): Res {
        val me = r.login()
        val b = r.json()
        val d = store.find("distributor", "account_id" to me.opt("id")).firstOrNull()
        fun mine(t: String) = store.find(t, "account_id" to me.opt("id")).sortedByDescending { it.optLong("id") }
        fun summary(x: JSONObject?) = obj("available" to dbl(x?.opt("available")), "frozen" to dbl(x?.opt("frozen")), "total" to dbl(x?.opt("total")), "withdrawn" to dbl(x?.opt("withdrawn")))
        return when (op) {
            "me" -> jsonRes(summary(d).put("ok", true).put("has_distributor", d != null).put("status", d?.opt("status") ?: "")
                .put("distributor_code", d?.opt("distributor_code") ?: "").put("min_withdraw", MIN_WITHDRAW))
            "apply" -> {
                if (listOf("real_name", "phone", "alipay_account").any { b.optString(it).isBlank() }) throw Fail("请填写姓名、手机号和支付宝账号")
                val x = d ?: store.insert("distributor", JSONObject(b.toString()).put("account_id", me.opt("id")).put("status", "正常")
                    .put("distributor_code", "D" + randomCode(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")).put("available", 0).put("frozen", 0).put("total", 0).put("withdrawn", 0))
                ok("distributor_code" to x.opt("distributor_code"))
            }
            "flows" -> ok("summary" to summary(d), "list" to mine("distributor_flow"))
            "relations" -> ok("total" to store.find("distributor_bind", "code" to d?.opt("distributor_code")).size)
            "withdraw" -> {
                val amount = dbl(b.opt("amount"))
                if (d == null) throw Fail("还不是分销员")
                if (amount < MIN_WITHDRAW || amount > dbl(d.opt("available"))) throw Fail("提现金额应在 ${MIN_WITHDRAW.toInt()} 元与可提现余额之间")
                d.put("available", dbl(d.opt("available")) - amount).put("frozen", dbl(d.opt("frozen")) + amount)
                store.insert("distributor_withdraw", obj("account_id" to me.opt("id"), "amount" to amount, "status" to "处理中", "review_status" to "待审核", "reject_reason" to ""))
                ok("msg" to "已提交，等待审核打款")
            }
            "withdraws" -> ok("list" to mine("distributor_withdraw"))
            "bind" -> {
                val code = b.optString("code").trim().uppercase()
                val owner = store.find("distributor", "distributor_code" to code).firstOrNull() ?: throw Fail("推荐码不存在")
                when {
                    same(owner.opt("account_id"), me.opt("id")) -> ok("bound" to false, "msg" to "不能绑定自己的推荐码")
                    mine("distributor_bind").isNotEmpty() -> ok("bound" to false, "msg" to "已经绑定过推荐人")
                    else -> { store.insert("distributor_bind", obj("account_id" to me.opt("id"), "code" to code)); ok("bound" to true, "msg" to "绑定成功") }
                }
            }
            else -> throw Fail("404 Not Found", 404)
        }
    }

    /** Copies the IP registry's rows for a company into that profile's certificates. */
    private fun ipSync(r: Req): Res {
        val me = r.login()
        val name = r.json().optString("entName").trim()
        if (name.isEmpty()) throw Fail("缺少企业名称")
        val profile = myProfileIds(me).mapNotNull { store.byId(PROFILE, it) }.firstOrNull { str(it, "ud_gongsimingcheng_83f069") == name }
            ?: throw Fail("当前账号下没有名为「$name」的企业")
        var added = 0; var updated = 0; var unchanged = 0
        store.find("ip_registry", "ent_name" to name).forEach { reg ->
            val fields = JSONObject(reg.toString()).apply { remove("id"); remove("ent_name"); remove("created_at") }
            val cert = store.find("qiyezizhi", "xinyonghuxinxi_id" to profile.opt("id"), "cert_no_norm" to reg.opt("cert_no_norm")).firstOrNull()
            when {
                cert == null -> { added++; store.insert("qiyezizhi", fields.put("xinyonghuxinxi_id", profile.opt("id")).put("ud_tongbushijian_c83b7a", now())) }
                fields.keys().asSequence().any { k -> cert.opt(k)?.toString() != fields.opt(k)?.toString() } -> {
                    updated++; fields.keys().forEach { cert.put(it, fields.get(it)) }; cert.put("ud_tongbushijian_c83b7a", now())
                }
                else -> unchanged++
            }
        }
        return ok("msg" to "同步完成", "counts" to obj("added" to added, "updated" to updated, "unchanged" to unchanged))
    }

    private fun categoryMap(r: Req): Res {
        r.login()
        val ids = r.json().optJSONArray("product_ids") ?: JSONArray()
        if (ids.length() > 500) throw Fail("一次最多 500 个商品")
        val map = JSONObject()
        for (i in 0 until ids.length()) {
            val p = store.byId("chanpin", ids.get(i)) ?: continue
            // The top-level category: parents are followed up to a category without one.
            generateSequence(store.byId("ud_chanpinleimu_56a2e0", p.opt("ud_chanpinleimu_chanpinleimu_79bc1c"))) { store.byId("ud_chanpinleimu_56a2e0", it.opt("ud_achanpinleimu_id_81ab55")) }
                .lastOrNull()?.let { map.put(p.optLong("id").toString(), it.optString("ud_leimumingcheng_943b97")) }
        }
        return ok("map" to map)
    }

    // ---- files, payment pages, AI proxy --------------------------------------------------------

    /** PUT to a presigned upload URL: stored when the Content-MD5 header and the bytes match the slot. */
    fun putUpload(r: Req): Res {
        val key = r.host + r.path
        val slot = store.find("upload", "key" to key).firstOrNull() ?: throw Fail("upload URL not issued", 403)
        if (r.headers["content-md5"] != slot.optString("md5") || md5b64(r.body) != slot.optString("md5")) throw Fail("Content-MD5 mismatch", 400)
        store.blobs[key] = r.body
        store.rows("file").filter { str(it, "url") == "https://$key" }.forEach { it.put("sizeBytes", r.body.size) }
        return Res(200, "text/plain", ByteArray(0))
    }

    /** The page a payment link opens: shows the order and that it stays unpaid here. */
    fun payPage(r: Req): Res {
        val no = r.query["out_trade_no"].orEmpty()
        val o = store.byId(ORDER, Regex("(\\d+)").find(no.removePrefix("SSYQ"))?.value)
        val text = if (o == null) "未找到订单 $no" else "订单 #${o.optLong("id")}（${str(o, "ud_fenlei_005b78")}）应付 ¥${o.opt("ud_dingdanjine_6302b6")}，" +
            "状态：${str(o, "ud_dingdanzhuangtai_c8f20e")}。这是本地替身收银台，不收款，订单保持未支付。"
        return Res(200, "text/html; charset=utf-8", "<html><body><h3>收银台</h3><p>$text</p></body></html>".toByteArray())
    }

    /** A language model is out of reach: the answer is built from what the request carries. */
    fun aiProxy(r: Req): Res {
        try { r.login() } catch (e: Fail) { return jsonRes(obj("ok" to false, "msg" to e.message), 401) }
        val b = r.json()
        val msgs = b.optJSONArray("messages") ?: JSONArray()
        val question = (msgs.length() - 1 downTo 0).map { msgs.getJSONObject(it) }.firstOrNull { it.optString("role") == "user" }?.optString("content").orEmpty().trim()
        if (question.isEmpty()) throw Fail("缺少问题")
        // A style instruction the app appends after a blank line is followed, not quoted back.
        val asked = question.substringBefore("\n\n")
        val agent = b.optJSONObject("agent")?.optString("name").orEmpty().ifBlank { "顾问" }
        val list = { key: String, f: (JSONObject) -> String -> b.optJSONArray(key)?.let { a -> (0 until a.length()).map { f(a.getJSONObject(it)) } }.orEmpty() }
        val text = when (b.optString("mode")) {
            "recommend" -> list("products") { "${it.optString("name")}（${it.optString("price")}）" }.let { ps ->
                if (ps.isEmpty()) "$agent：关于「$asked」，目前没有可推荐的服务，可以先发布需求。"
                else "$agent：关于「$asked」，可以先看看：\n" + ps.mapIndexed { i, p -> "${i + 1}. $p" }.joinToString("\n")
            }
            "doc" -> list("attachments") { it.optString("name") }.let { names ->
                "已收到 ${names.size} 个附件（${names.joinToString("、")}）。针对「$question」：" + b.optString("context").take(200).ifBlank { "附件中没有可引用的文字。" }
            }
            "chat" -> {
                val facts = asked.lines().filter { '：' in it }.joinToString("；")
                val heads = Regex("【[^】]+】").findAll(question).map { it.value }.toList().ifEmpty { listOf("【需求】") }
                heads.joinToString("\n") { "$it 依据「$facts」整理，细节待与顾问确认。" }
            }
            else -> "$agent（${b.optJSONObject("agent")?.optString("scope").orEmpty()}）：你问的是「$asked」。共 ${msgs.length()} 条对话记录，建议联系顾问确认细节。"
        }
        // A deep-think request is marked, so the answer shows that the switch reached the server.
        return ok("text" to (if (b.optBoolean("thinking")) "（深度思考）" else "") + text)
    }
}
