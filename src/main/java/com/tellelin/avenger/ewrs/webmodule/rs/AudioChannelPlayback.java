/*
 * Plays Speex-encoded audio by decoding packets into a reused short buffer and streaming them to
 * an AudioTrack. init must succeed before the other methods are used. start begins playback, play
 * ignores data while the track is not playing, and close stops playback, releases the track and
 * uninitializes the decoder. Only 16-bit samples and CODEC_SPEEX are accepted, and any other codec
 * type makes init return false.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.tellelin.avenger.ewrs.ewlog;

public class AudioChannelPlayback extends AudioChannel {
	private AudioTrack audio_track; 
	private AudioDecoder audio_decoder;
	private short[] audio_data;
	
	public AudioChannelPlayback() {		
	}
	
	public boolean init(int codec_type, int codec_param, int samples_per_sec, int bits_per_sample, int channels) {
		
		// The sample-size check comes before the codec is created, so a rejected size leaves no
		// decoder.
		if(bits_per_sample != 16)
			return false; // currently only support 16bit PCM audio data		
							
		if(initCodec(codec_type, codec_param, channels) == false)
			return false;
		
		ewlog.trace("initializing AudioTrack, channels", channels);
        // The track buffer is twice the decoder's preferred packet size and the sample buffer is
        // half of it. For a packet size of 640, that gives a 1280 buffer size and 320 shorts.
        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, samples_per_sec,
	        	getTrackChannelConfig(channels),
	        	bits_per_sample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT, 
	        	audio_decoder.getPreferredPacketSize()*2, AudioTrack.MODE_STREAM);
        
        if(audio_track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            ewlog.error("failed to initialize audio track");
            return false;
        }
        
    	// audio_data is half of decoder's packet size (16bit audio)
    	audio_data = new short[audio_decoder.getPreferredPacketSize()/2];
    	
		return true;
	}

	public boolean isInitialized() {
		return (audio_track.getState() == AudioRecord.STATE_INITIALIZED);
	}
	
	public void start() {
		// Plays only an initialized track that is not already playing, so repeated calls do
		// nothing more.
		if(audio_track != null && audio_track.getState() == AudioRecord.STATE_INITIALIZED) {
			if(audio_track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				audio_track.play();
				ewlog.trace("Audio playback channel started");
			}
		}
	}
	public void stop() {
		if(audio_track != null && audio_track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audio_track.stop();
		}
		ewlog.trace("Audio playback channel stopped");
	}
	public void close() {
		stop();
		if(audio_track != null) {
			audio_track.release();
		}
		// close must follow an init that created a decoder, because audio_decoder is used here
		// without a null check.
		audio_decoder.uninit();
	}
	
	private boolean initCodec(int codec_type, int param, int channels)	{
		boolean ret = false;
		switch(codec_type) {
	    	case AudioCodec.CODEC_SPEEX: { // Speex
	    		audio_decoder = new AudioDecoderSpeexNative();
	    		ret = audio_decoder.init(param, channels);
        		break;
	    	}
	    }
		return ret;
	}
	
	public void play(byte[] data, int off, int len, int frames)	{
		
		if(audio_track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			return;
		
		// decode fills audio_data from index 0, and its result is used as the number of shorts
		// written to the track.
		int decoded_size = audio_decoder.decode(data, off, len, audio_data, 0, frames);
		
		audio_track.write(audio_data, 0, decoded_size);
	}
}
