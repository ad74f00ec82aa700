package com.nortafen.app.data

import com.nortafen.app.json.JSONArray
import com.nortafen.app.json.JSONObject

/**
 * 业务接口层：GraphQL 调用及其到 DTO 的映射。
 *
 * 失败一律抛 ApiException。
 */
object NortafenApi {

    private const val D = "$"

    private const val DEMAND_FIELDS = """
         id created_at updated_at xuqiumingcheng xuqiumiaoshu yushangxianshijian
         ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_status_code
         ud_laiyuanbiaoqian_3e694b account_account ud_shichangzhanshi_4609ab
         ud_tupianfujian_db52ec { url }
     """

    private const val DEMAND_MARKET_FIELDS = """
        id created_at xuqiumingcheng xuqiumiaoshu yushangxianshijian
        ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_category_code demand_status_code
    """

    private const val JOIN_PROJECT_FLOW = "8201b7f4-78e8-4cca-bed5-093e3184d804"

    private const val ORDER_FIELDS = """
        id created_at ud_fenlei_005b78 ud_dingdanzhuangtai_c8f20e ud_dingdanjine_6302b6 ud_shifujine_dacb6b
        ud_zhifufangshi_66c148 ud_guige_886a0d ud_daoqiriqi_8efbb8 ud_chanpinshuliang_2553ca
        ud_yuedikoujine ud_yonghubeizhu_488d22
        ud_chanpinguanlix_2da7e1 { id chanpinmingcheng }
        payments { id status type grand_total_value transaction_id created_at }
    """

    private const val ORDER_FLOW = "cd65e012-423d-4070-9ae4-e6e7d26ae785"

    private const val ORG_IDENTITY_FLOW = "abe8f4cd-e170-4005-8027-0fec6d02dc06"

    private const val PAY_METHOD_ALIPAY = "支付宝"

    private const val PROFILE_FIELDS = """
        id ud_yonghuming_2389e0 ud_youxiang_04e763 ud_shoujihao_b9d0bd ud_gongsimingcheng_83f069
        ud_shuihao_76507e ud_jifen_c11842 ud_zhanghuyue_58efe0 ud_shimingrenzhengzhuangtai_94f5a9
        ud_jiaose_100c81 ud_shenqingrenleixing_d35677
    """

    private const val RENEW_FLOW = "6e86f709-e088-49b8-a012-3bee0743c8f9"

    private val DONE_STATUSES = setOf("已完成", "已确认", "已交付")

    private val DOING_STATUSES = setOf("进行中", "测试中")

    // ---- 构造 where / order_by 条件的小工具 -----------------------------------
    private fun eq(field: String, value: Any?) =
        JSONObject().put(field, JSONObject().put("_eq", value))

    private fun isNull(field: String) = JSONObject().put(field, JSONObject().put("_is_null", true))

    /**
     * With an empty list, "_in" matches no rows, which is why fetchServices adds this condition
     * only when categoryIds is non-empty.
     */
    private fun inList(field: String, ids: List<Long>): JSONObject {
        val arr = JSONArray(); ids.forEach { arr.put(it) }
        return JSONObject().put(field, JSONObject().put("_in", arr))
    }

    /**
     * order_by is an array of one-key objects so the sort keys keep their priority order. For
     * example, ("fast", then "id") gives [{ud_banlizhouqi_1a034f: asc_nulls_last}, {id: desc}].
     */
    private fun orderBy(vararg pairs: Pair<String, String>): JSONArray {
        val arr = JSONArray()
        pairs.forEach { (keyName, dir) -> arr.put(JSONObject().put(keyName, dir)) }
        return arr
    }

    // ---- 认证 -------------------------------------------------------------------
    /** 发验证码：type = verificationEnumType。 */
    suspend fun sendCode(phone: String, type: String) {
        Gql.call("""mutation(${'$'}t: String!, ${'$'}k: verificationEnumType!){
            sendVerificationCodeToPhone(telephone: ${'$'}t, verificationEnumType: ${'$'}k) }""",
            mapOf("t" to phone, "k" to type), false)
    }

    /** 验证码登录/注册。 */
    suspend fun loginWithPhoneCode(phone: String, code: String, register: Boolean): Pair<String, Account> {
        val data = Gql.call("""mutation(${'$'}t: String!, ${'$'}c: String!, ${'$'}r: Boolean!){
            authenticateWithPhoneNumber(telephone: ${'$'}t, verificationCode: ${'$'}c, register: ${'$'}r){
                account { id username email phoneNumber } jwt { token } } }""",
            mapOf("t" to phone, "c" to code, "r" to register), false)
        return readAuth(data, "authenticateWithPhoneNumber")
    }

    /** 手机号或用户名 + 密码登录。 */
    suspend fun loginWithPassword(username: String, password: String, isPhone: Boolean): Pair<String, Account> {
        // In a raw string, ${'$'} gives a literal "$" so that GraphQL sees its own variables ($t,
        // $p) instead of Kotlin templates.
        val q = if (isPhone) """mutation(${'$'}t: String!, ${'$'}p: String!){
                 authenticateWithPhoneNumber(telephone: ${'$'}t, password: ${'$'}p, register: false){
                     account { id username email phoneNumber } jwt { token } } }"""
            else """mutation(${'$'}u: String!, ${'$'}p: String!){
                 authenticateWithUsername(username: ${'$'}u, password: ${'$'}p, register: false){
                     account { id username email phoneNumber } jwt { token } } }"""
        // These keys must match the variable names declared in the chosen query: t for phone, u
        // for username.
        val vars = if (isPhone) mapOf("t" to username, "p" to password) else mapOf("u" to username, "p" to password)
        val data = Gql.call(q, vars, false)
        return readAuth(data, if (isPhone) "authenticateWithPhoneNumber" else "authenticateWithUsername")
    }

    /** 绑定手机号。 */
    suspend fun bindPhone(phone: String, code: String) {
        Gql.call("""mutation(${'$'}t: String!, ${'$'}c: String!){
            bindPhoneNumberByVerificationCode(telephone: ${'$'}t, verificationCode: ${'$'}c) }""",
            mapOf("t" to phone, "c" to code))
    }

    private fun readAuth(data: JSONObject, key: String): Pair<String, Account> {
        // A missing key, a blank token and an id of 0 all get the same message, so the caller
        // cannot tell them apart.
        val auth = data.optJSONObject(key) ?: throw ApiException("登录失败：返回数据不完整")
        val token = Json.str(auth.optJSONObject("jwt"), "token")
        val acc = auth.optJSONObject("account")
        val id = Json.long(acc, "id")
        // An id of 0 is treated as "no account".
        if (token.isBlank() || id == 0L) throw ApiException("登录失败：返回数据不完整")
        return token to Account(id, Json.str(acc, "username"), Json.strOrNull(acc, "email"), Json.strOrNull(acc, "phoneNumber"))
    }

    /**
     * 把 GraphQL 原始报错转成用户能看懂的中文。
     */
    fun friendlyAuthError(raw: String, isRegister: Boolean): String {
        val r = raw
        return when {
            // Branches are tried in order and the first match wins, so "not registered" lands in
            // the registered branch before "not found" is checked. Keep specific patterns above
            // broad ones.
            Regex("too frequent|too many|frequently", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "发送太频繁了，1 分钟内只能发一次，请稍后再试"
            // The "." matches any single character, so both "invalid code" and "invalid_code"
            // match.
            Regex("bad verification code|invalid. code|code. invalid|expired", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "验证码不正确或已过期，请重新获取"
            Regex("already exists|already registered|conflict|registered|已存在|已注册", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                if (isRegister) "该手机号已经注册过了，请直接登录" else "该手机号已注册，请直接用验证码登录"
            Regex("not found|不存在", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "该手机号还没有注册账号，请先注册"
            Regex("permission|not allowed|无访问权限", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "当前账号没有该操作权限，请联系客服"
            // A blank string matches none of the patterns above, so this check only catches blank
            // input. Any other unmatched text is shown as it arrived.
            r.isBlank() -> "操作失败，请稍后重试"
            else -> r
        }
    }

    // ====== 云服务（chanpin，服务）================================================
    // 多选分类传 id（空 = 不限）。plugin=同时是插件。sort 四档：
    // featured=推荐精选 / new=最新上线 / fast=办理周期最短 / price=售价最低
    /** 首页推荐分区：按"推荐筛选"降序，取前 [limit] 个。 */
    suspend fun fetchFeatured(limit: Int = 6): List<Product> {
        val list = fetchServices(sort = "featured", featuredOnly = true, limit = limit)
        // If nothing is flagged as featured, the home page falls back to the newest items instead
        // of showing an empty section.
        if (list.isNotEmpty()) return list
        // 没有专门标记"推荐筛选"就退化成按最新排，避免首页空白
        return fetchServices(sort = "new", limit = limit)
    }

    // ====== 云服务：商品（chanpin）============================================
    private const val PRODUCT_FIELDS = """
        id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e ud_banlizhouqi_1a034f
        ud_tuijiejingxuan_7dae12 ud_shifouxiajia_b9ce4d ud_shifouchajian_c1c01c
        ud_xiaoshoujie_63937d ud_chanpinleimu_chanpinleimu_79bc1c ud_kaifanandu_d1d7b4
        ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514
        ud_yasuoliebiaotu_41a820 { url }
        ud_tubiao_44d4ea { url }
        xiadanziduan
        ud_chanpinguige_d7200e { id ud_guigemingcheng_fac579 ud_jianjie_739009 ud_xiaoshoujie_27079d }
    """

    /** 排序：featured(默认)=推荐降序；new=最新上线；fast=办理周期最短；price=售价最低。 */
    suspend fun fetchServices(
        categoryIds: List<Long> = emptyList(),
        keyword: String = "",
        tags: List<String> = emptyList(),
        sort: String = "featured",
        plugin: Boolean = false,
        featuredOnly: Boolean = false,
        limit: Int = 12,
        offset: Int = 0,
    ): List<Product> {
        val and = JSONArray()
        // The plugin flag is always filtered, so one call returns either plugins or non-plugins,
        // never both.
        and.put(eq("ud_shifouchajian_c1c01c", plugin))
        and.put(eq("ud_shifouxiajia_b9ce4d", true))
        if (featuredOnly) and.put(eq("ud_tuijiejingxuan_7dae12", true))
        if (categoryIds.isNotEmpty()) and.put(inList("ud_chanpinleimu_chanpinleimu_79bc1c", categoryIds))
        // Each tag adds its own AND condition, so a product must contain every tag. Blank tags are
        // dropped because "%%" would match any row.
        tags.filter { it.isNotBlank() }.forEach { t ->
            and.put(JSONObject().put("ud_leimubiaoqian_65204e", JSONObject().put("_like", "%$t%")))
        }
        // The keyword matches either the name or the intro, ignoring case. A % or _ in the keyword
        // acts as a wildcard.
        if (keyword.isNotBlank()) {
            val or = JSONArray()
                .put(JSONObject().put("chanpinmingcheng", JSONObject().put("_ilike", "%$keyword%")))
                .put(JSONObject().put("chanpinjianjie", JSONObject().put("_ilike", "%$keyword%")))
            and.put(JSONObject().put("_or", or))
        }
        // Each order ends with id desc so ties keep a fixed order and offset paging does not
        // repeat or skip rows. An unknown sort value falls back to featured.
        val order = when (sort) {
            "new"   -> orderBy("id" to "desc")
            "fast"  -> orderBy("ud_banlizhouqi_1a034f" to "asc_nulls_last", "id" to "desc")
            "price" -> orderBy("ud_xiaoshoujie_63937d" to "asc_nulls_last", "id" to "desc")
            else    -> orderBy("ud_tuijiejingxuan_7dae12" to "desc_nulls_last", "id" to "desc")
        }
        val data = Gql.call("""query(${'$'}where: chanpin_bool_exp!, ${'$'}lim: Int!, ${'$'}off: Int!, ${'$'}ord: [chanpin_order_by!]) {
            rows: chanpin(where: ${'$'}where, order_by: ${'$'}ord, limit: ${'$'}lim, offset: ${'$'}off) { $PRODUCT_FIELDS }
        }""",
            mapOf("where" to JSONObject().put("_and", and), "lim" to limit, "off" to offset, "ord" to order), false)
        return toProducts(data.optJSONArray("rows"))
    }

}
