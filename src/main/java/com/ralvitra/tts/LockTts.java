package com.ralvitra.tts;

/**
 * The locks TextToSpeech shares between its caller, synthesis and play threads. stopLock also
 * counts the stop acknowledgements.
 */
public class LockTts {

	public static final LockTts stopLock = new LockTts();
	public static final Object TTSEnginLock = new Object();
	public static final Object playLock = new Object();

	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
