package dev.ixsavan.yenerys

import android.app.Application

/**
 * Holds the app-wide repository and coordinator, each created on first use.
 */
class YenerysApp : Application() {
    val repository by lazy { Repository(this) }
    /**
     * First access to coordinator also creates repository, which both then share.
     */
    val coordinator by lazy { Coordinator(this, repository) }
}
