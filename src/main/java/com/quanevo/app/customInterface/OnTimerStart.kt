/*
 * Lets callers start a timer with an end time, or stop it.
 */
package com.quanevo.app.customInterface

interface OnTimerStart {
    fun startTimer(endTime: Long)
    fun stopTimer()
}
