package dev.ixsavan.yenerys

internal class BackupEncryptJob(
    private val data: ByteArray,
    private val password: CharArray
) {

    /**
     * The passphrase array is zeroed whether encryption succeeds or throws, so the caller's array
     * is unusable afterwards.
     */
    suspend operator fun invoke(): ByteArray = try {
        BackupCrypto.encrypt(data, password)
    } finally {
        // Wipe the passphrase once it has been used
        password.fill('\u0000')
    }
}
