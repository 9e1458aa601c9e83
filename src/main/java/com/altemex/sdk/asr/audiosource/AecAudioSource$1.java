/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.altemex.sdk.asr.audiosource;

class AecAudioSource$1 {
}
