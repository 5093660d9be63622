package com.tellelin.avenger.ewrs.webmodule.rs;

/**
 * Reports the Speex type. setFrameSize is never called here, so the frame size stays at the
 * 320-byte default.
 */
public class AudioEncoderSpeex extends AudioEncoder {
	
	private int frame_size_in_short;
	private float[] rawData;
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
	public int encode(short[] input, int input_offset, int input_size,
					 byte[] output, int output_offset) {
		return 0;
	}

	public int encodeFrame(short[] wave, int wave_offset, byte[] out, int out_offset) {
		return 0;
	}
	
	@Override
	public void uninit() {
	}
	
}
