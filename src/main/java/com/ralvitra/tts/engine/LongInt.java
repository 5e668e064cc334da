package com.ralvitra.tts.engine;

/** A long the engine fills in: a handle or a length. */
public class LongInt {
	public long nValue;
}
