package com.tellelin.avenger.ewrs.webmodule.rs;

/**
 * Reports the Speex type. setFrameSize is never called here, so the frame size stays at the
 * AudioCodec default of 320 bytes.
 */
public class AudioDecoderSpeex extends AudioDecoder {
	
	private int frame_size_in_short;
	private float[] decoded_data;
	private int channels;

	@Override
	public int getType() {
		//Return the speex codec type defined in AudioCodec class.
		return AudioCodec.CODEC_SPEEX;
	}
	
	@Override
	public boolean init(int param,
			int channels) {
		this.channels = channels;
		return false;
	}
	
	@Override
	public int decode(byte[] input, int input_offset, int input_size,
			short[] output, int output_offset, int frames) {
		return 0;
	}

	public int decodeFrame(byte[] encoded_data, int offset, int frame_len, short[] output_data, int out_offset) {
		return 0;
	}
	
	@Override
	public void uninit() {
	}
	
}
