package com.nortafen.app.data

import com.nortafen.app.platform.nowMillis

/**
 * Cache for the workspace payload, keyed by the signed-in account and kept
 * for a 60 s TTL.
 */
object WorkspaceCache {
    /**
     * Entries expire 60 000 ms after the fetch began. With cachedAt = 1 000, a call at 60 999
     * reuses the snapshot and a call at 61 000 fetches again.
     */
    private const val TTL_MS = 60_000L
    private var cached: Workspace? = null
    private var cachedAt: Long = 0L
    private var cachedAccount: Long = 0L

    /** @param force bypass the TTL. */
    suspend fun get(force: Boolean = false): Workspace {
        // Key the cache by the signed-in account so a switch to another account can
        // never serve the previous account's snapshot.
        val acct = Session.accountId()
            ?: throw AuthException("请先登录")
        // Taken before the fetch, so the time spent fetching counts against the TTL.
        val now = nowMillis()
        // Read into a local so the null check and the return see the same snapshot.
        val c = cached
        if (!force && c != null && cachedAccount == acct && now - cachedAt < TTL_MS) return c
        return NortafenApi.fetchWorkspace().also {
            // Keep the expiry reminder in sync with the freshly loaded workspace;
            // failures there are ignored.
            runCatching { ExpiryReminder.syncFrom(it) }
            // Written only after the fetch returns, so a thrown fetch leaves the previous snapshot
            // and its timestamp in place.
            cached = it; cachedAt = now; cachedAccount = acct
        }
    }

    /** Drop the snapshot so the next [get] re-fetches. */
    fun invalidate() { cached = null; cachedAt = 0L }
}
