/*
 * Shows the screen that follows a token import. On creation it first sends the token-file refresh
 * broadcast, then sets up the layout. One button just closes the screen. The other opens
 * RSAShowPinPasscodeActivity with a fixed default PIN and then closes this screen.
 */
package com.pelvaro.work.rsa.softtoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvaro.work.broadcastreceiver.rsa.softoken.RSATokenFileBroadcastReceiver;
import com.tellelin.avenger.R;

/*
 * Activity to prompt user after successful import of RSA token
 */
public class RSATokenImportSuccessActivity extends Activity
{
    /**
     * Handed to RSAShowPinPasscodeActivity under the "Pin" extra key.
     */
    private static final String DEFAULT_RSA_PIN = "0000";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sent before the layout is shown, so the broadcast goes out even if the user never
        // presses a button.
        RSATokenFileBroadcastReceiver.sendRSATokenFileRefreshBroadcast(this);
        showGeneratePinView();
    }

    View.OnClickListener m_generatePin = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent defaultPinPasscodeIntent = new Intent(RSATokenImportSuccessActivity.this, RSAShowPinPasscodeActivity.class);
            defaultPinPasscodeIntent.putExtra("Pin", DEFAULT_RSA_PIN);
            startActivity(defaultPinPasscodeIntent);
            // Finishing removes this screen from the back stack, so pressing back from the PIN
            // screen does not return here.
            finish();
        }
    };

    private void showGeneratePinView()
    {
        setContentView(R.layout.tokenimportsuccess);

        findViewById(R.id.tokenimportButtonHavePin).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.tokenimportButtonGeneratePin).setOnClickListener(m_generatePin);

    }
}
