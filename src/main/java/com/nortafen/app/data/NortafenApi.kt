/*
 * Wraps the app's GraphQL backend calls and maps the returned JSON into the app's data classes.
 * Most public methods follow the same path: they build a query string or a JSON where-filter
 * (often with the eq, inList and orderBy helpers), send it through Gql.call, and map the rows into
 * types such as Product, Order, TaskFull, Project or Demand. Methods that act for a user first
 * read the account id from Session and throw AuthException when there is none. Several writes go
 * through invokeFlow, which runs a server-side action flow by id and returns its result object.
 * accountDefaultProfileId is shared by the profile, workspace, real-name and enterprise calls to
 * choose between querying by default profile id or by account link, and switchEnterprise clears
 * WorkspaceCache, which fetchTodoCounts reads.
 */
package com.nortafen.app.data

import android.util.Log
import com.nortafen.app.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.isoDatePlusDays
import com.nortafen.app.platform.nowIsoInstant
import com.nortafen.app.platform.nowMillis
import com.nortafen.app.platform.postJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull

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

    /**
     * Task statuses that TaskItem.done counts as finished. The check is exact set membership, so a
     * status with extra spaces or extra text is not counted.
     */
    private val DONE_STATUSES = setOf("已完成", "已确认", "已交付")

    /**
     * Task statuses that TaskItem.doing counts as in progress. A status in neither set makes both
     * done and doing false.
     */
    private val DOING_STATUSES = setOf("进行中", "测试中")

    // ---- 构造 where / order_by 条件的小工具 -----------------------------------
    private fun eq(field: String, value: Any?) =
        JSONObject().put(field, JSONObject().put("_eq", value))

    private fun isNull(field: String) = JSONObject().put(field, JSONObject().put("_is_null", true))

    /**
     * Produces {field: {_in: [ids]}} in list order. An empty list would give an empty _in array,
     * so fetchServices only adds this filter when categoryIds is non-empty.
     */
    private fun inList(field: String, ids: List<Long>): JSONObject {
        val arr = JSONArray(); ids.forEach { arr.put(it) }
        return JSONObject().put(field, JSONObject().put("_in", arr))
    }

    /**
     * Each pair becomes its own one-key object, so the array order is the sort priority. For
     * example, orderBy("price" to "asc_nulls_last", "id" to "desc") gives
     * [{"price":"asc_nulls_last"},{"id":"desc"}].
     */
    private fun orderBy(vararg pairs: Pair<String, String>): JSONArray {
        val arr = JSONArray()
        pairs.forEach { (keyName, dir) -> arr.put(JSONObject().put(keyName, dir)) }
        return arr
    }

    // ---- 认证 -------------------------------------------------------------------
    /** 发验证码：type = verificationEnumType。 */
    suspend fun sendCode(phone: String, type: String) {
        // Sent with auth false because no session token exists yet. The type string is passed
        // through unchecked as the verificationEnumType enum variable, and nothing is read from
        // the result.
        Gql.call("""mutation(${'$'}t: String!, ${'$'}k: verificationEnumType!){
            sendVerificationCodeToPhone(telephone: ${'$'}t, verificationEnumType: ${'$'}k) }""",
            mapOf("t" to phone, "k" to type), false)
    }

    /** 验证码登录/注册。 */
    suspend fun loginWithPhoneCode(phone: String, code: String, register: Boolean): Pair<String, Account> {
        // One mutation serves both login and sign-up, and the register flag chooses which. The
        // auth payload is then handed to readAuth, which rejects a response without a token or an
        // account id.
        val data = Gql.call("""mutation(${'$'}t: String!, ${'$'}c: String!, ${'$'}r: Boolean!){
            authenticateWithPhoneNumber(telephone: ${'$'}t, verificationCode: ${'$'}c, register: ${'$'}r){
                account { id username email phoneNumber } jwt { token } } }""",
            mapOf("t" to phone, "c" to code, "r" to register), false)
        return readAuth(data, "authenticateWithPhoneNumber")
    }

    /** 手机号或用户名 + 密码登录。 */
    suspend fun loginWithPassword(username: String, password: String, isPhone: Boolean): Pair<String, Account> {
        // When isPhone is true, the username argument is sent as the telephone variable; otherwise
        // the username mutation is used. Both mutations select the same account and jwt fields, so
        // readAuth can parse either one.
        val q = if (isPhone) """mutation(${'$'}t: String!, ${'$'}p: String!){
                 authenticateWithPhoneNumber(telephone: ${'$'}t, password: ${'$'}p, register: false){
                     account { id username email phoneNumber } jwt { token } } }"""
            else """mutation(${'$'}u: String!, ${'$'}p: String!){
                 authenticateWithUsername(username: ${'$'}u, password: ${'$'}p, register: false){
                     account { id username email phoneNumber } jwt { token } } }"""
        // The variable keys must match the names declared by the query chosen above: $t and $p for
        // phone, $u and $p for username.
        val vars = if (isPhone) mapOf("t" to username, "p" to password) else mapOf("u" to username, "p" to password)
        val data = Gql.call(q, vars, false)
        // The key passed to readAuth must be the root field of the chosen mutation, or readAuth
        // finds no payload and throws.
        return readAuth(data, if (isPhone) "authenticateWithPhoneNumber" else "authenticateWithUsername")
    }

    /** 绑定手机号。 */
    suspend fun bindPhone(phone: String, code: String) {
        // Nothing is read from the result. Success means only that Gql.call returned without
        // throwing.
        Gql.call("""mutation(${'$'}t: String!, ${'$'}c: String!){
            bindPhoneNumberByVerificationCode(telephone: ${'$'}t, verificationCode: ${'$'}c) }""",
            mapOf("t" to phone, "c" to code))
    }

    /**
     * Builds the (token, Account) pair from the payload under key. A missing payload object, a
     * blank jwt token or an account id of 0 all raise the same ApiException, so callers never
     * store a session with half its data. Email and phone may come back as null.
     */
    private fun readAuth(data: JSONObject, key: String): Pair<String, Account> {
        val auth = data.optJSONObject(key) ?: throw ApiException("登录失败：返回数据不完整")
        val token = Json.str(auth.optJSONObject("jwt"), "token")
        val acc = auth.optJSONObject("account")
        val id = Json.long(acc, "id")
        if (token.isBlank() || id == 0L) throw ApiException("登录失败：返回数据不完整")
        return token to Account(id, Json.str(acc, "username"), Json.strOrNull(acc, "email"), Json.strOrNull(acc, "phoneNumber"))
    }

    /**
     * 把 GraphQL 原始报错转成用户能看懂的中文。
     */
    fun friendlyAuthError(raw: String, isRegister: Boolean): String {
        val r = raw
        return when {
            // Branches are tried in order and the first match wins. "not registered" is kept out
            // of the registered branch and lands in the not-found branch. Keep specific patterns
            // above broad ones.
            Regex("too frequent|too many|frequently", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "发送太频繁了，1 分钟内只能发一次，请稍后再试"
            // A dot in these patterns matches any single character. So "Invalid code",
            // "invalid_code" and "Code expired" all land here, unless an earlier rate-limit
            // pattern matched first.
            Regex("bad verification code|invalid.code|code.invalid|expired", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "验证码不正确或已过期，请重新获取"
            // isRegister only changes the wording. For example, "User already registered" gives
            // the sign-up message when isRegister is true and the use-code-login message when it
            // is false.
            Regex("already exists|already registered|conflict|(?<!not.)registered|已存在|已注册", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                if (isRegister) "该手机号已经注册过了，请直接登录" else "该手机号已注册，请直接用验证码登录"
            Regex("not found|not.registered|不存在", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "该手机号还没有注册账号，请先注册"
            Regex("permission|not allowed|无访问权限", RegexOption.IGNORE_CASE).containsMatchIn(r) ->
                "当前账号没有该操作权限，请联系客服"
            // Blank input matches none of the patterns and gets a generic retry message. Any other
            // unmatched text is returned unchanged, so the server's raw wording can reach the
            // screen.
            r.isBlank() -> "操作失败，请稍后重试"
            else -> r
        }
    }

    // ====== 云服务（chanpin，服务）================================================
    // 多选分类传 id（空 = 不限）。plugin=同时是插件。sort 四档：
    // featured=推荐精选 / new=最新上线 / fast=办理周期最短 / price=售价最低
    /** 首页推荐分区：按"推荐筛选"降序，取前 [limit] 个。 */
    suspend fun fetchFeatured(limit: Int = 6): List<Product> {
        // The first request only keeps rows flagged as featured. Only an empty result triggers the
        // second, newest-first request, so this section costs one or two round trips.
        val list = fetchServices(sort = "featured", featuredOnly = true, limit = limit)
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
        // Every query keeps the plugin flag and listing flag filters. plugin = false therefore
        // returns only rows whose plugin flag equals false, not all rows.
        val and = JSONArray()
        and.put(eq("ud_shifouchajian_c1c01c", plugin))
        and.put(eq("ud_shifouxiajia_b9ce4d", true))
        if (featuredOnly) and.put(eq("ud_tuijiejingxuan_7dae12", true))
        if (categoryIds.isNotEmpty()) and.put(inList("ud_chanpinleimu_chanpinleimu_79bc1c", categoryIds))
        // Each non-blank tag adds its own _like "%tag%" condition inside the _and, so a row must
        // contain every tag. Blank tags are dropped instead of matching everything.
        tags.filter { it.isNotBlank() }.forEach { t ->
            and.put(JSONObject().put("ud_leimubiaoqian_65204e", JSONObject().put("_like", "%$t%")))
        }
        // The keyword goes into _ilike as typed, with no wildcard stripping, unlike searchTokens.
        // A row matches if either its name or its intro contains it.
        if (keyword.isNotBlank()) {
            val or = JSONArray()
                .put(JSONObject().put("chanpinmingcheng", JSONObject().put("_ilike", "%$keyword%")))
                .put(JSONObject().put("chanpinjianjie", JSONObject().put("_ilike", "%$keyword%")))
            and.put(JSONObject().put("_or", or))
        }
        // Any sort value other than new, fast or price, including "featured", takes the else
        // branch. The trailing id desc gives a stable order for offset paging. For example, sort =
        // "price" orders by price ascending with nulls last, then newest id first.
        val order = when (sort) {
            "new"   -> orderBy("id" to "desc")
            "fast"  -> orderBy("ud_banlizhouqi_1a034f" to "asc_nulls_last", "id" to "desc")
            "price" -> orderBy("ud_xiaoshoujie_63937d" to "asc_nulls_last", "id" to "desc")
            else    -> orderBy("ud_tuijiejingxuan_7dae12" to "desc_nulls_last", "id" to "desc")
        }
        // $ord is declared nullable, but an ordering array is always sent. The field list comes
        // from PRODUCT_FIELDS, which fetchService and fetchRelated repeat inline.
        val data = Gql.call("""query(${'$'}where: chanpin_bool_exp!, ${'$'}lim: Int!, ${'$'}off: Int!, ${'$'}ord: [chanpin_order_by!]) {
            rows: chanpin(where: ${'$'}where, order_by: ${'$'}ord, limit: ${'$'}lim, offset: ${'$'}off) { $PRODUCT_FIELDS }
        }""",
            mapOf("where" to JSONObject().put("_and", and), "lim" to limit, "off" to offset, "ord" to order), false)
        // A missing rows array yields an empty list through toProducts rather than an error.
        return data.optJSONArray("rows").toProducts()
    }

    // 单产品详情（含 chanpinxiangqing）
    suspend fun fetchService(id: Long): Product? {
        // The selection repeats PRODUCT_FIELDS inline and adds chanpinxiangqing, which the list
        // queries leave out. A field added to PRODUCT_FIELDS must also be added here and in
        // fetchRelated, or Product.from sees different data per screen.
        val d = Gql.call(
            "query(\$id: bigint!) {\n            p: chanpin(where: { id: { _eq: \$id } }, limit: 1) { \n        id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e ud_banlizhouqi_1a034f\n        ud_tuijiejingxuan_7dae12 ud_shifouxiajia_b9ce4d ud_shifouchajian_c1c01c\n        ud_xiaoshoujie_63937d ud_chanpinleimu_chanpinleimu_79bc1c ud_kaifanandu_d1d7b4\n        ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514\n        ud_yasuoliebiaotu_41a820 { url }\n        ud_tubiao_44d4ea { url }\n        xiadanziduan\n        ud_chanpinguige_d7200e { id ud_guigemingcheng_fac579 ud_jianjie_739009 ud_xiaoshoujie_27079d }\n     chanpinxiangqing }\n        }",
            mapOf("id" to id), false
        )
        // Returns null when the p array is missing or empty; otherwise only the first row is
        // mapped.
        val a = (d as JSONObject).optJSONArray("p") ?: return null
        return if (a.length() == 0) null else Product.from(a.getJSONObject(0))
    }

    // 相关产品：同分类、排除当前
    suspend fun fetchRelated(categoryId: Long, excludeId: Long, limit: Int = 4): List<Product> {
        // A non-positive category returns an empty list without sending any request.
        if (categoryId <= 0) return emptyList()
        // Filters to non-plugin, listed rows in the same category, and uses _neq to drop the
        // product being viewed.
        val where = JSONObject().put("_and", JSONArray()
            .put(eq("ud_shifouchajian_c1c01c", false)).put(eq("ud_shifouxiajia_b9ce4d", true))
            .put(eq("ud_chanpinleimu_chanpinleimu_79bc1c", categoryId))
            .put(JSONObject().put("id", JSONObject().put("_neq", excludeId))))
        // The ordering is fixed to the featured ordering with id desc as tie-breaker, with no sort
        // argument. The field list repeats PRODUCT_FIELDS inline.
        val d = Gql.call(
            "query(\$where: chanpin_bool_exp!, \$lim: Int!) {\n             rows: chanpin(where: \$where, order_by: [{ud_tuijiejingxuan_7dae12: desc_nulls_last}, {id: desc}],\n                           limit: \$lim) { \n        id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e ud_banlizhouqi_1a034f\n        ud_tuijiejingxuan_7dae12 ud_shifouxiajia_b9ce4d ud_shifouchajian_c1c01c\n        ud_xiaoshoujie_63937d ud_chanpinleimu_chanpinleimu_79bc1c ud_kaifanandu_d1d7b4\n        ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514\n        ud_yasuoliebiaotu_41a820 { url }\n        ud_tubiao_44d4ea { url }\n        xiadanziduan\n        ud_chanpinguige_d7200e { id ud_guigemingcheng_fac579 ud_jianjie_739009 ud_xiaoshoujie_27079d }\n     }\n         }",
            mapOf("where" to where, "lim" to limit), false
        )
        return (d as JSONObject).optJSONArray("rows").toProducts()
    }

    // Splits the keyword on whitespace, strips LIKE wildcards and backslashes, keeps at most 4 tokens
    private fun searchTokens(kw: String): List<String> =
        kw.split(Regex("\\s+"))
            .map { it.replace(Regex("[%_\\\\]"), "").trim() }
            .filter { it.isNotEmpty() }
            .take(4)

    // AND over the tokens, each an OR over the fields with _ilike %token%
    private fun andOf(toks: List<String>, fields: List<String>): JSONObject {
        // Builds an AND over the tokens, each an OR over the fields. For tokens [cloud, api] and
        // fields [a, b] it gives
        // {_and:[{_or:[{a:{_ilike:"%cloud%"}},{b:{_ilike:"%cloud%"}}]},{_or:[{a:…"%api%"},{b:…"%api%"}]}]}.
        // So every token must appear in at least one field.
        val andArr = JSONArray()
        for (t in toks) {
            val orArr = JSONArray()
            for (f in fields)
                orArr.put(JSONObject().put(f, JSONObject().put("_ilike", "%$t%")))
            andArr.put(JSONObject().put("_or", orArr))
        }
        return JSONObject().put("_and", andArr)
    }

    // 多表关键词搜索：产品(名称/简介) + 解决方案(名称/简介/标签) + 案例(名称/简介/标签)
    suspend fun searchAll(keyword: String): SearchHits {
        // For example, "  cloud   100%_off " becomes [cloud, 100off], and a keyword of only spaces
        // or wildcards gives an empty list. An empty list returns empty hits without a request.
        val toks = searchTokens(keyword)
        if (toks.isEmpty()) return SearchHits()
        // The product filter gets a listing-flag key added next to _and in the same object. Keys
        // in one bool_exp object must all hold, so the listing flag and the token match both
        // apply.
        val vp = mapOf(
            "p" to andOf(toks, listOf("chanpinmingcheng", "chanpinjianjie"))
                .put("ud_shifouxiajia_b9ce4d", JSONObject().put("_eq", true)),
            "s" to andOf(toks, listOf("fanganmingcheng", "fanganjianjie", "biaoqian")),
            "c" to andOf(toks, listOf("anlimingcheng", "anlijiajie", "ud_biaoqian_e8026a"))
        )
        // Each of the three tables returns at most 20 rows, newest id first, so SearchHits.total
        // is at most 60. The three where variables must keep the declared bool_exp types for their
        // tables.
        val d = Gql.call(
            "query(\$p: chanpin_bool_exp!, \$s: jiejuefangan_bool_exp!, \$c: kehuanli_bool_exp!) {\n" +
            "            p: chanpin(where: \$p, order_by: { id: desc }, limit: 20) {\n" +
            "                id chanpinmingcheng chanpinjianjie ud_leimubiaoqian_65204e\n" +
            "                ud_chanpinleimu_chanpinleimu_79bc1c ud_yasuoliebiaotu_41a820 { url }\n" +
            "                ud_shifouchajian_c1c01c ud_tuijiejingxuan_7dae12 ud_xiaoshoujie_63937d\n" +
            "            }\n" +
            "            s: jiejuefangan(where: \$s, order_by: { id: desc }, limit: 20) {\n" +
            "                id fanganmingcheng fanganjianjie biaoqian fanganpeitu { url } fenlei { hangyemingcheng }\n" +
            "            }\n" +
            "            c: kehuanli(where: \$c, order_by: { id: desc }, limit: 20) {\n" +
            "                id anlimingcheng anlijiajie anlipeitu { url } ud_biaoqian_e8026a ud_diqu_db9ed4\n" +
            "            }\n" +
            "        }", vp, false)
        val o = d as JSONObject
        // Missing p, s or c arrays map to empty lists, so one table with no hits does not empty
        // the others.
        return SearchHits(o.optJSONArray("p").toProducts(), toSolutions(o.optJSONArray("s")), toCases(o.optJSONArray("c")))
    }

    /**
     * Null input gives an empty list, and entries that are not JSON objects are skipped instead of
     * failing the whole list.
     */
    private fun toSolutions(a: JSONArray?): List<SolutionHit> {
        val l = ArrayList<SolutionHit>()
        if (a == null) return l
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { l.add(SolutionHit.from(it)) }
        return l
    }

    /**
     * Same shape as toSolutions: null gives an empty list, and entries that are not objects are
     * skipped.
     */
    private fun toCases(a: JSONArray?): List<CaseHit> {
        val l = ArrayList<CaseHit>()
        if (a == null) return l
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { l.add(CaseHit.from(it)) }
        return l
    }

    // 首页 ·解决方案推荐位：取后台标记 recommend=true 的方案，最近优先。
    suspend fun fetchRecommendedSolutions(limit: Int = 6): List<SolutionHit> {
        // Newest first by id, with a variable limit and no authentication.
        val d = Gql.call(
            "query(\$lim: Int!) {\n" +
            "            rows: jiejuefangan(where: { recommend: { _eq: true } }, order_by: { id: desc }, limit: \$lim) {\n" +
            "                id fanganmingcheng fanganjianjie biaoqian fanganpeitu { url } fenlei { hangyemingcheng }\n" +
            "            }\n" +
            "        }", mapOf("lim" to limit), false)
        return toSolutions((d as JSONObject).optJSONArray("rows"))
    }

    // 首页 · 成功案例（最近 limit 条）
    suspend fun fetchHomeCases(limit: Int = 4): List<CaseHit> {
        // Unlike fetchCaseList, there is no appid filter and no home-recommend ordering, only the
        // newest rows by id.
        val d = Gql.call(
            "query(\$lim: Int!) {\n" +
            "            rows: kehuanli(order_by: { id: desc }, limit: \$lim) {\n" +
            "                id anlimingcheng anlijiajie anlipeitu { url } ud_biaoqian_e8026a ud_diqu_db9ed4\n" +
            "            }\n" +
            "        }", mapOf("lim" to limit), false)
        return toCases((d as JSONObject).optJSONArray("rows"))
    }

    /**
     * GraphQL calls for cases, solutions, demands and project tasks.
     */
    // ─── 案例列表（推荐优先，分页）─────────
    suspend fun fetchCaseList(limit: Int, offset: Int): List<CaseHit> {
        // 仅取 appid 为空的案例；首页推荐(desc_nulls_last)优先，其次按 id 倒序
        val q = """query(${'$'}l: Int!, ${'$'}o: Int!) {
            rows: kehuanli(where: { appid: { _is_null: true } },
                order_by: [{ ud_shouyetuijian_40ce6a: desc_nulls_last }, { id: desc }],
                limit: ${'$'}l, offset: ${'$'}o) {
                id anlimingcheng anlijiajie anlipeitu { url } ud_biaoqian_e8026a ud_diqu_db9ed4
            }
        }"""
        // Sent without authentication. Offset paging relies on the id desc tie-breaker to keep
        // pages from overlapping.
        val root = Gql.call(q, mapOf("l" to limit, "o" to offset), auth = false)
        return toCases(root.optJSONArray("rows"))
    }

    // ─── 解决方案列表（仅推荐）───────────────────────
    suspend fun fetchSolutionList(): List<SolutionHit> {
        // No limit is applied, so every recommended solution comes back in one response.
        val q = """query {
            rows: jiejuefangan(where: { recommend: { _eq: true } }, order_by: { id: desc }) {
                id fanganmingcheng fanganjianjie biaoqian fanganpeitu { url } fenlei { hangyemingcheng }
            }
        }"""
        val root = Gql.call(q, emptyMap(), auth = false)
        return toSolutions(root.optJSONArray("rows"))
    }

    // ─── 提交需求（必带市场展示 ud_shichangzhanshi_4609ab:true，登录则挂 account_account）──
    suspend fun createDemand(
        name: String, category: String, desc: String, person: String, phone: String,
        budget: String? = null, whenText: String? = null
    ): Long {
        // Fixed values mark every submission as a new, market-visible demand from the
        // crowdsourcing source. status_updated_at is stamped with the device's current instant.
        val obj = JSONObject()
            .put("xuqiumingcheng", name)
            .put("xuqiumiaoshu", desc)
            .put("ud_xuqiufenleibiaoqian_ba9f04", category)   // 分类
            .put("lianxiren", person)
            .put("dianhua", phone)
            .put("demand_status_code", "NEW")                 // 新建
            .put("ud_laiyuanbiaoqian_3e694b", "众包市场")
            .put("ud_shichangzhanshi_4609ab", true)           // 市场展示
            .put("status_updated_at", nowIsoInstant())
        // Optional fields are only set when non-blank, so the server sees them absent rather than
        // as empty strings.
        if (!budget.isNullOrBlank()) obj.put("ud_yusuanjine_3a6d25", budget)
        if (!whenText.isNullOrBlank()) obj.put("yushangxianshijian", whenText)
        // If the category text has no known code, demand_category_code is left out and only the
        // free-text category is stored.
        DemandCategory.codeOf(category)?.let { obj.put("demand_category_code", it) }  // 英文id
        Session.accountId()?.let { obj.put("account_account", it) }   // 挂账号
        val q = "mutation(\$obj: xuqiu_insert_input!) { insert_xuqiu_one(object: \$obj) { id } }"
        // Authentication is only used when a session exists, so anonymous users can still submit.
        // In that case account_account is also absent.
        val root = Gql.call(q, mapOf("obj" to obj), auth = Session.isLoggedIn())
        // The new row id is read from insert_xuqiu_one.
        return Json.long(root.optJSONObject("insert_xuqiu_one"), "id")
    }

    // ─── 项目侧新建任务 ──────
    @Throws(AuthException::class)
    suspend fun createProjectTask(
        projectId: Long,
        name: String,
        detail: String = "",
        category: String = "任务",
        dueInDays: Int = 7,
        needConfirm: Boolean = false
    ): Long {
        // The current account becomes the task owner, and the call throws before any request when
        // no one is logged in.
        val me = Session.accountId() ?: throw AuthException("请先登录")
        // The date part from isoDatePlusDays gets a fixed 18:00 time at offset +08:00 appended.
        // For example, dueInDays = 7 gives that date seven days ahead at 18:00 in that offset.
        val due = isoDatePlusDays(dueInDays) + "T18:00:00+08:00"
        val obj = JSONObject()
            .put("ud_mingcheng_83557b", name)
            .put("ud_xiangqing_7e3acb", detail.ifBlank { name })
            .put("ud_fenlei_d73979", category)
            // 需确认时在 ud_biaoqian_4a20dd 标签中带上确认标记
            .put("ud_biaoqian_4a20dd", TaskConfirm.tagsWith(category, needConfirm))
            .put("ud_wanchengzhuangtai_079053", "待开始")
            .put("ud_wanchengriqi_c63c29", due)
            .put("ud_xiangmuliebiao_xiangmuliebiao_963993", projectId)
            .put("ud_account_account_834fe1", me)
        // Only id and name are selected back. The returned id is the only value the caller gets.
        val q = """mutation(${'$'}obj: ud_renwu_098451_insert_input!) {
            insert_ud_renwu_098451_one(object: ${'$'}obj) { id ud_mingcheng_83557b }
        }"""
        // A request without a session is already ruled out by the accountId check above.
        val root = Gql.call(q, mapOf("obj" to obj), auth = true)
        return Json.long(root.optJSONObject("insert_ud_renwu_098451_one"), "id")
    }

    @Throws(AuthException::class)
    suspend fun updateProjectTaskStatus(taskId: Long, done: Boolean): Boolean {
        // The account id is not used in the mutation; the check only stops the call when no one is
        // logged in.
        Session.accountId() ?: throw AuthException("请先登录")
        // Setting done to false resets the status to the not-started value, not to any in-progress
        // value.
        val obj = JSONObject().put("ud_wanchengzhuangtai_079053", if (done) "已完成" else "待开始")
        val q = """mutation(${'$'}id: bigint!, ${'$'}set: ud_renwu_098451_set_input!) {
            update_ud_renwu_098451(where: { id: { _eq: ${'$'}id } }, _set: ${'$'}set) { affected_rows }
        }"""
        val root = Gql.call(q, mapOf("id" to taskId, "set" to obj), auth = true)
        // Returns true only when at least one row changed. A missing result object or zero
        // affected rows gives false.
        return Json.int(root.optJSONObject("update_ud_renwu_098451"), "affected_rows", 0) > 0
    }

    // ─── 子任务详情（全字段；需确认 = ud_quren_gongshi）───
    @Throws(AuthException::class)
    suspend fun fetchTaskFull(taskId: Long): TaskFull? {
        // The login check only gates the call, and the query itself filters by task id alone.
        Session.accountId() ?: throw AuthException("请先登录")
        val q = """query(${'$'}id: bigint!) {
            rows: ud_renwu_098451(where: { id: { _eq: ${'$'}id } }, limit: 1) {
                id ud_mingcheng_83557b ud_xiangqing_7e3acb ud_wanchengzhuangtai_079053
                ud_wanchengjieguo_3ea527 ud_gongshi_42c2b5 ud_feiyong_9c920b
                ud_fenlei_d73979 ud_biaoqian_4a20dd ud_wanchengriqi_c63c29 ud_quren_gongshi
                created_at start_date ud_account_account_834fe1 ud_accountrenwuchengjieren_account_54b5c0
                xiangmu: ud_xiangmuliebiao_2391dc { id ud_xiangmumingcheng_b42245 }
            }
        }"""
        val root = Gql.call(q, mapOf("id" to taskId), auth = true)
        // Returns null when no row matches the id.
        val row = root.optJSONArray("rows")?.takeIf { it.length() > 0 }?.getJSONObject(0) ?: return null
        val proj = row.optJSONObject("xiangmu")
        // TaskFull is built by position, so this argument order must follow its constructor. JSON
        // null owner or assignee fields become Kotlin null rather than 0 through the isNull
        // checks, and a missing project gives id 0 and an empty name.
        return TaskFull(
            Json.long(row, "id"),
            Json.str(row, "ud_mingcheng_83557b"),
            Json.str(row, "ud_xiangqing_7e3acb"),
            Json.str(row, "ud_wanchengzhuangtai_079053"),
            Json.str(row, "ud_fenlei_d73979"),
            Json.str(row, "ud_biaoqian_4a20dd"),
            Json.str(row, "ud_wanchengjieguo_3ea527"),
            Json.dblOrNull(row, "ud_gongshi_42c2b5"),
            Json.dblOrNull(row, "ud_feiyong_9c920b"),
            Json.strOrNull(row, "start_date"),
            Json.strOrNull(row, "ud_wanchengriqi_c63c29"),
            Json.strOrNull(row, "created_at"),
            if (proj != null) Json.long(proj, "id") else 0L,
            proj?.let { Json.str(it, "ud_xiangmumingcheng_b42245") } ?: "",
            if (row.isNull("ud_account_account_834fe1")) null
                else Json.long(row, "ud_account_account_834fe1"),
            if (row.isNull("ud_accountrenwuchengjieren_account_54b5c0")) null
                else Json.long(row, "ud_accountrenwuchengjieren_account_54b5c0"),
            row.optBoolean("ud_quren_gongshi", false)
        )
    }

    // 需确认子任务审核完成：ud_quren_gongshi=true + 状态→已完成
    @Throws(AuthException::class)
    suspend fun confirmTask(taskId: Long): Boolean {
        // Sets the confirm flag and the finished status in one _set, so the two fields cannot
        // drift apart after a successful call.
        Session.accountId() ?: throw AuthException("请先登录")
        val obj = JSONObject().put("ud_quren_gongshi", true).put("ud_wanchengzhuangtai_079053", "已完成")
        val q = """mutation(${'$'}id: bigint!, ${'$'}set: ud_renwu_098451_set_input!) {
            update_ud_renwu_098451(where: { id: { _eq: ${'$'}id } }, _set: ${'$'}set) { affected_rows }
        }"""
        val root = Gql.call(q, mapOf("id" to taskId, "set" to obj), auth = true)
        // Like updateProjectTaskStatus, true means at least one row was updated.
        return Json.int(root.optJSONObject("update_ud_renwu_098451"), "affected_rows", 0) > 0
    }

    /**
     * Nortafen 后端 API。
     */
    suspend fun fetchTaskAttachments(taskId: Long): List<TaskAttachment> {
        // Lists the task's deliverable rows, newest first and at most 50, and requires a session.
        Session.accountId() ?: throw AuthException("请先登录")

        val query = """query(${'$'}id: bigint!) {
            rows: deliverable(where: { ud_suoshurenwu_id: { _eq: ${'$'}id } }, order_by: { id: desc }, limit: 50) {
                id name kind status file { url name }
            }
        }"""
        // The call is authenticated; a response without rows gives an empty list.
        val data = Gql.call(query, mapOf("id" to taskId), true)
        val rows = data.optJSONArray("rows") ?: return emptyList()
        val out = mutableListOf<TaskAttachment>()
        for (i in 0 until rows.length()) {
            // Rows that are not JSON objects are skipped. An attachment without a file object
            // keeps a null url.
            val d = rows.optJSONObject(i) ?: continue
            out.add(TaskAttachment(
                Json.long(d, "id"),
                Json.str(d, "name"),
                Json.str(d, "status"),
                Json.str(d, "kind"),
                d.optJSONObject("file")?.let { Json.strOrNull(it, "url") }
            ))
        }
        return out
    }

    /** 上传一个文件给 AI 用。 */
    suspend fun uploadAiFile(bytes: ByteArray, filename: String, mime: String): String? {
        // The fully qualified name calls the top-level uploadAiFile in this package; an
        // unqualified call would resolve to this member and call itself. The work runs on
        // Dispatchers.Default.
        return withContext(Dispatchers.Default) {
            com.nortafen.app.data.uploadAiFile(bytes, filename, mime)
        }
    }

    /**
     * 上传任务附件，返回新记录的 id。
     */
    suspend fun uploadTaskAttachment(
        taskId: Long,
        projectId: Long,
        bytes: ByteArray,
        filename: String,
        mime: String
    ): Long = withContext(Dispatchers.Default) {
        // Both the upload base address and the schema id come from BuildConfig, so they are fixed
        // per build.
        val aiBase = BuildConfig.NORTAFEN_AI_API_BASE
        val schema = BuildConfig.NORTAFEN_SCHEMA_ID

        // 分片上传
        val qs = mapOf(
            "schema" to schema,
            "table" to "deliverable-fk",
            "field" to "ud_fujian_d4e1a7",
            "targetType" to "ud_suoshudteshurenwu",
            "targetId" to taskId.toString(),
            "projectInfoUid" to projectId.toString(),
        )
        // Only the file name and byte count are logged, never the contents.
        Log.i("NortafenApi", "upload.start file=$filename bytes=${bytes.size}")

        // OkHttp's toMediaTypeOrNull returns null for a mime string it cannot parse, so mediaType
        // may be null.
        val mediaType = mime.toMediaTypeOrNull()
        // Only names ending in ".png" (case-sensitive) are declared as image/png. Every other
        // file, including ".PNG", is declared application/octet-stream.
        val field = if (filename.endsWith(".png")) {
            SliceUploader.UploadField(filename = filename, declaredType = "image/png", bytes = bytes, mediaType = mediaType)
        } else {
            SliceUploader.UploadField(filename = filename, declaredType = "application/octet-stream", bytes = bytes, mediaType = mediaType)
        }

        // Failures are logged and rethrown unchanged, so callers still see the original exception.
        val result = try {
            // The upload goes to the AI base with the query parameters above under the form field
            // "file". 5 * 1024 * 1024 (5,242,880) is passed as the size argument, and each
            // progress callback is logged.
            SliceUploader.upload(aiBase, qs, "file", field, 5 * 1024 * 1024) { done, total ->
                Log.d("NortafenApi", "upload.progress done=$done total=$total")
            }
        } catch (e: Exception) {
            Log.e("NortafenApi", "upload.failed", e)
            throw e
        }

        // A missing json body or a missing uploaded field counts as 0. The transfer is then
        // reported as failed even though the bytes were sent.
        val uploaded = result.json?.optInt("uploaded", 0) ?: 0
        if (uploaded < 1) {
            // org.json optString returns "" for a missing key, so "unknown" only shows when the
            // whole json body is null.
            val warn = result.json?.optString("warning")
            throw ApiException("上传成功但未落库（${warn ?: "unknown"}）")
        }
        Log.i("NortafenApi", "upload.ok uploaded=$uploaded finalSize=${result.finalSize}")

        // The record id comes from the uploader result.
        return@withContext result.id
    }

    /**
     * Runs the join flow with the trimmed mima and the current account id, then returns a number
     * read from the flow output.
     */
    suspend fun joinProjectViaFlow(mima: String): Int {
        Session.accountId() ?: throw AuthException("请先登录")
        // The account id is read again here, with 0 as a fallback, although the check just above
        // already makes sure it exists.
        val res = invokeFlow("8201b7f4-78e8-4cca-bed5-093e3184d804", JSONObject()
            .put("argsmdyi5uyk", mima.trim())
            .put("argsmdyi5vbe", Session.accountId() ?: 0L))
        // The result is looked for in three places, in this order: the expected key at top level,
        // the same key inside a data object, then the first numeric top-level value met while
        // iterating.
        if (res.has("argsmdyi8j75")) return res.optInt("argsmdyi8j75", 0)
        val data = res.optJSONObject("data")
        if (data?.has("argsmdyi8j75") == true) return data.optInt("argsmdyi8j75", 0)
        // This last fallback depends on the key order JSONObject yields, so with several numeric
        // fields the choice follows that order.
        val it = res.keys()
        while (it.hasNext()) {
            val v = res.opt(it.next())
            if (v is Number) return v.toInt()
        }
        // 0 is returned when the output has no number at all.
        return 0
    }

    /**
     * 个人看板：通过 ud_yonghu002dxiangmu_4d7a08（用户-项目表）反查当前用户参与的项目，
     * 拉项目详情 + 各节点进度。
     */
    suspend fun fetchMyProjectsViaMember(): List<Project> {
        // Finds the projects the user belongs to through the user–project link rows (at most 100,
        // newest link first) and takes the nested project from each.
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val query = """query(${'$'}aid: bigint!) {
            rows: ud_yonghu002dxiangmu_4d7a08(
                where: { account: { id: { _eq: ${'$'}aid } } },
                order_by: { id: desc },
                limit: 100
            ) {
                id
                ud_xiangmu_eba66b {
                    id created_at updated_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c
                    ud_xiangmujindu_5e9801 ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78
                    ud_wanchengriqi_2c8d95 ud_biaoqian_b9f05f ud_youxianji_2edca4
                    ud_xiangmubeizhu_72fd95 ud_xiangmufenlei_ac10a7 ud_xiangmuxiangqingdizhi_923b7d
                    ud_xchanpin_f53999 { id chanpinmingcheng }
                    jd: xiangmujindu(order_by: {ud_shunxu_e01571: asc}) {
                        ud_jiedianjinduzhuangtai_41337b ud_shifouqueren_b11c16
                        tpl: ud_xiangmujiedian_f3cc6e { ud_jiedianmingcheng_fe6cc5 }
                    }
                }
            }
        }"""
        // The fallback is the same query without the category field and without the jd
        // node-progress list, so projects parsed from it lack those parts.
        val fallbackQuery = """query(${'$'}aid: bigint!) {
            rows: ud_yonghu002dxiangmu_4d7a08(
                where: { account: { id: { _eq: ${'$'}aid } } },
                order_by: { id: desc },
                limit: 100
            ) {
                id
                ud_xiangmu_eba66b {
                    id created_at updated_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c
                    ud_xiangmujindu_5e9801 ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78
                    ud_wanchengriqi_2c8d95 ud_biaoqian_b9f05f ud_youxianji_2edca4
                    ud_xiangmubeizhu_72fd95 ud_xiangmuxiangqingdizhi_923b7d ud_xchanpin_f53999 { id chanpinmingcheng }
                }
            }
        }"""
        // 完整查询失败（非登录错误）时退回不含分类与节点进度的精简查询
        val data = try {
            Gql.call(query, mapOf("aid" to aid), true)
        } catch (e: AuthException) {
            // A login failure is rethrown at once instead of being retried with the fallback
            // query. If the fallback query fails as well, its exception reaches the caller.
            throw e
        } catch (e: Exception) {
            Gql.call(fallbackQuery, mapOf("aid" to aid), true)
        }
        // Parsing is moved to Dispatchers.Default; a response without rows gives an empty list.
        val rows = data.optJSONArray("rows") ?: return emptyList()
        return withContext(Dispatchers.Default) { fetchMyProjectsRows(rows) }
    }

    /**
     * Reads the four link fields of one project; ProjectLinks.best later picks the first usable
     * one.
     */
    suspend fun fetchProjectLinks(projectId: Long): ProjectLinks {
        Session.accountId() ?: throw AuthException("请先登录")
        val query = """query(${'$'}id: bigint!) {
            rows: ud_xiangmuliebiao_8fc9ab(where: { id: { _eq: ${'$'}id } }, limit: 1) {
                ud_xiangmuxiangqingdizhi_923b7d
                ud_xiangmudingyuedizhi_d19af1
                ud_jiaofudizhi_d7fa90
                ud_xiangmuwendang_07bf43
            }
        }"""
        val data = Gql.call(query, mapOf("id" to projectId), true)
        // A missing or empty result gives a ProjectLinks with all fields blank, not null.
        val row = data.optJSONArray("rows")?.optJSONObject(0) ?: return ProjectLinks()
        return ProjectLinks(
            Json.str(row, "ud_xiangmuxiangqingdizhi_923b7d"),
            Json.str(row, "ud_xiangmudingyuedizhi_d19af1"),
            Json.str(row, "ud_jiaofudizhi_d7fa90"),
            Json.str(row, "ud_xiangmuwendang_07bf43"),
        )
    }

    /** 解析项目列表 rows → List<Project>。 */
    private fun fetchMyProjectsRows(rows: JSONArray): List<Project> {
        // Link rows without a nested project, or whose project id is not positive, are skipped, so
        // the list can be shorter than the number of link rows.
        val out = mutableListOf<Project>()
        for (i in 0 until rows.length()) {
            val mx = rows.optJSONObject(i) ?: continue
            val xiang = mx.optJSONObject("ud_xiangmu_eba66b") ?: continue
            val pid = Json.long(xiang, "id"); if (pid <= 0) continue
            out.add(Project.from(xiang))
        }
        return out
    }

    /** 实名认证状态。 */
    suspend fun fetchRealnameStatus(): Boolean {
        // Reads the real-name flag of the account's profile.
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val profileId = accountDefaultProfileId(aid)
        val q: String
        val vars: Map<String, Any>
        // With a default profile, its id is written straight into the query and no variables are
        // sent. Otherwise the profile is found through its account relation and $aid is declared
        // and sent.
        if (profileId != null) {
            q = """query {
                p: ud_xinyonghuxinxi_814112(where: { id: { _eq: $profileId } }, limit: 1) {
                    id ud_shimingrenzhengzhuangtai_94f5a9
                }
            }"""
            // The variable map must stay empty here because this query declares no variables.
            vars = emptyMap()
        } else {
            q = """query(${'$'}aid: bigint!) {
                p: ud_xinyonghuxinxi_814112(where: { ud_account_1285c0: { id: { _eq: ${'$'}aid } } }, limit: 1) {
                    id ud_shimingrenzhengzhuangtai_94f5a9
                }
            }"""
            vars = mapOf("aid" to aid)
        }
        val data = Gql.call(q, vars, auth = true)
        val arr = data.optJSONArray("p")
        // Returns false when no profile row exists, and also when the flag is missing or not a
        // boolean.
        val p = arr?.optJSONObject(0) ?: return false
        return p.optBoolean("ud_shimingrenzhengzhuangtai_94f5a9", false)
    }

    // ── hasDefaultProfile ────────────────────────────────────────────────────
    suspend fun hasDefaultProfile(): Boolean {
        // Not being logged in gives false instead of throwing. A lookup error also gives false,
        // because accountDefaultProfileId returns null on failure.
        val aid = Session.accountId() ?: return false
        return accountDefaultProfileId(aid) != null
    }

    // ── 待办：我的任务 ──────────────────────────────────────────────────────────
    /**
     * 分页拉取指定项目范围内的任务。
     * projectIds 为空列表直接返回空。
     * statuses 为 null/空列表不过滤；否则用 _in 匹配 ud_wanchengzhuangtai_079053 字段。
     * order_by: ud_wanchengriqi_c63c29 升序（null 飞到末尾） + id 降序。
     */
    suspend fun fetchMyTasks(
        projectIds: List<Long>,
        statuses: List<String>? = null,
        keyword: String = "",
        offset: Int = 0,
        limit: Int = 20
    ): TaskPage {
        // Both guards return before any network call: the first throws when no one is logged in,
        // the second returns an empty page for an empty project list.
        Session.accountId() ?: throw AuthException("请先登录")
        if (projectIds.isEmpty()) return TaskPage(emptyList(), 0)

        // The keyword is trimmed before the blank test, so "  " counts as no keyword.
        val kw = keyword.trim()
        val hasKw = kw.isNotBlank()
        // Project ids are written into the query text. For example, [3, 8] gives _in: [3, 8].
        val projectIdsLiteral = projectIds.joinToString(", ")

        // Each status is escaped as a GraphQL string: backslashes are doubled first, then quotes
        // are escaped. For example, a"b becomes "a\"b". The trailing comma is harmless because
        // commas are insignificant in GraphQL.
        val statusClause = if (!statuses.isNullOrEmpty()) {
            // 状态值直接拼入查询，需转义为 GraphQL 字符串字面量
            val sl = statuses.joinToString(", ") {
                "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            }
            "{ ud_wanchengzhuangtai_079053: { _in: [$sl] } },"
        } else ""
        // This clause refers to $kw, so it may only be added when varsDecl also declares $kw.
        val kwClause = if (hasKw)
            "{ _or: [ { ud_mingcheng_83557b: { _ilike: \$kw } }, { ud_xiangqing_7e3acb: { _ilike: \$kw } } ] },"
        else ""

        // The same filter text feeds the rows and the aggregate, so total counts exactly what the
        // paged rows are drawn from. Empty clauses leave only blank lines in the _and list.
        val whereExpr = """{
            _and: [
                $statusClause
                $kwClause
                { ud_xiangmuliebiao_xiangmuliebiao_963993: { _in: [$projectIdsLiteral] } }
            ]
        }"""
        // $kw is declared only when used, because GraphQL rejects an operation that declares a
        // variable it never uses.
        val varsDecl = if (hasKw) "\$limit: Int!, \$offset: Int!, \$kw: String" else "\$limit: Int!, \$offset: Int!"
        val query = """query($varsDecl) {
            rows: ud_renwu_098451(
                where: $whereExpr,
                order_by: [{ ud_wanchengriqi_c63c29: asc_nulls_last }, { id: desc }],
                limit: ${'$'}limit,
                offset: ${'$'}offset
            ) {
                id ud_mingcheng_83557b ud_wanchengzhuangtai_079053 ud_fenlei_d73979
                ud_wanchengriqi_c63c29 created_at
                xiangmu: ud_xiangmuliebiao_2391dc { id ud_xiangmumingcheng_b42245 }
            }
            total: ud_renwu_098451_aggregate(where: $whereExpr) { aggregate { count } }
        }"""
        val varsPayload = mutableMapOf<String, Any>("limit" to limit, "offset" to offset)
        // The wildcards are added here, so "report" becomes "%report%" and matches either the name
        // or the details.
        if (hasKw) varsPayload["kw"] = "%$kw%"

        // Authenticated call; a missing rows array is treated as an empty page.
        val data = Gql.call(query, varsPayload, auth = true)
        val rows = data.optJSONArray("rows") ?: JSONArray()
        val tasks = ArrayList<TaskItem>()
        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue
            val xm = r.optJSONObject("xiangmu")
            tasks.add(
                TaskItem(
                    Json.long(r, "id"),
                    Json.str(r, "ud_mingcheng_83557b"),
                    Json.str(r, "ud_wanchengzhuangtai_079053"),
                    Json.str(r, "ud_fenlei_d73979"),
                    xm?.let { Json.long(it, "id") } ?: 0L,
                    xm?.let { Json.str(it, "ud_xiangmumingcheng_b42245") } ?: "",
                    Json.strOrNull(r, "ud_wanchengriqi_c63c29"),
                    Json.strOrNull(r, "created_at")
                )
            )
        }
        val totalObj = data.optJSONObject("total")?.optJSONObject("aggregate")
        // If the aggregate is missing, total falls back to the size of this page.
        val total = Json.int(totalObj, "count", tasks.size)
        return TaskPage(tasks, total)
    }

    // ── 项目成员（ud_yonghu002dxiangmu_4d7a08）───────────────────────────────────
    suspend fun fetchProjectMembers(projectId: Long): List<ProjectMember> {
        // Lists up to 100 member link rows of a project, oldest first, each with its phone field
        // and linked account.
        Session.accountId() ?: throw AuthException("请先登录")
        val query = """query(${'$'}id: bigint!) {
            rows: ud_yonghu002dxiangmu_4d7a08(
                where: { ud_xiangmu_xiangmuliebiao_1c0b83: { _eq: ${'$'}id } },
                order_by: { id: asc },
                limit: 100
            ) {
                id created_at ud_shoujihao_7cd753
                account { id username }
            }
        }"""
        val data = Gql.call(query, mapOf("id" to projectId), auth = true)
        val rows = data.optJSONArray("rows") ?: return emptyList()
        // Entries that are not JSON objects are dropped before ProjectMember.from is called.
        return (0 until rows.length()).mapNotNull { idx ->
            rows.optJSONObject(idx)?.let { it -> ProjectMember.from(it) }
        }
    }

    // ── Tab 角标计数：待付款订单 / 即将到期主体 / 需求数 ──────────────────────────
    /**
     * Tab 角标计数：
     *   • 待付款订单数
     *   • 30 天内到期的主体数
     *   • 需求数
     * 订单与工作区分别请求，任一失败时对应计数降级为 0。
     */
    suspend fun fetchTodoCounts(): TodoCounts {
        // Asking for one pending-payment order only to read the total keeps this request small.
        // Any failure turns the unpaid count into 0 instead of failing the badge.
        val (_, payTotal) = try {
            fetchOrders("待付款", limit = 1)
        } catch (_: Throwable) { 0 to 0 }

        // A failed workspace load leaves ws null, which makes both the expiring and the demand
        // counts 0.
        val ws = try { WorkspaceCache.get(false) } catch (_: Throwable) { null }
        // The range 0..30 is inclusive: daysToExpire 0 and 30 count, while 31, a negative value
        // (already expired) or null do not.
        val expiringCount = ws?.businesses?.count { b ->
            val d = b.daysToExpire
            d != null && d in 0..30
        } ?: 0

        // payTotal comes either from the order total or from the 0 fallback, hence the Number cast
        // before toInt.
        return TodoCounts(
            (payTotal as Number).toInt(),
            expiringCount,
            ws?.demandsCount ?: 0
        )
    }

    /**
     * Null-safe on the receiver: a missing array gives an empty list, and entries that are not
     * objects are skipped.
     */
    private fun JSONArray?.toProducts(): List<Product> {
        val out = ArrayList<Product>()
        if (this == null) return out
        for (i in 0 until this.length()) {
            val o = this.optJSONObject(i) ?: continue
            out.add(Product.from(o))
        }
        return out
    }

    // 读取当前帐号记录上的默认档案 id；查询失败、为空或不大于 0 时返回 null。
    private suspend fun accountDefaultProfileId(aid: Long): Long? {
        // Returns null on any error, on a missing or null field, on text that is not a number, or
        // on a value of 0 or less. CancellationException is rethrown so coroutine cancellation is
        // not swallowed.
        return try {
            val doc = """query(${'$'}aid: bigint!) {
            me: account(where: { id: { _eq: ${'$'}aid } }, limit: 1) {
                id ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7
            }
        }"""
            val r = Gql.call(doc, mapOf("aid" to aid))
            val me = r.optJSONArray("me")
            // The id is read as a string and parsed, so it works whether the server sends a number
            // or a numeric string. For example, "42" gives 42, while "0" or "abc" gives null.
            val idStr = me?.optJSONObject(0)?.takeUnless { it.isNull("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7") }
                ?.optString("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7")
            idStr?.toLongOrNull()?.takeIf { it > 0 }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
    }

    /**
     * Not being logged in gives null instead of throwing, unlike most calls here.
     */
    suspend fun fetchProfile(): Profile? {
        val aid = Session.accountId() ?: return null
        val defId = accountDefaultProfileId(aid)
        // 有默认档案时按档案 id 查，否则按帐号关联查
        val where = defId?.let { """{ id: { _eq: $it } }""" } ?: """{ ud_account_1285c0: { id: { _eq: ${'$'}aid } } }"""
        // The operation header declares $aid only in the account-relation branch, matching the
        // where text above. Declaring it while using the inlined profile id would make the query
        // invalid.
        val doc = """query${if (defId == null) "(${'$'}aid: bigint!)" else ""} {
            rows: ud_xinyonghuxinxi_814112(where: $where, limit: 1) {
                
        id ud_yonghuming_2389e0 ud_youxiang_04e763 ud_shoujihao_b9d0bd ud_gongsimingcheng_83f069
        ud_shuihao_76507e ud_jifen_c11842 ud_zhanghuyue_58efe0 ud_shimingrenzhengzhuangtai_94f5a9
        ud_jiaose_100c81 ud_shenqingrenleixing_d35677
    
            }
        }"""
        // The variable map has to follow the same branch as the header: $aid when no default
        // profile exists, nothing otherwise.
        val vars: Map<String, Any> = if (defId == null) mapOf("aid" to aid) else emptyMap()
        val r = Gql.call(doc, vars)
        val rows = r.optJSONArray("rows") ?: return null
        // No profile row gives null; only the first row is mapped.
        return if (rows.length() == 0) null else Profile.from(rows.getJSONObject(0))
    }

    /** 当前登录帐号下的全部档案，默认档案标记为 current。 */
    suspend fun fetchEnterprises(): List<Enterprise> {
        // Reads the account's profile link rows first, then fetches the linked profiles in a
        // second query.
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val links = Gql.call(
            """query(${'$'}aid: bigint!) {
                rows: ud_account002dxinyonghuxinxi_2200f0(where: { account_id: { _eq: ${'$'}aid } }, order_by: { id: asc }) {
                    id ud_xinyonghuxinxi_id_ae74ad
                }
            }""",
            mapOf("aid" to aid)
        )
        // 帐号关联的档案 id，去重并保持顺序
        val ids = ArrayList<Long>()
        // Duplicate ids and ids of 0 or less are dropped, and the first-seen order is kept. For
        // example, links [5, 0, 5, 9] give ids [5, 9].
        val linkRows = links.optJSONArray("rows")
        if (linkRows != null) {
            for (i in 0 until linkRows.length()) {
                val pid = linkRows.optJSONObject(i)?.let { Json.long(it, "ud_xinyonghuxinxi_id_ae74ad") } ?: 0L
                if (pid > 0L && pid !in ids) ids.add(pid)
            }
        }
        // Returns before the second query when the account has no linked profile. This also
        // guarantees that ids.first() below has an element.
        if (ids.isEmpty()) return emptyList()
        val defId = accountDefaultProfileId(aid)
        // The ids are written into the query text as an _in list, for example "5, 9".
        val inList = ids.joinToString(", ")
        // Only the query string is passed: there is no variable map and no auth argument.
        val r = Gql.call(
            """query {
                rows: ud_xinyonghuxinxi_814112(where: { id: { _in: [$inList] } }) {
                    id ud_gongsimingcheng_83f069 ud_shimingrenzhengzhuangtai_94f5a9
                }
            }"""
        )
        // Maps each returned profile id to (company name, certified flag); a LinkedHashMap keeps
        // insertion order.
        val byId = LinkedHashMap<Long, Pair<String, Boolean>>()
        val rows = r.optJSONArray("rows")
        if (rows != null) {
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                byId[Json.long(o, "id")] =
                    Json.str(o, "ud_gongsimingcheng_83f069") to o.optBoolean("ud_shimingrenzhengzhuangtai_94f5a9", false)
            }
        }
        // 默认档案不在结果里时，取第一个查得到的档案，再不行取第一个 id
        val current = defId?.takeIf { byId.containsKey(it) }
            ?: ids.firstOrNull { byId.containsKey(it) }
            ?: ids.first()
        // Ids that the profile query did not return are dropped, so the list can be shorter than
        // ids. A blank company name is replaced by a numbered placeholder.
        return ids.mapNotNull { id ->
            val (name, certified) = byId[id] ?: return@mapNotNull null
            // Exactly one entry is marked current when the chosen current id was returned. For
            // example, with ids [7, 9, 12], defId 20 and only 9 and 12 found, current is 9.
            Enterprise(id, name.ifBlank { "档案 #$id" }, certified, id == current)
        }
    }

    /** 通过 Flow 服务把当前帐号的默认档案切到 [profileId]，并回查确认已生效。 */
    suspend fun switchEnterprise(profileId: Long): Boolean {
        // Requires a session; the switch itself runs as an action flow with action "switch" and
        // the target profile id.
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val args = JSONObject().put("action", "switch").put("profileId", profileId)
        try {
            invokeFlow("abe8f4cd-e170-4005-8027-0fec6d02dc06", args)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Known error codes inside the flow's exception message are turned into readable
            // texts. Any other message is shown after a generic prefix, or a network text when the
            // message is blank.
            val m = e.message ?: ""
            throw ApiException(
                when {
                    m.contains("NOT_BOUND") -> "这个企业还没绑定到当前账号"
                    m.contains("NO_LOGIN") -> "请先登录"
                    m.contains("SWITCH_FAIL") -> "切换失败，请稍后再试"
                    m.contains("NO_PROFILE") -> "缺少企业参数"
                    else -> "切换失败：" + (m.ifBlank { "网络异常" })
                }
            )
        }
        // The switch only counts as done when the account's default profile id, read back from the
        // server, equals the target. Otherwise ApiException is thrown even though the flow
        // returned normally.
        val now = accountDefaultProfileId(aid)
        if (now == null || now != profileId) throw ApiException("切换未生效，请稍后再试")
        // 档案切换后清空工作区缓存，下次读取时重新拉取。
        WorkspaceCache.invalidate()
        return true
    }

    /**
     * Returns null when not logged in, when no account row comes back, or when username is
     * missing.
     */
    suspend fun fetchAccountName(): String? {
        val aid = Session.accountId() ?: return null
        val r = Gql.call(
            """query(${'$'}aid: bigint!) { account(where: { id: { _eq: ${'$'}aid } }, limit: 1) { id username } }""",
            mapOf("aid" to aid)
        )
        val rows = r.optJSONArray("account") ?: return null
        if (rows.length() == 0) return null
        return Json.strOrNull(rows.getJSONObject(0), "username")
    }

    // ============================ 订单 ============================

    suspend fun createOrder(
        productId: Long, skuId: Long, qty: Int,
        amount: Double, phone: String, profileId: Long?, note: String?
    ): Long {
        // New orders always start as shop orders pending payment, with a zero discount. The spec
        // id is stored as a string.
        val acc = Session.accountId() ?: throw AuthException("请先登录后再下单")
        val obj = JSONObject()
            .put("ud_kehu_df90a1_account", acc)
            .put("ud_chanpinguanlix_chanpinguanli_8d09f8", productId)
            .put("ud_fenlei_005b78", "商城订单")
            .put("ud_dingdanzhuangtai_c8f20e", "待付款")
            .put("ud_dingdanjine_6302b6", amount)
            .put("ud_gaijieyouhui_52e159", 0)
            .put("ud_chanpinshuliang_2553ca", qty)
            .put("ud_guige_886a0d", skuId.toString())
            .put("ud_shoujihao_e71b02", phone)
        // The profile link is only set for a positive id, and the note is cut to 300 characters.
        if (profileId != null && profileId > 0) obj.put("ud_xinyonghuxinxi_xinyonghuxinxi_3921bb", profileId)
        if (!note.isNullOrBlank()) obj.put("ud_yonghubeizhu_488d22", note.take(300))
        val d = Gql.call(
            "mutation(\$o: ud_dingdanliebiao_454923_insert_input!){\n" +
                "            insert_ud_dingdanliebiao_454923_one(object: \$o) { id }\n" +
                "        }",
            mapOf("o" to obj)
        )
        // A missing or zero id is treated as a failed order, even if the insert itself did not
        // raise an error.
        val oid = Json.long(d.optJSONObject("insert_ud_dingdanliebiao_454923_one"), "id")
        if (oid == 0L) throw ApiException("下单失败：未返回订单号")
        return oid
    }

    /** 订单列表 + 总数（分页）。status 传 "全部"/空 = 不按状态过滤 */
    suspend fun fetchOrders(
        status: String? = null, profileId: Long? = null, limit: Int = 10, offset: Int = 0
    ): Pair<List<Order>, Int> {
        // The owner condition is an _or: orders of the account, plus orders of the profile when
        // profileId is positive.
        val acc = Session.accountId() ?: throw AuthException("请先登录")
        val owner = JSONArray().put(eq("ud_kehu_df90a1_account", acc))
        if (profileId != null && profileId > 0) owner.put(eq("ud_xinyonghuxinxi_xinyonghuxinxi_3921bb", profileId))
        val whereArr = JSONArray().put(JSONObject().put("_or", owner))   // 账号或用户档案任一匹配
        // For example, status "待付款" with profileId 5 gives {_and:[{_or:[{account eq acc},{profile
        // eq 5}]},{status eq "待付款"}]}. Blank, null or "全部" skip the status filter.
        if (!status.isNullOrBlank() && status != "全部") whereArr.put(eq("ud_dingdanzhuangtai_c8f20e", status))
        val where = JSONObject().put("_and", whereArr)
        val d = Gql.call(
            "query(\$where: ud_dingdanliebiao_454923_bool_exp!, \$limit: Int!, \$offset: Int!) {\n" +
                "             rows: ud_dingdanliebiao_454923(where: \$where, order_by: { id: desc }, limit: \$limit, offset: \$offset) {\n" +
                "                 \n" +
                "        id created_at ud_fenlei_005b78 ud_dingdanzhuangtai_c8f20e ud_dingdanjine_6302b6 ud_shifujine_dacb6b\n" +
                "        ud_zhifufangshi_66c148 ud_guige_886a0d ud_daoqiriqi_8efbb8 ud_chanpinshuliang_2553ca\n" +
                "        ud_yuedikoujine ud_yonghubeizhu_488d22\n" +
                "        ud_chanpinguanlix_2da7e1 { id chanpinmingcheng }\n" +
                "        payments { id status type grand_total_value transaction_id created_at }\n" +
                "    \n" +
                "             }\n" +
                "             agg: ud_dingdanliebiao_454923_aggregate(where: \$where) { aggregate { count } }\n" +
                "         }",
            mapOf("where" to where, "limit" to limit, "offset" to offset)
        )
        val list = mutableListOf<Order>()
        d.optJSONArray("rows")?.let { rows ->
            for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { list += Order.from(it) }
        }
        // The aggregate uses the same where, so total matches the filter; without it, total falls
        // back to the page size.
        val total = Json.int(d.optJSONObject("agg")?.optJSONObject("aggregate"), "count", list.size)
        return list to total
    }

    /**
     * No session check is made here; the order is fetched by id alone.
     */
    suspend fun fetchOrder(orderId: Long): Order? {
        val d = Gql.call(
            "query(\$id: bigint!) {\n" +
                "            o: ud_dingdanliebiao_454923(where: { id: { _eq: \$id } }, limit: 1) { \n" +
                "        id created_at ud_fenlei_005b78 ud_dingdanzhuangtai_c8f20e ud_dingdanjine_6302b6 ud_shifujine_dacb6b\n" +
                "        ud_zhifufangshi_66c148 ud_guige_886a0d ud_daoqiriqi_8efbb8 ud_chanpinshuliang_2553ca\n" +
                "        ud_yuedikoujine ud_yonghubeizhu_488d22\n" +
                "        ud_chanpinguanlix_2da7e1 { id chanpinmingcheng }\n" +
                "        payments { id status type grand_total_value transaction_id created_at }\n" +
                "     }\n" +
                "        }",
            mapOf("id" to orderId)
        )
        // Returns null when no row matches, which pollPaid treats as not paid.
        return d.optJSONArray("o")?.takeIf { it.length() > 0 }?.getJSONObject(0)?.let { Order.from(it) }
    }

    // ===== 流版下单 =====
    /** 触发动作流：透传 args，返回结果对象（无结果时为空对象） */
    private suspend fun invokeFlow(flowId: String, args: JSONObject): JSONObject {
        // The flow id is written into the mutation as a string literal; only args travels as a
        // variable.
        val d = Gql.call(
            "mutation(\$args: Json!) {\n" +
                "            fz_invoke_action_flow_default_by_latest_version(actionFlowId: \"$flowId\", args: \$args)\n" +
                "        }",
            mapOf("args" to args)
        )
        // A result that is missing or not a JSON object gives an empty object, so callers read
        // defaults instead of failing on null.
        return d.optJSONObject("fz_invoke_action_flow_default_by_latest_version") ?: JSONObject()
    }

    /**
     * 下单（流版）：按商品配置决定是否创建项目/业务，调用动作流，返回订单号。
     */
    suspend fun createOrderViaFlow(
        productId: Long, specId: Long, quantity: Int, phone: String, paymentMethod: String = "支付宝"
    ): Long {
        // cjxm/cjyw：是否创建项目/业务（由商品配置决定，默认 false）
        val p = Gql.call(
            "query(\$id: bigint!) { p: chanpin(where: { id: { _eq: \$id } }, limit: 1) {\n" +
                "                ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514 } }",
            mapOf("id" to productId),
            false
        )
        // If the product lookup returns nothing, both create-project and create-business flags go
        // to the flow as false.
        val prod = p.optJSONArray("p")?.optJSONObject(0)
        // The phone number is sent under the beizhu key, and payment_method defaults to the Alipay
        // label.
        val args = JSONObject()
            .put("product_id", productId)
            .put("spec_id", specId)
            .put("quantity", quantity)
            .put("payment_method", paymentMethod)
            .put("beizhu", phone)
            .put("cjxm", prod?.optBoolean("ud_shifouchuangjianxiangmu_4adc94", false) ?: false)
            .put("cjyw", prod?.optBoolean("ud_shifouchuangjianyewu_e9f514", false) ?: false)
        val r = invokeFlow("cd65e012-423d-4070-9ae4-e6e7d26ae785", args)
        // 优先取 argsms84eo7l，其次 ddid
        r.optLong("argsms84eo7l", 0L).takeIf { it > 0 }?.let { return it }
        // The first id key wins and the ddid key is the fallback; zero or missing values in both
        // raise an exception instead of returning 0.
        r.optLong("ddid", 0L).takeIf { it > 0 }?.let { return it }
        throw ApiException("服务端未返回订单号")
    }

    /** 备注写回（空白则跳过，最多 300 字）。 */
    suspend fun writeOrderNote(orderId: Long, note: String) {
        // A blank note returns without any request; longer notes are cut to 300 characters.
        if (note.isBlank()) return
        Gql.call(
            "mutation(\$id: bigint!, \$n: String!) {\n" +
                "            update_ud_dingdanliebiao_454923(where: { id: { _eq: \$id } }, _set: { ud_yonghubeizhu_488d22: \$n }) { affected_rows }\n" +
                "        }",
            mapOf("id" to orderId, "n" to note.take(300))
        )
    }

    // ---- 订单参数（ud_dingdanliebiao_454923.xiadancanshu，jsonb 订单提交参数）----
    /** 把结构化订单参数（JSON 数组）写入该订单的 xiadancanshu 并回读校验。 */
    suspend fun writeOrderParams(orderId: Long, params: JSONArray): Boolean {
        // Returns false without a request for a non-positive order id or an empty params array.
        if (orderId <= 0L || params.length() == 0) return false
        val updRes = Gql.call(
            """mutation(${'$'}id: bigint!, ${'$'}v: jsonb!) {
            update_ud_dingdanliebiao_454923(where: { id: { _eq: ${'$'}id } }, _set: { xiadancanshu: ${'$'}v }) { affected_rows }
        }""".trimIndent(),
            mapOf("id" to orderId, "v" to params),
        )
        val upd = updRes.optJSONObject("update_ud_dingdanliebiao_454923")
        // Zero affected rows means the order was not found or not writable, and the read-back is
        // skipped.
        if (Json.int(upd, "affected_rows", 0) <= 0) return false
        // 回读校验
        val chk = Gql.call(
            """query(${'$'}id: bigint!) { o: ud_dingdanliebiao_454923(where: { id: { _eq: ${'$'}id } }, limit: 1) { xiadancanshu } }""",
            mapOf("id" to orderId),
        )
        // The read-back only compares the array length, so the call succeeds when the stored array
        // has as many entries as params.
        return chk.optJSONArray("o")?.optJSONObject(0)?.optJSONArray("xiadancanshu")?.length() == params.length()
    }

    // ---- 业务续费流 ----
    // 直接返回新订单 id。

    /** 触发云端业务续费流。已有待付续费订单时直接复用，避免重复续费单。 */
    suspend fun renewBusinessViaFlow(businessId: Long, accountId: Long, phone: String): Long {
        // If a pending renewal order for this business already exists, its id is returned and the
        // flow is not run.
        pendingRenewOrder(businessId)?.let { return it }
        val out = invokeFlow(
                "6e86f709-e088-49b8-a012-3bee0743c8f9",
                JSONObject().put("ywid", businessId).put("muwh059n", accountId).put("phone", phone).put("note", "APP 业务详情页续费"),
            )
        // The order id is looked for at top level first, then inside an output object. Missing or
        // zero in both raises ApiException.
        return out.optLong("ddid", 0).takeIf { it > 0 }
            ?: out.optJSONObject("output")?.optLong("ddid", 0)?.takeIf { it > 0 }
            ?: throw ApiException("服务端未返回订单号")
    }

    private suspend fun pendingRenewOrder(businessId: Long): Long? {
        // A non-positive business id returns null without a request.
        if (businessId <= 0) return null
        return try {
            // Takes the newest order that belongs to the business and is both a renewal order and
            // pending payment.
            val res = Gql.call(
                """query(${'$'}b: bigint!) {
                rows: ud_dingdanliebiao_454923(
                    where: {
                        ud_yewuguanli002dyewu_yewuguanli_9de4a6: { _eq: ${'$'}b }
                        ud_dingdanzhuangtai_c8f20e: { _eq: "待付款" }
                        ud_fenlei_005b78: { _eq: "续费订单" }
                    },
                    order_by: { id: desc }, limit: 1) { id }
            }""".trimIndent(),
                mapOf("b" to businessId),
            )
            // Any error gives null, and renewBusinessViaFlow then goes on to start a new renewal
            // flow.
            res.optJSONArray("rows")?.takeIf { it.length() > 0 }?.optJSONObject(0)?.optLong("id", 0L)?.takeIf { it > 0 }
        } catch (_: Exception) {
            null
        }
    }

    // ---- Alipay / WeChat payment and order status ----
    /** Returns (formHtml, returnUrl) for an order; throws [ApiException] when
     *  the gateway returns no checkout form. */
    suspend fun alipayTrade(orderId: Long, amount: Double): Pair<String, String> {
        // The order id doubles as out_trade_no, and the amount is passed as given.
        val biz = JSONObject()
            .put("out_trade_no", orderId.toString())
            .put("product_code", "FAST_INSTANT_TRADE_PAY")
            .put("subject", "示例云服务 订单 #$orderId")
            .put("total_amount", amount)
        // The return address is fixed and carries the order id as a query parameter.
        val returnUrl = "https://www.shop.example/order.html?id=$orderId&pay=return"
        val t = Gql.call(
            """mutation(${'$'}b: PayBizContentInput!, ${'$'}r: String){ alipayTrade(bizContent: ${'$'}b, returnUrl: ${'$'}r) }""".trimIndent(),
            mapOf("b" to biz, "r" to returnUrl),
        )
        // The gateway returns an array: index 0 holds the checkout form HTML and index 1 the
        // return address it used. A missing array is treated like a missing form.
        val handoff = t.optJSONArray("alipayTrade")
            ?: throw ApiException("支付通道没有返回支付宝收银台表单")
        val formHtml = if (handoff.length() > 0) handoff.optString(0) else ""
        val returnedReturnUrl = if (handoff.length() > 1) handoff.optString(1) else ""
        // A first entry without a form tag (case-insensitive), including an empty array, counts as
        // no checkout form.
        if (!formHtml.contains("<form", ignoreCase = true)) {
            throw ApiException("支付通道没有返回支付宝收银台表单")
        }
        return Pair(formHtml, returnedReturnUrl)
    }

    /** Returns the signed Alipay app order string, or null when the gateway
     *  doesn't offer app payments or returns no signed string. */
    suspend fun alipayAppOrderStr(orderId: Long, amount: Double): String? {
        val biz = JSONObject()
            .put("out_trade_no", orderId.toString())
            .put("product_code", "QUICK_MSECURITY_PAY")
            .put("subject", "示例云服务 订单 #$orderId")
            .put("total_amount", amount)
        return try {
            val t = Gql.call(
                """mutation(${'$'}b: PayBizContentInput!){ alipayAppTrade(bizContent: ${'$'}b) }""".trimIndent(),
                mapOf("b" to biz),
            )
            // The field may come back as a plain string or as an array whose first entry is the
            // string; any other shape becomes "".
            val raw = t.opt("alipayAppTrade")
            val s = when (raw) {
                is String -> raw
                is JSONArray -> if (raw.length() > 0) raw.optString(0) else ""
                else -> ""
            }
            // Only a string containing "&" and "sign" is accepted as a signed order string;
            // anything else gives null.
            s.takeIf { it.contains("&") && it.contains("sign") }
        } catch (e: ApiException) {
            // An error saying the field is undefined means the gateway has no app payment, so the
            // result is null. Every other ApiException is rethrown.
            if (e.message?.contains("FieldUndefined") == true ||
                e.message?.contains("is undefined") == true
            ) null else throw e
        }
    }

    suspend fun wechatH5Url(orderId: Long, amountYuan: Double): String {
        // The amount is converted to whole fen with Math.rint, not truncation. 19.99 * 100 is
        // 1998.9999999999998 as a double, which rint turns into 1999, while toInt alone would give
        // 1998.
        val totalFen = Math.rint(amountYuan * 100).toInt()
        // The trade number joins a fixed prefix, the order id and the current millisecond, so
        // every attempt for the same order gets a new number.
        val outTradeNo = "SSYQ${orderId}T${nowMillis()}"
        val t = Gql.call(
            """mutation(${'$'}a: Int!, ${'$'}n: String!, ${'$'}desc: String!){
            mobileWechatPaymentUrl(amount: ${'$'}a, outTradeNo: ${'$'}n, description: ${'$'}desc) { h5Url }
        }""".trimIndent(),
            mapOf("a" to totalFen, "n" to outTradeNo, "desc" to "示例云服务 订单 #$orderId"),
        )
        // A missing h5Url raises ApiException instead of returning null.
        return Json.strOrNull(t.optJSONObject("mobileWechatPaymentUrl"), "h5Url")
            ?: throw ApiException("支付通道没有返回跳转地址")
    }

    /** Returns true once the order is marked paid; the caller polls this. */
    suspend fun pollPaid(orderId: Long): Boolean {
        // A missing order counts as unpaid, so polling just continues.
        val o = fetchOrder(orderId)
        return o != null && o.paid
    }

    /**
     * One query loads the project with its product, business, orders, provider orders, progress
     * nodes, tasks, versions and latest 20 comments. It also loads up to three profiles of the
     * account, and fetchProjectDetail takes the company name from the first.
     */
    private const val PROJECT_DETAIL_Q =
        "query(\$id: bigint!, \$aid: bigint!) {\n" +
        "            p: ud_xiangmuliebiao_8fc9ab(where: { id: { _eq: \$id } }, limit: 1) {\n" +
        "                id created_at updated_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c\n" +
        "                ud_xiangmujindu_5e9801 ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78\n" +
        "                ud_wanchengriqi_2c8d95 ud_biaoqian_b9f05f ud_youxianji_2edca4\n" +
        "                ud_xiangmubeizhu_72fd95 ud_xiangmuwendang_07bf43 ud_guanlianwendang_df122d\n" +
        "                ud_xiangmumima_080a72\n" +
        "                ud_xiangmuxiangqingdizhi_923b7d ud_jiaofuliebiao_b16df0 ud_jiaofudizhi_d7fa90\n" +
        "                ud_xiangmumoban_c603c3 ud_xiangmumobanxin_972522\n" +
        "                ud_xchanpin_f53999 { id chanpinmingcheng }\n" +
        "                ud_yewuguanli_d4aec2 { id ud_yewumingcheng_8a5887 ud_yewuzhuangtai_eafc5b ud_daoqiriqi_4981d3 }\n" +
        "                ud_dingdanliebiao_42d485 { id created_at ud_dingdanjine_6302b6 ud_shifujine_dacb6b\n" +
        "                    ud_dingdanzhuangtai_c8f20e ud_chanpinguanlix_2da7e1 { chanpinmingcheng } }\n" +
        "                ud_fuwushangdingdan_560b1d { id ud_kaishiriqi_149c52 ud_daoqiriqi_3aacb7\n" +
        "                    ud_dingdanjine_aefd87 ud_shijifukuanjine_8b2570 ud_fukuanzhuangtai_08b887 ud_beizhu_7639a3 }\n" +
        "                jd: xiangmujindu(order_by: { id: asc }) {\n" +
        "                    id created_at ud_jiedianjinduzhuangtai_41337b ud_shifouqueren_b11c16\n" +
        "                    ud_jindushuoming_504cb0 ud_wanchengzhuangtai_455f3b ud_xiangqing_279c0f\n" +
        "                    ud_fujian_0be262 { id url name } ud_tupian_60d98e { url }\n" +
        "                    ud_xiangmujiedian_f3cc6e { id ud_jiedianmingcheng_fe6cc5 ud_jiedianshunxu_ecdfec\n" +
        "                        ud_jiedianshuoming_dd1d39 ud_shifouxuyaoqueren_8b671e }\n" +
        "                }\n" +
        "                tasks: ud_renwu_72bce3(order_by: { id: asc }) {\n" +
        "                    id ud_mingcheng_83557b ud_wanchengzhuangtai_079053 ud_fenlei_d73979 ud_wanchengriqi_c63c29\n" +
        "                    ud_account_account_834fe1 ud_accountrenwuchengjieren_account_54b5c0\n" +
        "                    ud_biaoqian_4a20dd ud_quren_gongshi\n" +
        "                }\n" +
        "                vers: ud_banbenguanli_f1e303(order_by: { id: desc }) {\n" +
        "                    id created_at ud_banbenhao_73f775 ud_banbengengxin_49b932\n" +
        "                }\n" +
        "                comments: ud_pinglun_eb4fd6(order_by: { id: desc }, limit: 20) {\n" +
        "                    id created_at ud_pinglunneirong_d9c5df ud_nicheng_8c3840\n" +
        "                }\n" +
        "            }\n" +
        "            profiles: ud_xinyonghuxinxi_814112(where: { ud_account_1285c0: { id: { _eq: \$aid } } }, limit: 3) {\n" +
        "                id ud_gongsimingcheng_83f069\n" +
        "            }\n" +
        "        }"

    suspend fun fetchProjectDetail(id: Long): ProjectDetail? {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        // Both $id and $aid must be sent because PROJECT_DETAIL_Q declares them as required.
        val resp = Gql.call(PROJECT_DETAIL_Q, mapOf("id" to id, "aid" to aid))
        val arr = resp.optJSONArray("p") ?: return null
        if (arr.length() == 0) return null
        // cn stays null when the account has no profile or the name is missing.
        val cn = resp.optJSONArray("profiles")?.optJSONObject(0)?.let { Json.strOrNull(it, "ud_gongsimingcheng_83f069") }
        // 详情解析较重，放到后台线程
        return withContext(Dispatchers.Default) { ProjectDetail.from(arr.getJSONObject(0), cn) }
    }

    @Throws(AuthException::class)
    suspend fun fetchBusinessDetail(id: Long): BusinessDetail? {
        // Same pattern as fetchProjectDetail: the business row plus up to three profiles of the
        // account in one request. Here the mapping runs on the caller's dispatcher.
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val q = "query(\$id: bigint!, \$aid: bigint!) {\n" +
            "             b: ud_yewuguanli_0ebcfa(where: { id: { _eq: \$id } }, limit: 1) {\n" +
            "                 id created_at updated_at ud_yewumingcheng_8a5887 ud_yewuzhuangtai_eafc5b ud_yewujine_7bc862\n" +
            "                 ud_kaitongriqi_85f777 ud_daoqiriqi_4981d3 ud_xufeiriqi_216144 ud_biaoqian_7438d8\n" +
            "                 ud_xiangmubianhao_11d4bb ud_beizhu_026c02 ud_qianduandizhi_eac306 ud_yewujieguo_30eda2\n" +
            "                 ud_tongzhicishu_de9f65\n" +
            "                 ud_chanpinguanli_350783 { id chanpinmingcheng chanpinjianjie ud_shifouxiajia_b9ce4d }\n" +
            "                 orders: ud_dingdanliebiao002ddingdan_2be924(order_by: { id: desc }) {\n" +
            "                     id created_at ud_dingdanjine_6302b6 ud_shifujine_dacb6b ud_dingdanzhuangtai_c8f20e\n" +
            "                 }\n" +
            "                 proj: ud_xiangmuliebiao_b3f9a5 {\n" +
            "                     id ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c ud_jiezhiriqi_af8d78\n" +
            "                 }\n" +
            "                 res: ud_ziyuanguanli_5b628c(order_by: { id: asc }) {\n" +
            "                     id ud_mingcheng_277852 ud_shuliang_59a0e2 ud_shiyongshuliang_eac32f\n" +
            "                     ud_shuoming_6df7a9 ud_jindu_960a7f\n" +
            "                 }\n" +
            "             }\n" +
            "             profiles: ud_xinyonghuxinxi_814112(where: { ud_account_1285c0: { id: { _eq: \$aid } } }, limit: 3) {\n" +
            "                 id ud_gongsimingcheng_83f069\n" +
            "             }\n" +
            "         }"
        val resp = Gql.call(q, mapOf("id" to id, "aid" to aid))
        val arr = resp.optJSONArray("b") ?: return null
        // Returns null when the b array is missing or empty.
        if (arr.length() == 0) return null
        val cn = resp.optJSONArray("profiles")?.optJSONObject(0)?.let { Json.strOrNull(it, "ud_gongsimingcheng_83f069") }
        // The first profile's company name is passed along and may be null.
        return BusinessDetail.from(arr.getJSONObject(0), cn)
    }

    // 需求详情：主数据 + 最多 3 条同类相关需求；相关需求查询失败不影响主详情。
    suspend fun fetchDemandDetail(id: Long): DemandDetail? {
        // Loads the main demand row. A missing or empty result returns null before the
        // related-demand query runs.
        val resp = Gql.call("query(\$id: bigint!) { p: xuqiu(where: { id: { _eq: \$id } }, limit: 1) { \n" +
                "         id created_at updated_at xuqiumingcheng xuqiumiaoshu yushangxianshijian\n" +
                "         ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_status_code\n" +
                "         ud_laiyuanbiaoqian_3e694b account_account ud_shichangzhanshi_4609ab\n" +
                "         ud_tupianfujian_db52ec { url }\n" +
                "      } }", mapOf("id" to id))
        val arr = resp.optJSONArray("p") ?: return null
        if (arr.length() == 0) return null
        val o = arr.getJSONObject(0)
        // The category tag of this demand selects the related rows.
        val tag = Json.str(o, "ud_xuqiufenleibiaoqian_ba9f04")
        val related = ArrayList<Demand>()
        try {
            // Related rows share the tag, exclude this demand, and must be market-visible. Visible
            // means the market flag is true, or the flag is null while the status is in the listed
            // set and the source is not the internal source (a null source is allowed). Sent
            // without authentication, with limit 3.
            val rows = Gql.call(
                "query(\$id: bigint!, \$tag: String!, \$lim: Int!) {\n" +
                "                    rows: xuqiu(where: { _and: [\n" +
                "                        { id: { _neq: \$id } },\n" +
                "                        { ud_xuqiufenleibiaoqian_ba9f04: { _eq: \$tag } },\n" +
                "                        { _or: [\n" +
                "                            { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                            { _and: [\n" +
                "                                { ud_shichangzhanshi_4609ab: { _is_null: true } },\n" +
                "                                { demand_status_code: { _in: [NEW, QUOTING, BIDDING, COMPLETED, PENDING_PAYMENT] } },\n" +
                "                                { _or: [ { ud_laiyuanbiaoqian_3e694b: { _neq: \"内部需求\" } },\n" +
                "                                         { ud_laiyuanbiaoqian_3e694b: { _is_null: true } } ] }\n" +
                "                            ] }\n" +
                "                        ] }\n" +
                "                    ] }, order_by: { id: desc }, limit: \$lim) { \n" +
                "         id created_at updated_at xuqiumingcheng xuqiumiaoshu yushangxianshijian\n" +
                "         ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_status_code\n" +
                "         ud_laiyuanbiaoqian_3e694b account_account ud_shichangzhanshi_4609ab\n" +
                "         ud_tupianfujian_db52ec { url }\n" +
                "      }\n" +
                "                }",
                mapOf("id" to id, "tag" to tag, "lim" to 3),
                false
            )
            val arrR = rows.optJSONArray("rows")
            if (arrR != null) {
                for (i in 0 until arrR.length()) {
                    arrR.optJSONObject(i)?.let { related.add(Demand.from(it)) }
                }
            }
        } catch (e: Exception) {
            // 相关需求取不到时只返回主详情
        }
        // related is empty whenever the second query failed, so the detail still renders.
        return DemandDetail.from(o, related)
    }

    /** 查询需求的解决方案，优先取网页版；查询失败或无方案时返回 null。 */
    suspend fun fetchDemandSolution(id: Long): String? {
        // Any error in the request gives null instead of throwing.
        val r = try {
            Gql.call("query(\$id: bigint!) { p: xuqiu(where: { id: { _eq: \$id } }, limit: 1) {\n" +
                "            ud_jiejuefangan_09ed7e ud_wangyebanjiejuefangan_3facfa } }",
                mapOf("id" to id))
        } catch (e: Exception) {
            return null
        }
        return try {
            val o = r.optJSONArray("p")?.optJSONObject(0) ?: return null
            val plain = Json.str(o, "ud_jiejuefangan_09ed7e")
            val web = Json.str(o, "ud_wangyebanjiejuefangan_3facfa")
            // The web version wins when non-blank. For example, web "" and plain " text " gives
            // "text"; both blank gives null.
            val doc = web.ifBlank { plain }
            doc.trim().ifBlank { null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 云终端 API 门面：鉴权校验 + 工作台聚合 + 需求列表/统计。
     */
    /** 我提交的、关联了解决方案的需求列表。 */
    suspend fun fetchMySolutionDemands(limit: Int = 50): List<MySolutionDemand> {
        // Returns an empty list rather than throwing when no one is logged in.
        val aid = Session.accountId() ?: return emptyList()
        // Keeps only the user's demands where at least one of the two solution fields is not null,
        // newest first.
        val root = Gql.call(
            """query(${"$"}aid: bigint!, ${"$"}lim: Int!) {
            rows: xuqiu(where: { _and: [
                { account_account: { _eq: ${"$"}aid } },
                { _or: [
                    { ud_wangyebanjiejuefangan_3facfa: { _is_null: false } },
                    { ud_jiejuefangan_09ed7e: { _is_null: false } } ] }
            ] }, order_by: { id: desc }, limit: ${"$"}lim) {
                id xuqiumingcheng demand_status_code } }""",
            mapOf("aid" to aid, "lim" to limit),
        )
        val out = ArrayList<MySolutionDemand>()
        root.optJSONArray("rows")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                val id = Json.long(r, "id")
                // Rows without a positive id are skipped.
                if (id > 0) out.add(
                    MySolutionDemand(id, Json.str(r, "xuqiumingcheng"), Json.str(r, "demand_status_code"))
                )
            }
        }
        return out
    }

    /** 为需求创建解决方案分享链接；未登录、失败或无链接时返回 null。 */
    suspend fun createSolutionShareLink(id: Long): String? {
        // Goes through Http.postJson with a bearer token instead of GraphQL; a missing or blank
        // token returns null before any request.
        val token = Session.token() ?: return null
        if (token.isBlank()) return null
        return try {
            val resp = Http.postJson(
                "https://www.service.example/api/solution/share/create",
                headers = mapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer $token",
                ),
                body = JSONObject().put("id", id).toString(),
            )
            // A failed status, a body that is not JSON, a thrown error or a blank url all give
            // null.
            if (!resp.isSuccessful) null else JSONObject(resp.body).optString("url").ifBlank { null }
        } catch (e: Exception) { null }
    }

    /** 工作台 + 需求总数。 */
    suspend fun fetchWorkspace(): Workspace {
        // Builds the workspace in one request: the profile with its businesses, projects,
        // contracts and certificates, plus the user's demand count.
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        // 账号默认档案 id；为空时按账号关联查档案
        val defId = accountDefaultProfileId(aid)
        // The profile filter is chosen like in fetchProfile: the inlined default profile id when
        // known, else the account relation. $aid is still declared in both cases because the
        // demands aggregate always uses it.
        val q = """query(${'$'}aid: bigint!) {
            profiles: ud_xinyonghuxinxi_814112(where: ${if (defId != null) "{ id: { _eq: $defId } }" else "{ ud_account_1285c0: { id: { _eq: ${'$'}aid } } }"}, limit: 1) {
                
        id ud_yonghuming_2389e0 ud_youxiang_04e763 ud_shoujihao_b9d0bd ud_gongsimingcheng_83f069
        ud_shuihao_76507e ud_jifen_c11842 ud_zhanghuyue_58efe0 ud_shimingrenzhengzhuangtai_94f5a9
        ud_jiaose_100c81 ud_shenqingrenleixing_d35677
    
                biz: ud_yewuguanli_2963df(order_by: { id: desc }, limit: 100) {
                    id created_at ud_yewumingcheng_8a5887 ud_yewuzhuangtai_eafc5b ud_yewujine_7bc862
                    ud_kaitongriqi_85f777 ud_daoqiriqi_4981d3 ud_qianduandizhi_eac306 ud_biaoqian_7438d8
                    ud_chanpinguanli_chanpinguanli_d635a2
                }
                projects: ud_xiangmuliebiao_310cbe(order_by: { id: desc }, limit: 100) {
                    id created_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c ud_xiangmujindu_5e9801
                    ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78 ud_xiangmuxiangqingdizhi_923b7d
                    ud_biaoqian_b9f05f
                }
                contracts: ud_hetongguanli_fcb3cd(order_by: { id: desc }, limit: 30) {
                    id created_at ud_jiafangxingming_166323 ud_dingdanheji_e91816 ud_shifujine_68bcf5
                    ud_qianshuzhuangtai_0a4289 ud_qianshuriqi_cfb541 ud_daoqiriqi_f998f1
                }
                certs: ud_qiyezizhi_6928e1(order_by: { id: desc }, limit: 100) {
                    id created_at ud_zizhimingcheng_bd1c9c ud_zhengshubianhao_3927e8 ud_fenlei_583844
                    ud_fazhengriqi_644810 ud_daoqiriqi_60cf69 ud_yulantu_89968e ud_zhengshuzhuangtai_59914a
                    ud_fazhengjiguan_910868 ud_fujianlianjie_02febb abnormal_types abnormal_note
                    status_merged_code qual_type_code current_stage_code next_renewal_date renewal_status
                    cert_no_norm tm_class_no ud_zhuanlileixing_4b7c21 ud_shenqingri_9e3f08
                    ud_shujulaiyuan_2a6d54 ud_tongbushijian_c83b7a
                    ud_fujian_c610b4 { url name sizeBytes }
                    ud_zizhifujian_7693a2 { id ud_mingcheng_e026ef ud_fujianlianjie_c48388
                                           ud_leixing_cc801b doc_type_code doc_stage_code doc_date
                                           issuer_party version_no
                                           ud_fujian_0719c7 { url } }
                }
            }
            demands: xuqiu_aggregate(where: { account_account: { _eq: ${'$'}aid } }) { aggregate { count } }
        }"""
        // Parsing of the response is done by the private fetchWorkspace(root) overload on
        // Dispatchers.Default.
        val root = Gql.call(q, mapOf("aid" to aid))
        // 在 Default 调度器上解析响应
        return withContext(Dispatchers.Default) { fetchWorkspace(root) }
    }

    /** 需求分页 + 全部/各状态计数（一次往返） */
    suspend fun fetchDemands(limit: Int = 6, offset: Int = 0, statusCode: String? = null): DemandPage {
        // Runs one request that returns the page, its filtered total, the unfiltered total and one
        // count per status code.
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        // 排除来源标签为「APP建议」的需求
        val exclAppSuggest = """{ _or: [
                 { ud_laiyuanbiaoqian_3e694b: { _neq: "APP建议" } },
                 { ud_laiyuanbiaoqian_3e694b: { _is_null: true } }
             ] }"""
        // The source filter needs the explicit _is_null branch because a _neq comparison does not
        // match rows whose source is null. statusCode is written in as a bare enum literal, not a
        // quoted string.
        val where = if (!statusCode.isNullOrBlank())
            """{ _and: [
                         { account_account: { _eq: ${'$'}aid } },
                         $exclAppSuggest,
                         { demand_status_code: { _eq: $statusCode } }
                     ] }"""
        else """{ _and: [
                         { account_account: { _eq: ${'$'}aid } },
                         $exclAppSuggest
                     ] }"""
        // One aliased aggregate is added per DemandStatus.filterCodes entry; for a code X the
        // alias is c_X, and it is read back under the same name below.
        val statusAggs = DemandStatus.filterCodes.joinToString("\n") { (_, code) ->
            "c_$code: xuqiu_aggregate(where: { _and: [\n                         { account_account: { _eq: ${'$'}aid } },\n                         $exclAppSuggest,\n                         { demand_status_code: { _eq: $code } }\n                     ] }) { aggregate { count } }"
        }
        // agg uses the page filter, while all uses only the account and source filters, so the two
        // differ only when statusCode is set.
        val q = """query(${'$'}aid: bigint!, ${'$'}limit: Int!, ${'$'}offset: Int!) {
             rows: xuqiu(where: $where, order_by: { id: desc },
                         limit: ${'$'}limit, offset: ${'$'}offset) {
                 id created_at xuqiumingcheng xuqiumiaoshu yushangxianshijian
                 ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_status_code
             }
             agg: xuqiu_aggregate(where: $where) { aggregate { count } }
             all: xuqiu_aggregate(where: { _and: [
                         { account_account: { _eq: ${'$'}aid } },
                         $exclAppSuggest
                     ] }) { aggregate { count } }
             $statusAggs
         }"""
        val root = Gql.call(q, mapOf("aid" to aid, "limit" to limit, "offset" to offset))
        val demands = ArrayList<Demand>()
        root.optJSONArray("rows")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { demands.add(Demand.from(it)) }
        }
        // Fallbacks: total falls back to the page size, allTotal to total, and each status count
        // to 0.
        val total = Json.int(root.optJSONObject("agg")?.optJSONObject("aggregate"), "count", demands.size)
        val allTotal = Json.int(root.optJSONObject("all")?.optJSONObject("aggregate"), "count", total)
        val counts = DemandStatus.filterCodes.associate { (_, code) ->
            code to Json.int(root.optJSONObject("c_$code")?.optJSONObject("aggregate"), "count", 0)
        }
        return DemandPage(demands, total, allTotal, counts)
    }

    /**
     * One profile choice for the enterprise switcher. isCurrent marks the profile fetchEnterprises
     * chose as the account's current one.
     */
    data class Enterprise(
        val profileId: Long,
        val name: String,
        val verified: Boolean,
        val isCurrent: Boolean
    )

    /**
     * All four links default to "", which is what fetchProjectLinks returns when the project is
     * not found.
     */
    data class ProjectLinks(
        val detail: String = "",
        val subscribe: String = "",
        val deliver: String = "",
        val doc: String = ""
    ) {
        val best: String
            get() = listOf(detail, subscribe, deliver, doc)
                .map { it.trim() }
                .firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
                .orEmpty()
    }

    /**
     * Each list defaults to empty, so SearchHits() is the no-result value searchAll returns for a
     * blank keyword.
     */
    data class SearchHits(
        val products: List<Product> = emptyList(),
        val solutions: List<SolutionHit> = emptyList(),
        val cases: List<CaseHit> = emptyList()
    ) {
        val total: Int get() = products.size + solutions.size + cases.size
    }

    /**
     * Built by fetchTaskAttachments; url stays null when the row has no file.
     */
    data class TaskAttachment(
        val id: Long,
        val name: String = "",
        val status: String = "",
        val kind: String = "",
        val url: String? = null
    )

    /**
     * Runs without authentication. Only the first 100 market-visible rows are returned, while the
     * counts cover all matching rows.
     */
    suspend fun fetchDemandMarket(): DemandMarket {
        // Market rows plus aggregate counts: all, visible, in progress and completed.
        val data = Gql.call(
            "query {\n" +
                "            rows: xuqiu(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _in: [NEW, QUOTING, BIDDING, PENDING_PAYMENT, IN_SERVICE, COMPLETED] } }\n" +
                "            ] }, order_by: { id: desc }, limit: 100) { \n" +
                "        id created_at xuqiumingcheng xuqiumiaoshu yushangxianshijian\n" +
                "        ud_yusuanjine_3a6d25 ud_xuqiufenleibiaoqian_ba9f04 demand_category_code demand_status_code\n" +
                "     }\n" +
                "            all: xuqiu_aggregate { aggregate { count } }\n" +
                "            vis: xuqiu_aggregate(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _in: [NEW, QUOTING, BIDDING, PENDING_PAYMENT, IN_SERVICE, COMPLETED] } }\n" +
                "            ] }) { aggregate { count } }\n" +
                "            doing: xuqiu_aggregate(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _in: [NEW, QUOTING, BIDDING] } }\n" +
                "            ] }) { aggregate { count } }\n" +
                "            done: xuqiu_aggregate(where: { _and: [\n" +
                "                { ud_shichangzhanshi_4609ab: { _eq: true } },\n" +
                "                { demand_status_code: { _eq: COMPLETED } }\n" +
                "            ] }) { aggregate { count } }\n" +
                "        }",
            auth = false
        )
        /**
         * A missing rows array gives an empty list; entries that are not objects are skipped.
         */
        val list = data.optJSONArray("rows")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Demand::from) } }
            .orEmpty()
        /**
         * Each count reads its alias's aggregate count and falls back to 0.
         */
        fun count(key: String) = Json.int(data.optJSONObject(key)?.optJSONObject("aggregate"), "count", 0)
        /**
         * all counts every demand with no filter, so it can be larger than vis, which applies the
         * same filter as rows. doing and done use narrower status sets.
         */
        return DemandMarket(list, count("all"), count("vis"), count("doing"), count("done"))
    }

    /** 任务列表项 */
    data class TaskItem(
        val id: Long,
        val name: String = "",
        val status: String = "",
        val category: String = "",
        val projectId: Long = 0L,
        val projectName: String = "",
        val dueDate: String? = null,
        val createdAt: String? = null,
    ) {
        /**
         * doing is based on exact membership in DOING_STATUSES, and a status can be in at most one
         * of the two sets.
         */
        val done get() = status in DONE_STATUSES
        val doing get() = status in DOING_STATUSES
    }

    /**
     * total is the server count of all matching tasks, not the size of items.
     */
    data class TaskPage(val items: List<TaskItem>, val total: Int)

    /** 任务详情：含标签/结果/工时/费用。 */
    data class TaskFull(
        val id: Long,
        val name: String = "",
        val detail: String = "",
        val status: String = "",
        val category: String = "",
        val tags: String = "",
        val result: String = "",
        val hours: Double? = null,
        val fee: Double? = null,
        val startDate: String? = null,
        val doneDate: String? = null,
        val createdAt: String? = null,
        val projectId: Long = 0,
        val projectName: String = "",
        val ownerId: Long? = null,
        val assigneeId: Long? = null,
        /** 客户确认标志 */
        val confirmed: Boolean = false,
    ) {
        /**
         * Matches when the status contains the finished value anywhere. Unlike TaskItem.done, the
         * other two finished values in DONE_STATUSES do not count here.
         */
        val done get() = "已完成".toRegex().containsMatchIn(status)

        /** 待客户确认完成 */
        val needCustomerConfirm: Boolean get() = TaskConfirm.pending(tags, confirmed)
        /** 客户已确认完成 */
        val customerConfirmed: Boolean get() = confirmed && TaskConfirm.hasMark(tags)
        /** 展示用标签：剔除确认标记 */
        val displayTags: String get() = TaskConfirm.strip(tags)

        /** 当前账号是任务的创建人或负责人时可完成 */
        fun canComplete(accountId: Long?) =
            accountId != null && (ownerId == accountId || assigneeId == accountId)
    }

    /** 待办计数；total 不含 demands。 */
    data class TodoCounts(val unpaidOrders: Int = 0, val expiringBiz: Int = 0, val demands: Int = 0) {
        /**
         * For example, 2 unpaid orders and 1 expiring business give a total of 3, whatever the
         * demand count.
         */
        val total get() = unpaidOrders + expiringBiz
    }
}
