/*
 * Forwards the enabled flag to the activity's video orientation setting.
 */
package ru.alsator.streams

internal fun videoOrientationAction(
    activity: MainActivity,
    enabled: Boolean,
) {
    activity.setVideoOrientationEnabled(enabled)
}
