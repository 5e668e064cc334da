package com.ralvitra.tts.engine;

/** Bytes passed to and from the engine: GBK text in, PCM out. */
public class ByteBuffer {
	public byte[] arrBytes;
}
