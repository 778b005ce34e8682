/*
 * Runs the controller's coroutines on Dispatchers.Main for UI work, still under the job that stop
 * cancels.
 */
package com.tencent.falco.coroutine_life_cycle

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * 与UI交互，建议用这个
 */
abstract class UIController : LifeCycleController() {


    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

}
