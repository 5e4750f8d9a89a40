package dev.ixsavan.yenerys

internal class BackupPreviewJob(
    private val repo: Repository,
    private val bytes: ByteArray,
    private val password: CharArray
) {

    suspend operator fun invoke(): Archive = try {
        // Unencrypted bytes pass straight through, but the passphrase is still wiped.
        repo.preview(if (BackupCrypto.encrypted(bytes)) BackupCrypto.decrypt(bytes, password) else bytes)
    } finally {
        // Wipe the passphrase once it has been used
        password.fill('\u0000')
    }
}
