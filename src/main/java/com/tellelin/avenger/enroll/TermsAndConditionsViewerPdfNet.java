/*
 * Shows a terms document in a PDF viewer and lets the user accept or decline it from two
 * action-bar items. onCreate copies the launching intent's enrollment values into fields, and
 * onResponseSent uses them later. When KernelService.termsAndConditionsDetails is non-null, the
 * choice goes to a TermsAndConditionsResponseThread that is given this activity as its listener.
 * Otherwise onResponseSent runs at once. Acceptance stores the status and starts provisioning with
 * the stored values, while declining stores it and reopens FTUActivity. The lifecycle overrides
 * pass pause, resume, low-memory and destroy on to the view control.
 */
package com.tellelin.avenger.enroll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.pelvaro.work.common.activities.FTUActivity;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.listener.TAndCAcceptanceResponseListener;
import com.tellelin.avenger.communication.KernelService;

import java.io.IOException;
import java.io.InputStream;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

public class TermsAndConditionsViewerPdfNet extends Activity implements
		TAndCAcceptanceResponseListener {
	/**
	 * All six are read in onCreate. On acceptance, upn, password, token and pin are passed to
	 * provisioning; baseURL and user are passed to the response task.
	 */
	private String baseURL,password,token,pin,user,upn;
	
	/**
	 * The whole extras bundle of the launching intent, handed to EnrollClient.provision on
	 * acceptance.
	 */
	private Bundle extras;
	
	private final String LICENSE_KEY ="YOUR_PDFNET_LICENSE_KEY";
	
	 /**
     * A view that displays PDF documents.
     */
    private PDFViewCtrl mPDFViewCtrl;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent caller = getIntent();
		baseURL = caller.getStringExtra("BaseURL");
		password = caller.getStringExtra("password");
		token = caller.getStringExtra("token");
		pin = caller.getStringExtra("pin");
		user =  caller.getStringExtra("User");
		upn =  caller.getStringExtra("upn");
		extras=caller.getExtras();
		Window w = this.getWindow(); 
    	// FLAG_SECURE makes the system keep this window's content out of screenshots and
    	// non-secure displays.
    	w.setFlags(LayoutParams.FLAG_SECURE,LayoutParams.FLAG_SECURE);
    	try {
    		// Initialization runs before setContentView inflates the PDFViewCtrl; a failure is
    		// only printed and setup goes on.
    		PDFNet.initialize(this, R.raw.pdfnet, LICENSE_KEY);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
    	setContentView(R.layout.pdf_net_viewer);
    	
    	//get the document view
    	mPDFViewCtrl = (PDFViewCtrl)findViewById( R.id.pdfviewctrl);
    	// If the content URI cannot be opened or parsed, doc stays null and the activity closes
    	// without offering Accept.
    	PDFDoc doc = null;
    	InputStream in = null;
    	// The document comes from the intent's data URI, and the finally block closes the stream
    	// whether or not parsing succeeds.
    	try {
    		in = this.getContentResolver().openInputStream(caller.getData());
			doc = new PDFDoc(in);
		} catch (PDFNetException e) {
			doc=null;
			e.printStackTrace();
		} catch (IOException e) {
			doc=null;
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	// finish() does not end onCreate by itself, so the return is what stops setDoc from
    	// running with a null document.
    	if (doc == null) {
    		Toast.makeText(this, "Sorry, the terms could not be opened.",
    				Toast.LENGTH_LONG).show();
    		finish();
    		return;
    	}
    	try {
			// A setDoc failure is only printed, so the activity stays open with Accept and Decline
			// still offered.
			mPDFViewCtrl.setDoc(doc);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Decline is added before Accept, and with equal order values this sets their order in the
		// action bar.
		MenuItem item;
			// Adding Decline Option Menu
			item = menu.add(Menu.NONE, R.id.decline, Menu.NONE,
					R.string.decline);
			// ALWAYS combined with WITH_TEXT keeps each choice visible as a labelled action rather
			// than in the overflow menu.
			MenuItemCompat.setShowAsAction(item,
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS
							| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

			// Adding ACCEPT Option Menu
			item = menu.add(Menu.NONE, R.id.accept, Menu.NONE,
					R.string.accept);
			MenuItemCompat.setShowAsAction(item,
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS
							| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			// Both branches follow one rule: with termsAndConditionsDetails null, no task starts
			// and onResponseSent gets a null response right away; otherwise an async task sends
			// the choice.
			if (item.getItemId() == R.id.accept) {
				// Calling AsyncTask to send AGREE to server.
				// isAccepted: true - Accept clicked, false - Decline clicked
				if (KernelService.termsAndConditionsDetails == null) {
					this.onResponseSent(true, null);
				} else {
					TermsAndConditionsResponseThread async = new TermsAndConditionsResponseThread(
							true, this, baseURL,user);
					async.execute();
				}
			} else if (item.getItemId() == R.id.decline) {
				// Decline clicked. Calling AsyncTask to send DISAGREE to server.
				if (KernelService.termsAndConditionsDetails == null) {
					this.onResponseSent(false, null);
				} else {
					TermsAndConditionsResponseThread async = new TermsAndConditionsResponseThread(
							false, this, baseURL,user);
					async.execute();
				}
			}
		return false;
	}

	@Override
	public void onResponseSent(boolean isAccepted, String response) {
		// Store the acceptance status
		EnrollUtil.setTANDCAcceptanceStatus(isAccepted, this);

		// The status is stored above for both outcomes; only acceptance then starts provisioning
		// before closing.
		if (isAccepted) {
			// Start provisioning
			EnrollClient.provision(this,upn,password,token,pin,extras);

			// Close activity
			finish();
		} else {
			// Declined: return to the first-time-use screen.
			Intent intent = new Intent(this, FTUActivity.class);
			// The "ip" value from the private "FileConn" preferences is passed to FTUActivity
			// under that intent key only when present; when it is missing, no extra is added.
			SharedPreferences ftuPrefs = this.getSharedPreferences("FileConn",
					Context.MODE_PRIVATE);
			String zdmHostname = ftuPrefs.getString("ip", null);

			if (zdmHostname != null) {
				intent.putExtra(
						"userInputEmailOrServerAddressIntentKey",
						zdmHostname);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onResponseFailed(boolean isAccepted) {
		// On failure the activity stays open and no status is stored, so the user can choose
		// again.
		Toast.makeText(this,
				"Sorry, request failed. Please try again later.",
				1000).show();
	}
	@Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Relinquish resources associated with pdfviewctrl such as Bitmaps or PDF 
        // data cached for rendering.
        if ( mPDFViewCtrl != null ) 
        {
        	mPDFViewCtrl.destroy();
        }
    }
 
    @Override
    public void onLowMemory()
    {
        // The null checks in these lifecycle methods guard against findViewById having returned no
        // view control.
        super.onLowMemory();
 
        if ( mPDFViewCtrl != null ) 
        {
            mPDFViewCtrl.purgeMemory();
        }
    }
 
    @Override
    protected void onPause()
    {
        super.onPause();
 
        if ( mPDFViewCtrl != null ) 
        {
            mPDFViewCtrl.pause();
        }
    }
 
    @Override
    protected void onResume()
    {
        super.onResume();
 
        if( mPDFViewCtrl != null ) 
        {
            mPDFViewCtrl.resume();
        }
    }
}
