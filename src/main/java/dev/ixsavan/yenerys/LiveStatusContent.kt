/*
 * Shows the live status message, then its quality and whether journey tracking is active.
 */
package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun ColumnScope.HomeHeroContent(live: State<LiveState>) {
    // Reading live.value during composition makes this text recompose whenever that State changes.
    Text(live.value.message); Text("${live.value.quality} · ${ if (live.value.tracking) "Journey tracking active" else "Journey tracking off" }")
}
