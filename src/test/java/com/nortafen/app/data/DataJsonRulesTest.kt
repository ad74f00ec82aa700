/*
 * Checks how the data layer turns backend JSON into values, errors and session changes, running
 * under Robolectric so org.json behaves as it does on Android. Gql.decode is fed raw HttpResponse
 * bodies, and its effect on Session and SessionGuard is read back. The Json readers, the Order,
 * Demand, Project and WsTask mappers and OrderForm are fed hand-written objects and arrays. The
 * auth case relies on Session.token reading what KeyValueStore holds under nortafen_auth/ssyq_jwt.
 * The throttle case writes its timestamp straight into the same store.
 */
package com.nortafen.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.AndroidPlatform
import com.nortafen.app.platform.HttpResponse
import com.nortafen.app.platform.KeyValueStore
import com.nortafen.app.platform.nowMillis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The data layer's rules over what the backend answers (org.json is Android's, hence Robolectric). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataJsonRulesTest {

    @Before
    fun setUp() {
        // Each test binds AndroidPlatform to the Application Robolectric supplies before
        // KeyValueStore, Session or UpdateThrottle are touched.
        AndroidPlatform.init(ApplicationProvider.getApplicationContext())
    }

    private fun j(s: String) = JSONObject(s)

    /**
     * Runs block and returns the exception if it is an E. Any other exception is rethrown
     * unchanged, and finishing without one fails the test.
     */
    private inline fun <reified E : Exception> fails(block: () -> Unit): E {
        try { block() } catch (e: Exception) { if (e is E) return e; throw e }
        // Kotlin sees fail as returning Unit, so the throw gives this branch the Nothing type the
        // E return needs. It is never reached, because fail throws first.
        fail("expected ${E::class.simpleName}"); throw AssertionError()
    }

    @Test
    fun gqlDecodeKeepsDataReportsErrorsAndLogsOutOnlyAuthenticatedCalls() {
        // Data comes back even when errors ride along; an answer with neither is an empty object.
        val data = Gql.decode(HttpResponse(200, """{"data":{"rows":[{"id":1}]},"errors":[{"message":"partial"}]}"""), true)
        assertEquals(1, data.optJSONArray("rows")!!.length())
        assertEquals(0, Gql.decode(HttpResponse(200, "{}"), true).length())
        // Errors without data: the first message, or a stock text when it is blank.
        assertEquals("permission denied", fails<ApiException> {
            Gql.decode(HttpResponse(200, """{"errors":[{"message":"permission denied"},{"message":"x"}]}"""), true)
        }.message)
        assertEquals("请求失败", fails<ApiException> { Gql.decode(HttpResponse(200, """{"errors":[{"message":""}]}"""), true) }.message)
        // A failing status with a blank body is reported with its status code, here 502.
        assertEquals("服务无响应（HTTP 502）", fails<ApiException> { Gql.decode(HttpResponse(502, " "), true) }.message)
        // A 200 whose body is not JSON gives the parse-failure text, which also carries the
        // status.
        assertEquals("响应解析失败（HTTP 200）", fails<ApiException> { Gql.decode(HttpResponse(200, "<html>"), true) }.message)

        // Auth words: an anonymous call throws AuthException but keeps the session…
        KeyValueStore.putString("nortafen_auth", "ssyq_jwt", "tok")
        // Each of these four messages is treated as an auth failure when the second argument is
        // false.
        for (m in listOf("JWT expired", "invalid Token", "Authorization required", "未登录")) {
            fails<AuthException> { Gql.decode(HttpResponse(200, """{"errors":[{"message":"$m"}]}"""), false) }
        }
        // The stored token survives all four anonymous failures, and the guard stays down.
        assertEquals("tok", Session.token())
        assertFalse(SessionGuard.needsAttention.value)
        // …while an authenticated one drops the token and raises the session guard.
        fails<AuthException> { Gql.decode(HttpResponse(200, """{"errors":[{"message":"登录已失效"}]}"""), true) }
        // The authenticated failure clears that token, raises needsAttention and leaves a notice
        // for the UI.
        assertNull(Session.token())
        assertTrue(SessionGuard.needsAttention.value)
        assertEquals("登录状态已失效", SessionGuard.notice)
    }

    @Test
    fun authErrorsSayWhatToDoNext() {
        // friendlyAuthError maps terse backend messages to instructions for the user; only the
        // registered-phone case is checked with the flag set to true.
        assertEquals("验证码不正确或已过期，请重新获取", NortafenApi.friendlyAuthError("invalid code", false))
        assertEquals("该手机号还没有注册账号，请先注册", NortafenApi.friendlyAuthError("phone not registered", false))
        assertEquals("该手机号已经注册过了，请直接登录", NortafenApi.friendlyAuthError("phone registered", true))
    }

    @Test
    fun jsonReadsAreDefensive() {
        val o = j("""{"n":42,"s":"42","frac":"3.5","nul":null,"txt":"null","blank":"  ","big":"9007199254740993","d":"12.5","bad":"abc"}""")
        assertEquals(42L, Json.long(o, "n"))
        assertEquals(42L, Json.long(o, "s"))
        // 9007199254740993 is 2^53 + 1, which a double cannot hold (it would round to ...992). So
        // long must parse the digits without going through a double.
        assertEquals(9007199254740993L, Json.long(o, "big"))
        // Fractional text is not cut down to 3: a value that is not a whole number reads as 0, as
        // do JSON null and a null object.
        assertEquals(0L, Json.long(o, "frac"))
        assertEquals(0L, Json.long(o, "nul"))
        assertEquals(0L, Json.long(null, "n"))
        assertEquals("", Json.str(o, "nul"))
        // The literal text null is treated like JSON null, so str returns empty and strOrNull
        // returns null.
        assertEquals("", Json.str(o, "txt"))
        assertEquals("", Json.str(o, "missing"))
        // strOrNull also maps whitespace-only text to null, while numeric text comes back as
        // written.
        assertNull(Json.strOrNull(o, "blank"))
        assertNull(Json.strOrNull(o, "txt"))
        assertEquals("42", Json.strOrNull(o, "s"))
        assertEquals(12.5, Json.dblOrNull(o, "d")!!, 0.0)
        assertEquals(42.0, Json.dblOrNull(o, "n")!!, 0.0)
        assertNull(Json.dblOrNull(o, "bad"))
        assertNull(Json.dblOrNull(o, "nul"))
        // int falls back to the supplied default, 7 here, when the value does not parse.
        assertEquals(7, Json.int(o, "bad", 7))
        assertEquals(42, Json.int(o, "s"))
    }

    @Test
    fun orderMapsWithItsPayments() {
        // id and the amount arrive as text, and the payments array mixes a failed entry, a
        // non-object and a success.
        val o = Order.from(j("""{"id":"88","ud_dingdanzhuangtai_c8f20e":"待付款","ud_dingdanjine_6302b6":"199.5",
            "ud_yuedikoujine":20,"ud_chanpinguanlix_2da7e1":{"id":5,"chanpinmingcheng":"商标注册"},
            "payments":[{"id":1,"status":"FAILED","grand_total_value":null},"junk",
                        {"id":2,"status":"payment_success","grand_total_value":"179.5","transaction_id":"T9"}]}"""))
        assertEquals(88L, o.id)
        assertEquals(199.5, o.amount!!, 0.0)
        // The non-object entry is dropped, leaving the two payment objects in order. The second
        // one's amount is read from text.
        assertEquals(2, o.payments.size)
        assertEquals(179.5, o.payments[1].amount!!, 0.0)
        // One successful payment settles it, whatever the status says.
        assertTrue(o.paid)
        assertFalse(o.needPay)
        assertEquals("已支付", o.payStatusText)
        // Of the 199.5 total, 20 comes from ud_yuedikoujine and the remaining 179.5 matches the
        // successful payment, so the method text joins two parts with a plus sign.
        assertEquals("余额+支付宝", o.payMethodText)
        assertEquals("商标注册", o.title)
        // Without a product object, the title falls back to ud_fenlei_005b78, then " #" and the
        // id. Quantity defaults to 1.
        val unpaid = Order.from(j("""{"id":9,"ud_fenlei_005b78":"续费","ud_dingdanzhuangtai_c8f20e":"待付款"}"""))
        assertEquals("待支付", unpaid.payStatusText)
        assertEquals("续费 #9", unpaid.title)
        assertEquals(1, unpaid.qty)
    }

    @Test
    fun demandMapsWithItsStatus() {
        // The title is empty, so the display title comes from the description with its markup
        // removed. Its 6 characters, a space for &nbsp;, the 5 bold characters, a space, the comma
        // and 10 more make the 24 kept before the ellipsis.
        val d = Demand.from(j("""{"id":7,"xuqiumingcheng":"","xuqiumiaoshu":"<p>我们需要一个&nbsp;<b>小程序商城</b>，支持会员积分和拼团活动</p>",
            "demand_status_code":"quoting","demand_category_code":"SOFTWARE_DEV","ud_xuqiufenleibiaoqian_ba9f04":"开发"}"""))
        // Status comes from demand_status_code: quoting is index 2 of the flow and counts as
        // public.
        assertEquals("投标中", DemandStatus.label(d.status))
        assertEquals(2, DemandStatus.flowIndex(d.status))
        assertTrue(DemandStatus.isPublic(d.status))
        // The category label is derived from demand_category_code, not copied from the
        // ud_xuqiufenleibiaoqian_ba9f04 tag text.
        assertEquals("软件开发", d.categoryLabel)
        // No title: the plain description, cut at 24 characters.
        assertEquals("我们需要一个 小程序商城 ，支持会员积分和拼团活…", d.displayTitle)
        // With neither title nor description, the display title is the stock word plus " #" and
        // the id.
        assertEquals("需求 #3", Demand.from(j("""{"id":3}""")).displayTitle)
    }

    @Test
    fun projectMapsWithItsNodeProgress() {
        // The project status is blank. The tags use a full-width comma, a space and a doubled
        // semicolon as separators. Of the three jd nodes, only the first is confirmed.
        val p = Project.from(j("""{"id":6,"ud_xiangmumingcheng_b42245":"官网改版","ud_xiangmuzhuangtai_bf3b1c":"",
            "ud_biaoqian_b9f05f":"网站， 设计;;SEO","jd":[
              {"ud_jiedianjinduzhuangtai_41337b":"","ud_shifouqueren_b11c16":true,"tpl":{"ud_jiedianmingcheng_fe6cc5":"需求"}},
              {"ud_jiedianjinduzhuangtai_41337b":"进行中","tpl":{"ud_jiedianmingcheng_fe6cc5":"设计"}},
              {"ud_jiedianjinduzhuangtai_41337b":"","tpl":{"ud_jiedianmingcheng_fe6cc5":"上线"}}]}"""))
        // With a blank ud_xiangmuzhuangtai_bf3b1c, the status reads the same text the second node
        // carries.
        assertEquals("进行中", p.status)
        assertEquals(listOf("网站", "设计", "SEO"), p.tags)
        // One confirmed node of three gives 100 / 3 = 33 in whole numbers. The note counts that
        // node and names the in-progress node's template name.
        assertEquals(33, p.progressPct)
        assertEquals("节点 1/3 · 当前「设计」", p.progressNote)
        // A delivered project with no nodes reports 100 percent and the closed-out note, and a
        // missing name gets the stock name.
        val done = Project.from(j("""{"id":1,"ud_xiangmuzhuangtai_bf3b1c":"已交付"}"""))
        assertEquals(100, done.progressPct)
        assertEquals("已结项", done.progressNote)
        assertEquals("未命名项目", done.displayName)
    }

    @Test
    fun taskMapsWithTagsIdsAndComments() {
        // The name is blank, tags mix null and blank entries, assigneeId is JSON null and ownerId
        // is text. The second comment has no taskId.
        val t = WsTask.from(j("""{"id":41,"name":"","status":"已完成","tags":["a",null," ","b"],"assigneeId":null,"ownerId":"12",
            "attach":{"url":"https://f.example/x.png","name":"x.png"},
            "comments":[{"id":1,"by":"王","content":"好","taskId":41},{"id":2,"content":"无任务"}]}"""))
        assertEquals("任务 #41", t.displayName)
        assertTrue(t.done)
        // Null and whitespace-only tags are dropped, keeping a and b in order.
        assertEquals(listOf("a", "b"), t.tags)
        // JSON null stays null instead of becoming 0, while ownerId's text parses to 12.
        assertNull(t.assigneeId)
        assertEquals(12L, t.ownerId)
        // With no canEdit key the task is editable; an explicit false is kept, as checked below.
        assertTrue(t.canEdit)
        assertEquals("x.png", t.attachName)
        // A comment's taskId is null when absent; it is not filled from the parent task.
        assertEquals(listOf(41L, null), t.comments.map { it.taskId })
        assertEquals("待开始", WsTask.from(j("""{"id":1,"canEdit":false}""")).status)
        assertFalse(WsTask.from(j("""{"id":1,"canEdit":false}""")).canEdit)
    }

    @Test
    fun orderFormValidatesByTypeAndBuildsTrimmedParams() {
        // The list includes an entry with an empty key and a bare string. plan's options include a
        // blank, and note asks for a max above the cap and a lowercase-only regex.
        val fields = OrderForm.parse(JSONArray("""[
            {"key":"domain","label":"域名","type":"domain","required":true},
            {"key":"qty","label":"数量","type":"number"},
            {"key":"plan","label":"套餐","type":"select","options":["基础"," ","高级"]},
            {"key":"note","label":"备注","max":5000,"regex":"^[a-z]+$"},
            {"key":"","label":"丢弃"}, "junk"]"""))
        // The empty-key entry and the non-object are discarded, keeping the other four in order.
        assertEquals(listOf("domain", "qty", "plan", "note"), fields.map { it.key })
        assertEquals(listOf("基础", "高级"), fields[2].options)
        // max 5000 is capped at 2000, and a missing type becomes text.
        assertEquals(2000, fields[3].max)
        assertEquals("text", fields[3].type)

        // validate returns an empty string when every field passes; otherwise it returns one
        // message naming the problem.
        fun check(vararg kv: Pair<String, String>) = OrderForm.validate(fields, mapOf(*kv))
        assertEquals("请填写域名", check("domain" to "   "))
        // A pasted address with a scheme, capitals and a trailing slash still passes as a domain,
        // as does a wildcard.
        assertEquals("", check("domain" to "https://Shop.example.com/"))
        assertEquals("", check("domain" to "*.example.cn", "qty" to "12.5", "plan" to "高级", "note" to "abc"))
        // A name with no dot, an IP address and an empty label between dots are all rejected with
        // the same message.
        for (bad in listOf("shop", "10.0.0.1", "a..cn"))
            assertEquals("域名格式不对，应形如 example.com 或 *.example.com", check("domain" to bad))
        // qty accepts 12.5 but not a negative number.
        assertEquals("数量只能填数字", check("domain" to "a.cn", "qty" to "-1"))
        assertEquals("套餐不在可选范围内", check("domain" to "a.cn", "plan" to "旗舰"))
        assertEquals("备注格式不对", check("domain" to "a.cn", "note" to "ABC"))

        // Blank values are left out and the rest are trimmed, so only domain and note are sent,
        // each with its label.
        val params = OrderForm.buildParams(fields, mapOf("domain" to " a.cn ", "qty" to "", "note" to "x"))
        assertEquals(2, params.length())
        assertEquals("a.cn", params.getJSONObject(0).getString("value"))
        assertEquals("备注", params.getJSONObject(1).getString("label"))
        // A pasted address is sent as the domain that passed the check.
        assertEquals("shop.example.com", OrderForm.buildParams(fields, mapOf("domain" to "https://shop.example.com/")).getJSONObject(0).getString("value"))
        // summary joins each label and value with a full-width colon and separates fields with a
        // full-width semicolon.
        assertEquals("域名：a.cn；备注：x", OrderForm.summary(fields, mapOf("domain" to "a.cn", "note" to "x")))
    }

    @Test
    fun updateThrottleIsDueOncePerDay() {
        assertTrue(UpdateThrottle.isDue())
        UpdateThrottle.markChecked()
        assertFalse(UpdateThrottle.isDue())
        // The last check was one minute short of 24 hours ago, so a check is still not due.
        KeyValueStore.putLong("update", "last_check_ms", nowMillis() - 24 * 60 * 60 * 1000L + 60_000L)
        assertFalse(UpdateThrottle.isDue())
        // The last check was 24 hours and one second ago, so a check is due: the window is one day
        // counted from last_check_ms.
        KeyValueStore.putLong("update", "last_check_ms", nowMillis() - 24 * 60 * 60 * 1000L - 1_000L)
        assertTrue(UpdateThrottle.isDue())
    }
}
