/*
 * Runs the controller's coroutines on Dispatchers.IO, still under the job that stop cancels.
 */
package com.tencent.falco.coroutine_life_cycle

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * 读写操作，建议用这个
 */
abstract class IOController : LifeCycleController() {


    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

}
