package ch.jalnoro.screenmirror.capture.store

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * User preferences backed by Preferences DataStore. Persists the default share duration and
 * the "always full screen" picker behaviour.
 *
 * The duration lives on a 5-minute grid in [5, 60] and defaults to 15 minutes. Reads always
 * surface a value already on that grid; writes normalize before persisting.
 */
class SettingsStore(private val context: Context) {

    /** Current default share duration in minutes. */
    val durationMin: Flow<Int> = context.dataStore.data.map { prefs ->
        resolveDuration(prefs[SCHEMA] ?: 0, prefs[DURATION_MIN])
    }

    /**
     * Whether the MediaProjection picker pre-selects the "Entire screen" tab. Defaults to
     * [DEFAULT_FULL_SCREEN] when nothing is stored.
     */
    val alwaysFullScreen: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[ALWAYS_FULL_SCREEN] ?: DEFAULT_FULL_SCREEN
    }

    /** Persists [value], snapped to the 5-minute grid within [5, 60]. */
    suspend fun setDurationMin(value: Int) {
        context.dataStore.edit { prefs ->
            prefs[DURATION_MIN] = normalizeDuration(value)
            // Written in the same edit as the duration, so both are stored together. Without it a
            // missing version reads as 0 and the saved duration would be ignored.
            prefs[SCHEMA] = SCHEMA_VERSION
        }
    }

    /** Persists whether the MediaProjection picker should open on the "Entire screen" tab. */
    suspend fun setAlwaysFullScreen(value: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[ALWAYS_FULL_SCREEN] = value
        }
    }

    companion object {
        /**
         * Written alongside the duration. It gates reading it, so a duration stored under an
         * older schema is ignored and the default of 15 minutes applies instead.
         */
        const val SCHEMA_VERSION = 2

        // Durations are stored in whole minutes.
        const val DEFAULT_DURATION_MIN = 15
        /** Shortest selectable auto-stop duration, in whole minutes. */
        const val MIN_DURATION_MIN = 5
        /** Longest selectable auto-stop duration, in whole minutes. */
        const val MAX_DURATION_MIN = 60
        /** Spacing of the duration picker's grid, in minutes. */
        const val DURATION_STEP_MIN = 5
        /** The MediaProjection picker opens on the "Entire screen" tab by default — see [alwaysFullScreen]. */
        const val DEFAULT_FULL_SCREEN = true

        // DataStore keys.
        internal val SCHEMA = intPreferencesKey("schema_version")
        /**
         * Renaming these key strings loses the values already stored.
         */
        internal val DURATION_MIN = intPreferencesKey("duration_min")
        internal val ALWAYS_FULL_SCREEN = booleanPreferencesKey("always_full_screen")

        /**
         * Snaps [value] to the nearest [DURATION_STEP_MIN] minutes, then clamps into
         * [[MIN_DURATION_MIN], [MAX_DURATION_MIN]].
         */
        fun normalizeDuration(value: Int): Int {
            // Adding half a step makes integer division round to the nearest step: 12 gives 14/5*5
            // = 10, and 13 gives 15.
            val snapped = (value + DURATION_STEP_MIN / 2) / DURATION_STEP_MIN * DURATION_STEP_MIN
            return snapped.coerceIn(MIN_DURATION_MIN, MAX_DURATION_MIN)
        }

        /**
         * Steps [current] up or down by one spacing, via [normalizeDuration] so the clamp is
         * applied in exactly one place.
         */
        fun steppedDuration(current: Int, up: Boolean): Int {
            val delta = if (up) DURATION_STEP_MIN else -DURATION_STEP_MIN
            // The sum is snapped after stepping, so 12 up gives 17, which becomes 15. At 60,
            // stepping up stays 60.
            return normalizeDuration(current + delta)
        }

        // A duration stored before SCHEMA_VERSION, or no stored duration, yields the default.
        fun resolveDuration(storedVersion: Int, stored: Int?): Int {
            // An absent version key reads as 0, so a duration saved before the version was written
            // falls back to 15.
            if (storedVersion < SCHEMA_VERSION || stored == null) return DEFAULT_DURATION_MIN
            // Normalized again on read, so an off-grid stored value still surfaces on the grid.
            return normalizeDuration(stored)
        }
    }
}
