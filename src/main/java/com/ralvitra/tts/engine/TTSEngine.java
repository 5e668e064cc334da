/*
 * Java binding to a native speech-synthesis library. init loads the native library, runs initIDs
 * and then ttsInit, which receives a LongInt. The other natives take a long engine handle and use
 * it to set callbacks and parameters, synthesize, stop and end.
 */
package com.ralvitra.tts.engine;

import android.content.res.AssetManager;

public class TTSEngine {
	
	public final static int TTS_ERR_NONE 		= 0;
	
	/**
	 * Selector values passed as the nMode argument of ttsSetParam.
	 */
	public final static int PARAM_READ_PITCH				= 1;
	public final static int PARAM_READ_SPEED				= 2;
	public final static int PARAM_READ_VOICE				= 3;
	public final static int PARAM_CUT_BY_BACKSPACE			= 4;
	public final static int PARAM_LANG_MODE					= 5;

	public static native final int ttsInit(AssetManager am, String appID,
			String projectPath, LongInt pEnginer);

	public static native final int ttsEnd(long pEnginer);

	public static native final int ttsSynthesize(long pEnginer);
	//stop
	public static native final int ttsSynthStop(long pEnginer);

	public static native final int ttsSetInputTextCB(long pEnginer,
			ITTSInputTextProc callback);

	public static native final int ttsSetOutputVoiceCB(long pEnginer,
			ITTSOutputVoiceProc callback);

	public static native final int ttsSetParam(long pEnginer, int nMode,
			long param);

	public static native final float ttsGetLibVersion();
	
	public static final int init(AssetManager am, String appID,
			String projectPath, LongInt pEnginer) {
		// If loading the library or initIDs throws anything, the trace is printed and -1 is
		// returned without calling ttsInit, so callers get an error code rather than an exception.
		try {
			System.loadLibrary("jxytts");
			initIDs();
		} catch (Throwable e) {
			e.printStackTrace();
			return -1;
		}

		return ttsInit(am, appID, projectPath, pEnginer);
	}
	
	private static native void initIDs();
}
