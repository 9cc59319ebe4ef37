/*
 * Small shared helpers: a predefined click vibration gated by a haptics flag, a shorthand for it,
 * and a minutes:seconds formatter that clamps negative positions to zero.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object HapticHelper {
    /** One haptic click; nothing when haptics are off. */
    fun playClick(context: Context, enabled: Boolean) {
        if (!enabled) return
        // When the Vibrator service is missing, the safe call turns this into a no-op.
        context.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
    }
}

fun vibrate(context: Context, enabled: Boolean) = HapticHelper.playClick(context, enabled)

/** 125000 -> "02:05". */
fun formatMs(ms: Long): String = "%02d:%02d".format(ms.coerceAtLeast(0) / 60_000, ms.coerceAtLeast(0) / 1000 % 60)
