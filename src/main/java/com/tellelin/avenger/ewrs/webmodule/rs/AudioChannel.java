/*
 * A base class that maps a channel count to AudioFormat channel constants for recording and
 * playback. It picks the older CHANNEL_CONFIGURATION_* values when the SDK level is below 5. Any
 * count other than 1 counts as stereo, so 0 or 6 give stereo.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.media.AudioFormat;
import android.os.Build;

public abstract class AudioChannel {

	//
	// return platform dependent channel_config
	//
	public int getRecordChannelConfig(int channels) {
		int channel_config;
		if(channels == 1) {
			// Build.VERSION.SDK is a string and is parsed again on every call.
			if(Integer.parseInt(Build.VERSION.SDK) < 5)
				channel_config = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			else
				channel_config = AudioFormat.CHANNEL_IN_MONO;
		}
		else {
			if(Integer.parseInt(Build.VERSION.SDK) < 5)
				channel_config = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			else
				channel_config = AudioFormat.CHANNEL_IN_STEREO;
		}
		return channel_config;
	}
	
	public int getTrackChannelConfig(int channels) {
		int channel_config;
		if(channels == 1) {
			if(Integer.parseInt(Build.VERSION.SDK) < 5)
				channel_config = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			else
				channel_config = AudioFormat.CHANNEL_OUT_MONO;
		}
		else {
			if(Integer.parseInt(Build.VERSION.SDK) < 5)
				channel_config = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			else
				channel_config = AudioFormat.CHANNEL_OUT_STEREO;
		}
		return channel_config;
	}
}
