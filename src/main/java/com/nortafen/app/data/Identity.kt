package com.nortafen.app.data

import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// =====================================================================================================================
// Identity — the account ↔ 信用户 binding.
//
//   * `account.ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7` holds the currently-bound 信用户 id (0 / null = unbound).
//   * Resolution order: current default → 信用户 already linked to this account → create a fresh 个人
//     default from the account's own name/phone.
// =====================================================================================================================
object Identity {

    private const val MAX_NAME = 40
    /**
     * Kotlin raw strings can't escape "$", so GraphQL variable markers are written as
     * ${dollarSign}.
     */
    private const val dollarSign = "$"
    private val mutex = Mutex()
    /**
     * Account id whose default profile was already resolved, set only under mutex; 0 means none
     * yet.
     */
    private var ensuredFor: Long = 0L

    /** Make sure the signed-in account has a usable default 信用户; returns its id (null on failure). */
    suspend fun ensureDefaultProfile(force: Boolean = false): Long? = mutex.withLock {
        val aid = Session.accountId() ?: return null
        // The fast path still re-reads the bound id from the server, so it returns null if the
        // account has been unbound since.
        if (!force && ensuredFor == aid) return currentProfileId(aid)
        // 1) The account already has a bound default 信用户.
        val current = currentProfileId(aid)
        if (current != null && current > 0) { ensuredFor = aid; return current }
        // 2) Reuse the most recently linked 信用户 of this account rather than spawning a duplicate.
        val linked = linkedProfileId(aid)
        if (linked != null && linked > 0) {
            // If binding the linked profile fails, this falls through and creates a new profile.
            if (setDefaultProfile(aid, linked)) { ensuredFor = aid; WorkspaceCache.invalidate(); return linked }
        }
        // 3) Nothing to reuse — create a fresh 个人 customer profile from the account identity and bind it.
        val acc = Session.account()
        // A missing or blank display name becomes "个人用户"; longer names are cut to MAX_NAME (40)
        // characters.
        val name = acc?.displayName?.trim().orEmpty().ifBlank { "个人用户" }.take(MAX_NAME)
        val phone = acc?.prettyPhone.orEmpty()
        // A failure here leaves ensuredFor unchanged, so the next call retries.
        val newId = insertPersonalProfile(aid, name = name, phone = phone) ?: return null
        if (setDefaultProfile(aid, newId)) {
            ensuredFor = aid; WorkspaceCache.invalidate(); return newId
        }
        null
    }

    /**
     * CancellationException is rethrown so coroutine cancellation still propagates; any other
     * failure reads as null.
     */
    suspend fun currentProfileId(aid: Long): Long? = try {
        val data = Gql.call(
            """query(${dollarSign}aid: bigint!) {
            me: account(where: { id: { _eq: ${dollarSign}aid } }, limit: 1) {
                ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7
            }
        }""", mapOf("aid" to aid), true)
        // A null, non-numeric or non-positive column counts as unbound.
        data.optJSONArray("me")?.optJSONObject(0)?.let { row ->
            if (row.isNull("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7")) null
            else row.optString("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7").toLongOrNull()?.takeIf { it > 0 }
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    private suspend fun linkedProfileId(aid: Long): Long? = try {
        val data = Gql.call(
            """query(${dollarSign}aid: bigint!) {
            rows: ud_account002dxinyonghuxinxi_2200f0(
                where: { account_id: { _eq: ${dollarSign}aid } },
                order_by: { id: desc },
                limit: 1
            ) { ud_xinyonghuxinxi_id_ae74ad }
        }""", mapOf("aid" to aid), true)
        // Ordering by id descending with limit 1 picks the most recently created link row.
        data.optJSONArray("rows")?.optJSONObject(0)?.optString("ud_xinyonghuxinxi_id_ae74ad")?.toLongOrNull()?.takeIf { it > 0 }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    private suspend fun insertPersonalProfile(aid: Long, name: String, phone: String): Long? = try {
        // The phone is passed as a bound `$phone` variable, null when blank.
        val data = Gql.call(
            """mutation(${dollarSign}name: String!, ${dollarSign}phone: String) {
            insert_ud_xinyonghuxinxi_814112_one(object: {
                ud_gongsimingcheng_83f069: ${dollarSign}name,
                ud_shenqingrenleixing_d35677: "个人",
                ud_shoujihao_b9d0bd: ${dollarSign}phone,
                ud_shimingrenzhengzhuangtai_94f5a9: false
            }) { id }
        }""", mapOf("name" to name, "phone" to phone.ifBlank { null }), true)
        // The new profile is linked to the account, as a real-name submit links its profile.
        (data.optJSONObject("insert_ud_xinyonghuxinxi_814112_one")?.let { Json.long(it, "id") })?.takeIf { it > 0 }?.also { Realname.ensureLinked(aid, it) }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    private suspend fun setDefaultProfile(aid: Long, pid: Long): Boolean = try {
        Gql.call(
            """mutation(${dollarSign}aid: bigint!, ${dollarSign}pid: bigint!) {
            update_account(where: { id: { _eq: ${dollarSign}aid } }, _set: {
                ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7: ${dollarSign}pid
            }) { affected_rows }
        }""", mapOf("aid" to aid, "pid" to pid), true)
        // Success is confirmed by reading the binding back rather than trusting affected_rows.
        currentProfileId(aid) == pid
    } catch (e: CancellationException) { throw e } catch (e: Exception) { false }

    /** Forgets which account was already ensured, so the next call re-resolves its profile. */
    fun reset() { ensuredFor = 0L }
}
