/*
 * Keeps one global queue of task types with a cursor. setTask loads the queue, startTask rewinds
 * the cursor and advances it, and each nextTask that matches the running entry advances it again
 * until the end fires completion.
 */
package com.jallenia.ad.taskchain

import android.app.Activity
import com.jallenia.ad.taskchain.listener.TaskChainListener
import standin.AdStandIn

/**
 * Runs the listed tasks in order. Interstitials are shown here and move on when closed; every
 * other task goes to [TaskChainListener.task] and waits for [nextTask]. After the last one,
 * [TaskChainListener.taskComplete] runs.
 */
object TaskChain {
    private var tasks = listOf<TaskType>()
    private var listener: TaskChainListener? = null
    /**
     * Index of the running task: -1 before the first task, and equal to tasks.size once the chain
     * has completed.
     */
    private var current = -1

    fun setTask(activity: Activity, tasks: ArrayList<TaskType>, listener: TaskChainListener) {
        // Copies the list, so later changes to the caller's list leave the queue unchanged.
        this.tasks = ArrayList(tasks)
        this.listener = listener
        current = -1
    }

    fun startTask(activity: Activity) {
        current = -1
        runNext(activity)
    }

    /** Moves on when [type] is the running task; a stale call is ignored. */
    fun nextTask(activity: Activity, type: TaskType) {
        if (tasks.getOrNull(current) == type) runNext(activity)
    }

    private fun runNext(activity: Activity) {
        current++
        val type = tasks.getOrNull(current)
        when {
            type == null -> listener?.taskComplete()
            type.name.startsWith("INTERSTITIAL") -> AdStandIn.interstitial(activity) { nextTask(activity, type) }
            else -> listener?.task(type)
        }
    }
}
