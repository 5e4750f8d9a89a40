/*
 * Decrypts or reads the backup bytes on Dispatchers.Default through BackupPreviewJob and stores
 * the previewed Archive in incoming. Any failure turns into a single error message instead.
 */
package dev.ixsavan.yenerys

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackupImportJob(
    private val repo: Repository,
    private val bytes: ByteArray,
    private val password: CharArray,
    private val incoming: MutableState<Archive?>,
    private val onError: (String) -> Unit,
    private val busy: MutableState<Boolean>
) {

    suspend fun run() {
        runCatching {
            withContext(Dispatchers.Default) { BackupPreviewJob(repo, bytes, password)() }
        }.onSuccess {
            incoming.value = it
        }.onFailure {
            // Only an IllegalArgumentException message is appended. Other failures get the generic
            // sentence with a trailing space.
            onError(
                "Cannot import: wrong passphrase, damaged file, or invalid data. " +
                    (if (it is IllegalArgumentException) it.message else "")
            )
        }
        busy.value = false
    }
}
