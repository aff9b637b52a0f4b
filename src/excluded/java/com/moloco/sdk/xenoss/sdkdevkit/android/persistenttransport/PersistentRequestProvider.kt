/*
 * Builds one PersistentRequest lazily on first use and returns that same instance from both
 * getters. The lazy block uses Kotlin's default synchronized mode, so creation runs once even
 * across threads. If the persistent request cannot be created, any exception is logged and a
 * non-persistent request is wrapped instead.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport

import androidx.annotation.VisibleForTesting
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.service_locator.ServiceLocator

private val requestLazy = lazy {
    createRequest()
}

/**
 * Returns the shared instance as a RequestProvider, so it goes through the same lazy creation as
 * getSharedRequest.
 */
fun getRequest(): RequestProvider {
    return getSharedRequest()
}

fun getSharedRequest(): PersistentRequest {
    return requestLazy.value
}

// Falls back to a non-persistent request when the persistent one cannot be created.
@VisibleForTesting
fun createRequest() = PersistentRequest(
    try {
        ServiceLocator.PersistentTransport.instance.persistentHttpRequest()
    } catch (e: Exception) {
        MolocoLogger.warn("BestAttemptHttpRequest", "Failed to create PersistentHttpRequest, invoking NonPersistendHttpRequest", e)
        NonPersistentRequestFactory.create()
    }
)
