package com.tellelin.avenger.ewrs.webmodule.rs;

public class AudioDecoderSpeexNative extends AudioDecoder {
	
	static {
		RSSystem.loadNativeLibraryAC();
	}
	
	@Override
	public boolean init(int codecParam, int channels) {
		boolean ret = false;
		if (!initDecoder(codecParam, channels)) {
			return false;
		} else {
			// The native size is in shorts; doubling gives bytes, for example 160 shorts becomes
			// 320 bytes. If init fails, the frame size is left unchanged.
			super.setFrameSize(getDecoderFrameSizeInShort() * 2);
			ret = true;
		}
		return ret;
	}
	@Override
	public void uninit() {
		uninitDecoder();
	}
	@Override
	public int getType() {
		return AudioCodec.CODEC_SPEEX;
	}
	
	public native boolean initDecoder(int codecParam, int channels);
	public native void uninitDecoder();
	@Override
	public native int decode(byte[] input, int input_offset, int input_size,
							 short[] output, int output_offset, int frames);
	public native int getDecoderFrameSizeInShort();
}
