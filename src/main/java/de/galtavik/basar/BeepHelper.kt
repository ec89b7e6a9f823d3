package de.galtavik.basar

import android.media.AudioManager
import android.media.ToneGenerator

class BeepHelper {


	/**
	 * Alarm stream, volume 100 is the top of 0–100.
	 */
	val toneG = ToneGenerator(AudioManager.STREAM_ALARM, 100)




    fun beep( duration: Int) {
		toneG.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
	}

	fun beepWarning() {
		toneG.startTone(93, 1000);
	}

	/**
	 * After release, beep calls no longer play sound.
	 */
	fun release() {
		toneG.release()
	}
}
