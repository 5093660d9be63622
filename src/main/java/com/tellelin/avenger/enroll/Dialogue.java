/*
 * Shows one of two alert dialogs, picked by the static errorCode, and reports the user's choice
 * through shared static fields. The KernelService.dialogueDisplay flag prevents a second dialog
 * while one is open. The keystore dialog sends an unlock intent when confirmed. The remote prompt
 * writes OK or NO into ManagerTunnel.RESPONSE_DIALOGUE and answers NO by itself after a timeout.
 */
package com.tellelin.avenger.enroll;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.tunnel.ManagerTunnel;

import java.util.Timer;
import java.util.TimerTask;

public class Dialogue extends Activity {
	/**
	 * These codes double as the dialog ids passed to showDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	public final static int NO_ERROR=0;
	public final static int UNINITIALIZED=1;
	public final static int PROMPT_REMOTE=3;
	/**
	 * Static, so its value carries across instances. The button handlers and the back key reset it
	 * to NO_ERROR.
	 */
	public static int errorCode = NO_ERROR;

	/**
	 * Kept so the anonymous click listeners can pass this activity to
	 * Util.sendUnlockKeyStoreIntent.
	 */
	private Activity me = null ;
	public static String description = null;
	public  static String nom_app = null;
	public static final String PREFS_PARAM = "MyPrefsFile";

	public Context contextActivity;

	static Logger logger = Logger.getLogger("Dialogue");
	private String name= null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("start dialogue");
		me = this;			
		contextActivity=this.getApplicationContext();
		logger.d("displayDialogue "+ KernelService.dialogueDisplay);
		// If another dialog already holds the shared flag, the activity finishes at once without
		// showing anything.
		if (!KernelService.dialogueDisplay){

			logger.d("errorCode "+ errorCode);
			if (errorCode == PROMPT_REMOTE)
			{
				// The name must be read before showDialog, because showDialog runs
				// onPrepareDialog, which puts the name into the prompt text.
				name=this.getIntent().getStringExtra("user");
				showDialog(PROMPT_REMOTE);
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// The device vibrates for 2000 ms, which is 2 seconds, to draw attention to the
				// remote request.
				vib.vibrate(2000);
			} 
			else 
				showDialog(errorCode);
		}
		else finish();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog dialog = null;

		// Any id other than these two cases falls through and returns null.
		switch (id) {
		case UNINITIALIZED:
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_pass_keystore, null);
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this).setIcon(R.drawable.list_melveren_authentication);
			dialog_builder.setTitle(R.string.security);
			dialog_builder.setView(textEntryView);
			// The flag is set while the dialog is being built and is cleared again in the button
			// handler.
			KernelService.dialogueDisplay=true;
			dialog_builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Dialogue.errorCode=NO_ERROR;
					Util.sendUnlockKeyStoreIntent(me);
					KernelService.dialogueDisplay=false;
					finish();
				}
			});
			logger.d("dialogue construit");
			dialog = dialog_builder.create();
			break;

		case PROMPT_REMOTE:
			View promptView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_remote, null);
			AlertDialog.Builder promptBuilder = new AlertDialog.Builder(this).setIcon(R.drawable.list_melveren_authentication);
			promptBuilder.setTitle(R.string.alert_dialog_prompt_remote);
			promptBuilder.setView(promptView);
			KernelService.dialogueDisplay=true;
			promptBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Dialogue.errorCode=NO_ERROR;
					KernelService.dialogueDisplay=false;
					// The user's answer is passed on only through this static field. Cancel and
					// the timeout write RESPONSE_DIALOGUE_NO instead.
					ManagerTunnel.RESPONSE_DIALOGUE = ManagerTunnel.RESPONSE_DIALOGUE_OK;
					finish();
				}
			});
			promptBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {		
					Dialogue.errorCode=NO_ERROR;
					ManagerTunnel.RESPONSE_DIALOGUE = ManagerTunnel.RESPONSE_DIALOGUE_NO;
					KernelService.dialogueDisplay=false;
					finish();

				}
			});

			dialog = promptBuilder.create();

			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog){
		super.onPrepareDialog(id, dialog);
		switch (id) {

		case PROMPT_REMOTE:
			// the remote prompt is refused automatically after 20 seconds
			Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					dialog.dismiss();
					finish();
					ManagerTunnel.RESPONSE_DIALOGUE = ManagerTunnel.RESPONSE_DIALOGUE_NO;
					KernelService.dialogueDisplay=false;
				}
			},20*1000);
			TextView tv = (TextView)dialog.findViewById(R.id.TextRemot);
			// For a user named "bob" this gives the remote_warning string, then " bob ?".
			tv.setText(getString(R.string.remote_warning)+" "+name+" ?");
			break;
		}

	}//fin onPreparedDialog

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) { 
		// Back acts like a dismissal: it clears the shared flag and, for the keystore dialog,
		// still sends the unlock intent, as OK would.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			logger.d("DIALOGUE BACK");
			KernelService.dialogueDisplay=false;
			if (errorCode == UNINITIALIZED)
				Util.sendUnlockKeyStoreIntent(me);
			errorCode=NO_ERROR;
			finish();
		}return false ;
	}

}
