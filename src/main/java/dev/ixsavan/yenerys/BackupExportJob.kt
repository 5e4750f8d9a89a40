/*
 * Encrypts the backup bytes on Dispatchers.Default through BackupEncryptJob, which wipes the
 * passphrase array. It then exports the result through the activity and clears both passphrase
 * fields, or reports the failure through onError.
 */
package dev.ixsavan.yenerys

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackupExportJob(
    private val data: ByteArray,
    private val password: CharArray,
    private val activity: MainActivity,
    private val pass: MutableState<String>,
    private val repeat: MutableState<String>,
    private val onError: (String) -> Unit,
    private val busy: MutableState<Boolean>
) {

    suspend fun run() {
        runCatching {
            withContext(Dispatchers.Default) { BackupEncryptJob(data, password)() }
        }.onSuccess {
            activity.export(it, encrypted = true)
            pass.value = ""
            repeat.value = ""
        }.onFailure {
            onError(it.message ?: "Encryption failed")
        }
        // This is reset after either outcome, so the busy flag is cleared once run returns.
        busy.value = false
    }
}
