/*
 * Enumerates two speech providers, FUTO and GOOGLE, with no other values.
 */
package com.cytenex.speechwrapper

enum class SpeechProvider {
  FUTO,
  GOOGLE,
}
