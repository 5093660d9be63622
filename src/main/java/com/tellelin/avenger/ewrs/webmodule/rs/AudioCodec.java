package com.tellelin.avenger.ewrs.webmodule.rs;

/**
 * Base class for codecs. The frame size is in bytes and stays 320 until a subclass sets it.
 */
public abstract class AudioCodec {
	//gsm codec type.
	public static final int CODEC_GSM723 = 0x01;
	//ilbc codec type.
	public static final int CODEC_ILBC = 0x02;
	//speex codec type.
	public static final int CODEC_SPEEX = 0x03;
	/**
	 * One packet is six frames.
	 */
	public static final int FRAMES_PER_PACKET = 6;
	
	//frame size in bytes.
	private int frame_size = 320;
	private int bits_per_sec = 0;

	public abstract int getType();

	public int getBitsPerSecond() {
		return bits_per_sec;
	}
	
	public int getFrameSize() {
		return frame_size;
	}
	
	public int getMaxFrameSize() {
		return frame_size;
	}

	protected void setBitsPerSecond(int bits_per_sec) {
		this.bits_per_sec = bits_per_sec;
	}
	
	protected void setFrameSize(int size) {
		frame_size = size;
	}
	
	/**
	 * With the default 320-byte frame: 320 * 6 = 1920 bytes.
	 */
	public int getPreferredPacketSize() {
		return getMaxFrameSize() * FRAMES_PER_PACKET;
	}
	
	public static class SpeexParam {
		
		//packs the speex settings into one int, one byte each.
		public static int makeIntParam(int quality,
				int mode,//band mode.
				int denoise,
				int complexity) {
			// One byte per field: quality in bits 0-7, complexity 8-15, mode 16-23, denoise 24-31.
			// Values above 255 spill into the next field. For example, (8,1,1,3) gives 0x01010308.
			return quality
					| (complexity << 8) 
					| (denoise << 24)
					| (mode << 16);
		}

		public static int getMode(int param) {
			return ((param >> 16) & 0xFF);
		}

		public static int getQuality(int param) {
			return (param & 0xFF);
		}

		public static int getDenoise(int param) {
			return ((param >> 24) & 0xFF);
		}

		public static int getComplex(int param) {
			return ((param >> 8) & 0xFF);
		}
		
		//sampling rate by band mode.
		public static int getSamplingRate(int param) {
			int mode = getMode(param);
			// Mode 2 gives 32000, mode 1 gives 16000, and any other mode gives 8000.
			return mode == 2
						? 32000
						: (mode == 1 ? 16000 : 8000);
		}
	}
	
}
