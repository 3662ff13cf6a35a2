/*
 * Chooses the scope that CoroutineScopeHandler.schedule launches into: main or IO.
 */
package com.velsavio.oneringandroid.concurrency.scheduler

enum class ScheduleType {
    MAIN,
    IO,
}
