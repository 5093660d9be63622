package com.tellelin.avenger.ewrs.webmodule.rs;

public class AudioEncoderSpeexNative extends AudioEncoder {
	
	static {
		// Loads the native library when the class is first initialised, before any native method
		// is called.
		RSSystem.loadNativeLibraryAC();
	}
	
	@Override
	public boolean init(int codecParam, int channels) {
		boolean ret = false;
		if (!initEncoder(codecParam, channels)) {
			return false;
		} else {
			// Converts the native frame size from shorts to bytes, so 160 shorts becomes 320
			// bytes. It is not set when initEncoder fails.
			super.setFrameSize(getEncoderFrameSizeInShort() * 2);
			ret = true;
		}
		return ret;
	}
	@Override
	public void uninit() {
		uninitEncoder();
	}
	@Override
	public int getType() {
		return AudioCodec.CODEC_SPEEX;
	}
	
	public native boolean initEncoder(int codecParam, int channels);
	public native void uninitEncoder();
	@Override
	public native int encode(short[] input, int input_offset, int input_size,
							 byte[] output, int output_offset);
	public native int getEncoderFrameSizeInShort();
}
