/*
 * Screen that controls a VoIP session: speaker and phone mute checkboxes tied to the playback and
 * record channels, a music-stream volume slider, and a silence-detection toggle with a level
 * slider. The session handler arrives through setVoIPHandler as a message that handleMessage
 * stores; until then the mute and silence-level listeners skip their handler calls. The instance
 * is published in a static field on VoIPHandler from onCreate to onDestroy, and onStop ends the
 * session.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellelin.avenger.R;
import com.tellelin.avenger.ewrs.ewlog;

public class VoIPActivity extends HandlerActivity implements CompoundButton.OnCheckedChangeListener {
	public static final int AM_SETVOIPHANDLER = 101;
	public static final int ID_BUTTON_SPEAKER = 1;
	public static final int ID_BUTTON_PHONE = 2;
	public static final int ID_BUTTON_DETECT = 3;
	public static final int ID_BUTTON_DETECT_LEVEL = 4;
	
	/**
	 * True once a non-null handler has been delivered through handleMessage.
	 */
	public boolean isConnected(){ return voip_handler != null; }
	private VoIPHandler voip_handler = null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = 10;
		param.leftMargin = 10;
		param.rightMargin = 10;


		CheckBox speaker = new CheckBox(this);
		CheckBox phone = new CheckBox(this);
		CheckBox detect = new CheckBox(this);

		// Speaker starts checked, meaning not muted. Detect starts checked but disabled until the
		// phone box is checked.
		speaker.setChecked(true);
		speaker.setText(R.string.voip_speaker);
		phone.setText(R.string.voip_phone);
		detect.setText(R.string.voip_check_silence);
		detect.setChecked(true);
		detect.setEnabled(false);

		speaker.setId(ID_BUTTON_SPEAKER);
		phone.setId(ID_BUTTON_PHONE);
		detect.setId(ID_BUTTON_DETECT);

		speaker.setOnCheckedChangeListener(this);
		phone.setOnCheckedChangeListener(this);
		detect.setOnCheckedChangeListener(this);


		layout.addView(speaker, param);
		layout.addView(phone, param);

		SeekBar sb = new SeekBar(this);
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Each slider step is one volume index of the music stream, and the slider starts at the
		// current volume.
		sb.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sb.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
		ewlog.trace("play back channel, max volume=", sb.getMax());
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// Flags 0 changes the volume without showing the system volume panel or playing a
				// sound.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}});
		TextView tv = new TextView(this);
		TextView tvsl = new TextView(this);
		tv.setText(R.string.voip_speaker_volume);
		tvsl.setText(R.string.voip_silence_level);
		LinearLayout.LayoutParams tv_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams sb_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv_param.topMargin = 40;
		tv_param.leftMargin = param.leftMargin;
		tv_param.rightMargin = param.rightMargin;
		sb_param.leftMargin = param.leftMargin;
		sb_param.rightMargin = param.rightMargin;
		layout.addView(tv, tv_param);
		layout.addView(sb, sb_param);

		SeekBar sl = new SeekBar(this);
		// The ID lets onCheckedChanged find this slider; it starts disabled, like the detect box.
		sl.setId(ID_BUTTON_DETECT_LEVEL);
		// Silence level ranges 0 to 0x1E00. 0x01E0 is also the value restored when detect is
		// re-checked at level 0.
		sl.setMax(0x1E00);
		sl.setProgress(0x01E0);
		sl.setEnabled(false);
		sl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps detect in step with the level: 0 unchecks it and any other value checks
				// it. setChecked fires onCheckedChanged only when the state actually changes,
				// which stops the two listeners from calling each other endlessly.
				if(progress == 0){
					((CheckBox)findViewById(ID_BUTTON_DETECT)).setChecked(false);
				}else{
					((CheckBox)findViewById(ID_BUTTON_DETECT)).setChecked(true);
				}
				if(voip_handler != null){
					// update level
					voip_handler.record_channel.setSilenceLevel(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }});
		layout.addView(detect, param);
		layout.addView(tvsl, param);
		layout.addView(sl, sb_param);
		
		setContentView(layout);
		
		// Publishes this instance for VoIPHandler; onDestroy clears it.
		VoIPHandler.activity = this;
	}

	public void setVoIPHandler(VoIPHandler h){
		// Delivered as an AM_SETVOIPHANDLER message; handleMessage stores the handler and updates
		// the controls.
		Message msg = new Message();
		msg.what = AM_SETVOIPHANDLER;
		msg.obj = h;
		sendMessage(msg);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case ID_BUTTON_SPEAKER:
			if(voip_handler != null){
				// Checked means audible, so the mute flag is the inverse.
				voip_handler.setSpeakerMute(!isChecked);
			}
			break;
		case ID_BUTTON_PHONE:
			if(voip_handler != null){
				voip_handler.setPhoneMute(!isChecked);
			}
			CheckBox v = (CheckBox)findViewById(ID_BUTTON_DETECT);
			SeekBar sb = (SeekBar)findViewById(ID_BUTTON_DETECT_LEVEL);
			// Silence detection can be adjusted only while the phone box is checked.
			if(v != null) v.setEnabled(isChecked);
			if(sb != null) sb.setEnabled(isChecked);
			break;

		case ID_BUTTON_DETECT:
			if(voip_handler != null){
				SeekBar sb2 = (SeekBar)findViewById(ID_BUTTON_DETECT_LEVEL);
				// Unchecking sets level 0, and rechecking at 0 restores 0x01E0. Either setProgress
				// also fires the slider listener, which updates the record channel before the
				// level is applied again below. Nothing happens while no handler is connected.
				if(!isChecked){
					sb2.setProgress(0);
				}else if(sb2.getProgress() == 0){
					sb2.setProgress(0x01E0);
				}
				int progress = sb2.getProgress();
				if(voip_handler.record_channel != null){
					voip_handler.record_channel.setSilenceLevel(progress);
				}
			}
			break;
			
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		VoIPHandler.activity = null;
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(voip_handler != null){
			// The session ends as soon as the activity leaves the foreground, not only when it is
			// destroyed.
			voip_handler.endVoIP(this);
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case AM_SETVOIPHANDLER:
			voip_handler = (VoIPHandler)msg.obj;
			// A missing handler or an uninitialized channel disables the matching checkbox; the
			// controls are never re-enabled here.
			if(voip_handler == null || !voip_handler.playback_channel.isInitialized()){
				findViewById(ID_BUTTON_SPEAKER).setEnabled(false);
			}
			if(voip_handler!=null && voip_handler.record_channel.isInitialized()){
				
			}else{
				findViewById(ID_BUTTON_PHONE).setEnabled(false);
			}
			break;
		}
		
		// The message is always passed on to the base class as well.
		return super.handleMessage(msg);
	}

}
