/*
 * Persists in a key-value file the legal-text version the user agreed to, read back as 0 when
 * unset.
 */
package com.nortafen.app.data

import com.nortafen.app.platform.KeyValueStore

/**
 * 法律文本版本的「已同意」记录（本地持久化）。
 */
object ConsentStore {
    private const val FILE = "nortafen_consent"
    /**
     * agree overwrites this key, so recording a lower version lowers what hasAgreed accepts.
     */
    private const val KEY_VERSION = "agreed_legal_version"

    /** 用户已同意过的版本号；未同意为 0。 */
    fun agreedVersion(): Int = KeyValueStore.getInt(FILE, KEY_VERSION, 0)

    /** 已同意 [version] 或更新的版本。 */
    fun hasAgreed(version: Int): Boolean = agreedVersion() >= version

    /** 记录同意的版本号。 */
    fun agree(version: Int) = KeyValueStore.putInt(FILE, KEY_VERSION, version)

    /** 清空已同意记录。 */
    fun reset() = KeyValueStore.remove(FILE, KEY_VERSION)
}
