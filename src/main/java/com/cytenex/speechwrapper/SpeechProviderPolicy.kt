/*
 * Lists the available speech providers in preference order, FUTO before GOOGLE, or none.
 */
package com.cytenex.speechwrapper

object SpeechProviderPolicy {
    fun order(futoAvailable: Boolean, googleAvailable: Boolean): List<SpeechProvider> = buildList {
        if (futoAvailable) add(SpeechProvider.FUTO)
        if (googleAvailable) add(SpeechProvider.GOOGLE)
    }
}
