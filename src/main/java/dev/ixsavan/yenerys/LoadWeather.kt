/*
 * Runs the blocking fetch on the IO dispatcher, then stores its text in result and only afterwards
 * clears busy.
 */
package dev.ixsavan.yenerys

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWeather(
    fix: Fix,
    result: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val outcome = withContext(Dispatchers.IO) { fetchWeather(fix) }
    result.value = outcome
    busy.value = false
}
