/*
 * Implementers supply job, which forms the scope's context. stop cancels it, and the two helpers
 * launch blocks on the Main or IO dispatcher as its children.
 */
package com.tencent.falco.coroutine_life_cycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

interface LifeCycledScope : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = job


    val job: Job


    fun start() {
    }

    fun stop() {
        // Follows any coroutineContext override, and does nothing if that context has no Job.
        coroutineContext[Job]?.cancel()
    }

    fun startUITask(block: suspend () -> Unit): Job {
        return launch(Dispatchers.Main) {
            block()
        }
    }

    fun startIOTask(block: suspend () -> Unit): Job {
        return launch(Dispatchers.IO) {
            block()
        }
    }

}
