/*
 * Reports how an account session ended: success with credentials, cancellation, skip or failure.
 */
package ru.rt.itv.stb.account.api

interface SessionCallback {

    fun onSessionSucceed(username: String, token: String)

    fun onSessionCancelled()

    fun onSessionSkipped()

    fun onSessionFailed(error: Throwable)
}
