package com.ralvitra.tts.engine;

/** Called by the engine with PCM in textBuffer (flag 1), then once with flag 0 at a text's end. */
public interface ITTSOutputVoiceProc {
	int callBackProc(long hTTSInst, ByteBuffer textBuffer, long pOutputFlag);
}
