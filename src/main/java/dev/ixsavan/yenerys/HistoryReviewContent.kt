/*
 * Shows one past journey with its dates, whether arrival was confirmed, and a note field the user
 * can edit.
 */
package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.HistoryRow(history: History, repo: Repository) {
    // Saving the note maps over the whole stored history list and replaces only the entry whose id
    // matches this one.
    Title(history.routeName); Text("${date(history.started)} to ${date(history.ended)}. ${ if (history.confirmedArrival) "Arrival confirmed" else "Ended without arrival confirmation" }"); Field("Journey review note", history.note) { repo.change{s->s.copy(history=s.history.map{h-> if(h.id==history.id) h.copy(note=it) else h})} }
}
