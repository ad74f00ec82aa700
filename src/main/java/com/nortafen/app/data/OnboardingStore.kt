package com.nortafen.app.data

import com.nortafen.app.platform.KeyValueStore

/**
 * Tracks whether the onboarding tour was completed.
 */
object OnboardingStore {
    private const val FILE = "nortafen_onboarding"
    /**
     * isDone reads this key, so renaming it shows every user the tour again.
     */
    const val KEY_DONE = "onboarding_v2_done"
    private const val DONE = "1"

    fun isDone(): Boolean = KeyValueStore.getString(FILE, KEY_DONE) == DONE

    /**
     * Reads the flag back, so false means the write did not persist.
     */
    fun markDone(): Boolean {
        KeyValueStore.putString(FILE, KEY_DONE, DONE)
        return isDone()
    }

    /** Clear the flag so the tour can be shown again. */
    fun reset() {
        KeyValueStore.remove(FILE, KEY_DONE)
    }
}
