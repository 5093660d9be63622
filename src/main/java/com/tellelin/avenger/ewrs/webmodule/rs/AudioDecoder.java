package com.tellelin.avenger.ewrs.webmodule.rs;

public abstract class AudioDecoder extends AudioCodec {
	
	/**
	 * Decode encoded audio data into PCM samples.
	 */
	public abstract int decode(byte[] input, int input_offset, int input_size, short[] output, int output_offset, int frames);
	/**
	 * Returns false when the codec cannot be set up with these settings.
	 */
	public abstract boolean init(int codecParam, int channels);
	public abstract void uninit();
}
