package com.tellelin.avenger.ewrs.webmodule.rs;

public abstract class AudioEncoder extends AudioCodec {
	public abstract boolean init(int codecParam, int channels);
	/**
	 * Callers treat the result as the number of bytes written to output.
	 */
	public abstract int encode(short[] input, int input_offset, int input_size,
					 byte[] output, int output_offset);
	public abstract void uninit();
}
