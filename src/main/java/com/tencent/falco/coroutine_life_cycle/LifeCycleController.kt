/*
 * Binds a coroutine scope to a start/stop lifecycle: subclasses supply the hooks, coroutines
 * launched here share one job, and stop cancels that job before calling onStop.
 */
package com.tencent.falco.coroutine_life_cycle

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.slf4j.LoggerFactory
import kotlin.coroutines.CoroutineContext

abstract class LifeCycleController : CoroutineScope {
    protected val job: CompletableJob = Job()
    private val logger = LoggerFactory.getLogger("LifeCycleController")

    override val coroutineContext: CoroutineContext
        get() = job

    protected abstract fun onStart()

    protected abstract fun onStop()

    private var isStarted = false

    fun start() {
        isStarted = true
        onStart()
    }

    fun stop() {
        isStarted = false
        // The job is never replaced, so coroutines launched after a later start begin already
        // cancelled.
        job.cancel()
        onStop()
    }


    /**
     * Runs block only between start and stop; otherwise it only logs.
     */
    fun startCheck(block: () -> Unit) {
        if (isStarted)
            block()
        else {
            logger.info("LifeCycleController not start")
        }
    }
}
