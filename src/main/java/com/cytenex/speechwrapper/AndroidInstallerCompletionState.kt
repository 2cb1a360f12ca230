/*
 * Reports whether an update install finished, got a result, or is pending.
 */
package com.cytenex.speechwrapper

enum class AndroidInstallerCompletionState {
    INSTALLED,
    RESULT_RECEIVED,
    WAITING,
}
