/*
 * Runs SDK work one call at a time, in posting order, on one dedicated HandlerThread. post does
 * not wait, while call blocks a background caller until the block finishes or times out. Both run
 * the block inline when already on that thread, so the thread never waits on itself.
 */
package com.calralor.rfidbridge.reader

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Hilo propio para las llamadas al SDK: se ejecutan una a una, en el orden pedido.
 */
class SdkCallThread(private val name: String) {
    private val thread = HandlerThread(name).apply { start() }
    private val handler = Handler(thread.looper)

    val isCurrentThread: Boolean get() = Looper.myLooper() == thread.looper

    fun post(block: () -> Unit) {
        if (!thread.isAlive) return
        if (isCurrentThread) block() else handler.post(block)
    }

    fun <T> call(timeoutMs: Long, fallback: T, block: () -> T): T {
        if (isCurrentThread) return block()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Nunca bloqueamos el hilo de UI esperando al SDK.
            Log.e(name, "llamada SDK rechazada en el hilo de UI")
            return fallback
        }
        val result = AtomicReference<Result<T>>()
        val done = CountDownLatch(1)
        val posted = handler.post {
            result.set(runCatching(block))
            done.countDown()
        }
        if (!posted) return fallback
        // On timeout the posted block still runs later on the SDK thread, but its result is
        // discarded and the caller gets the fallback.
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            Log.e(name, "llamada SDK superó ${timeoutMs}ms")
            return fallback
        }
        val outcome = result.get() ?: return fallback
        // An exception thrown inside the block is captured by runCatching and rethrown here, on
        // the caller's thread.
        return outcome.getOrThrow()
    }

    fun quitSafely() {
        thread.quitSafely()
    }
}
