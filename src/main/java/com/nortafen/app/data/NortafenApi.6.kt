package com.nortafen.app.data

import com.nortafen.app.json.JSONObject
import java.util.concurrent.CancellationException

object NortafenApi {

    // 读取当前帐号记录上的默认档案 id；查询失败、为空或不大于 0 时返回 null。
    private suspend fun accountDefaultProfileId(aid: Long): Long? {
        return try {
            val doc = """query(${'$'}aid: bigint!) {
            me: account(where: { id: { _eq: ${'$'}aid } }, limit: 1) {
                id ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7
            }
        }"""
            val r = Gql.call(doc, mapOf("aid" to aid))
            val me = r.optJSONArray("me")
            // A null default-profile field stops the chain here, so the result is null instead of
            // a parsed string.
            val idStr = me?.optJSONObject(0)?.takeUnless { it.isNull("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7") }
                ?.optString("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7")
            idStr?.toLongOrNull()?.takeIf { it > 0 }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
    }

    suspend fun fetchProfile(): Profile? {
        // Without a session this returns null, while fetchEnterprises throws AuthException.
        val aid = Session.accountId() ?: return null
        val defId = accountDefaultProfileId(aid)
        // 有默认档案时按档案 id 查，否则按帐号关联查
        val where = defId?.let { """{ id: { _eq: $it } }""" } ?: """{ ud_account_1285c0: { id: { _eq: ${'$'}aid } } }"""
        val doc = """query(${'$'}aid: bigint!) {
            rows: ud_xinyonghuxinxi_814112(where: $where, limit: 1) {
                
        id ud_yonghuming_2389e0 ud_youxiang_04e763 ud_shoujihao_b9d0bd ud_gongsimingcheng_83f069
        ud_shuihao_76507e ud_jifen_c11842 ud_zhanghuyue_58efe0 ud_shimingrenzhengzhuangtai_94f5a9
        ud_jiaose_100c81 ud_shenqingrenleixing_d35677
    
            }
        }"""
        val r = Gql.call(doc, mapOf("aid" to aid))
        val rows = r.optJSONArray("rows") ?: return null
        return if (rows.length() == 0) null else Profile.from(rows.getJSONObject(0))
    }

    /** 当前登录帐号下的全部档案，默认档案标记为 current。 */
    suspend fun fetchEnterprises(): List<Enterprise> {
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
        val linkRows = links.optJSONArray("rows")
        if (linkRows != null) {
            for (i in 0 until linkRows.length()) {
                val pid = linkRows.optJSONObject(i)?.let { Json.long(it, "ud_xinyonghuxinxi_id_ae74ad") } ?: 0L
                // Ids that are missing or not positive become 0 or less and are skipped. Repeats
                // keep their first position.
                if (pid > 0L && pid !in ids) ids.add(pid)
            }
        }
        // Returning early avoids an empty `_in` list and keeps ids.first() below from throwing.
        if (ids.isEmpty()) return emptyList()
        val defId = accountDefaultProfileId(aid)
        // ids holds only Longs, so the inlined list is digits and commas, e.g. "12, 40".
        val inList = ids.joinToString(", ")
        val r = Gql.call(
            """query {
                rows: ud_xinyonghuxinxi_814112(where: { id: { _in: [$inList] } }) {
                    id ud_gongsimingcheng_83f069 ud_shimingrenzhengzhuangtai_94f5a9
                }
            }"""
        )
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
        // Ids with no fetched row are dropped. current is always chosen from fetched rows when any
        // exist, so a non-empty result has exactly one entry marked current.
        return ids.mapNotNull { id ->
            val (name, certified) = byId[id] ?: return@mapNotNull null
            // A blank name shows as "档案 #42" for id 42.
            Enterprise(id, name.ifBlank { "档案 #$id" }, certified, id == current)
        }
    }

    /** 通过 Flow 服务把当前帐号的默认档案切到 [profileId]，并回查确认已生效。 */
    suspend fun switchEnterprise(profileId: Long): Boolean {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val args = JSONObject().put("action", "switch").put("profileId", profileId)
        try {
            invokeFlow("abe8f4cd-e170-4005-8027-0fec6d02dc06", args)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Error codes are matched as substrings of the message. A missing or blank message
            // reads as a network error.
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
        val now = accountDefaultProfileId(aid)
        // The switch counts only if a fresh read of the default profile equals profileId, so a
        // null read after the Flow call also fails.
        if (now == null || now != profileId) throw ApiException("切换未生效，请稍后再试")
        // 档案切换后清空工作区缓存，下次读取时重新拉取。
        WorkspaceCache.invalidate()
        return true
    }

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

}
