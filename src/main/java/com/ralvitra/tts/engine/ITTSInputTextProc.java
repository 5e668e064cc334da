package com.ralvitra.tts.engine;

/** Called by the engine for its next text: GBK bytes in textBuffer, their length in mslen. */
public interface ITTSInputTextProc {
	int callBackProc(ByteBuffer textBuffer, LongInt mslen);
}
