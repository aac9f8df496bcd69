/*
 * Compose-observable state for video controls, covering visibility, scrubbing and seek-gesture
 * values. Each visibility change also increments the interaction counter.
 */
package ru.alsator.streams

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VideoControlsState {
    var visible by mutableStateOf(false)
        private set
    /**
     * Incremented by touch(), so code keyed on it sees every new interaction, even when visibility
     * is unchanged.
     */
    var interaction by mutableIntStateOf(0)
        private set
    var scrubbing by mutableStateOf(false)
    var scrubPosition by mutableLongStateOf(0L)
    var seeking by mutableStateOf(false)
    var seekDirection by mutableIntStateOf(1)
    var seekSeconds by mutableIntStateOf(0)
    var seekPulse by mutableIntStateOf(0)

    fun show() {
        visible = true
        touch()
    }

    fun hide() {
        visible = false
        touch()
    }

    fun toggle() {
        visible = !visible
        touch()
    }

    fun touch() {
        interaction++
    }
}
