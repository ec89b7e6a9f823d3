/*
 * Plays short tones on the alarm stream through one shared ToneGenerator, which callers free with
 * release when done.
 */
package de.galtavik.basar

import android.media.AudioManager
import android.media.ToneGenerator

class BeepHelper {


	/**
	 * Alarm stream at full volume.
	 */
	val toneG = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)




    fun beep( duration: Int) {
		// Duration is in milliseconds.
		toneG.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
	}

	fun beepWarning() {
		// Plays the warning tone for one second.
		toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
	}

	fun release() {
		toneG.release()
	}
}
