/*
 * Fills a read-only device information screen from Build fields, Util helpers, the connection
 * state, the server info and the kernel service's tunnel list, and lets the user request a policy
 * refresh. Everything is set once in onActivityCreated, after onAttach has stored the host as a
 * PreferenceHolderActivity. Rows whose value is empty are hidden with GONE rather than shown
 * blank. When ReadConfig.stateconnect returns 2 the network reads WIFI and the address is the
 * Wi-Fi IP from Formatter.formatIpAddress; otherwise the network comes from Util.getReseau and the
 * address field shows manufacturer and device in upper case.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.work.SettingsFragmentUICallback;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.common.TellelinHelper;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.ReadConfig;

import java.util.HashSet;

public class DeviceInfoFragment extends SettingsFragmentUICallback {
    private PreferenceHolderActivity m_hostActivity;

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public DeviceInfoFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless hosted by PreferenceHolderActivity; this reference
        // feeds the Util lookups and the cancel and refresh actions.
        m_hostActivity = (PreferenceHolderActivity) activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so layout_ attributes on the layout's root are ignored.
        return inflater.inflate(R.layout.preferences_device_info, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
		// The title and cancel button are optional in this layout and are touched only when
		// present.
		if (null != getView().findViewById(R.id.titleText))
			((TextView) getView().findViewById(R.id.titleText)).setText(R.string.deviceInfo);
		Button button = (Button) getView().findViewById(R.id.cancelButton);
		if (null != button) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_hostActivity.removeFragment();
				}
			});
		}
        // show model version.
        ((TextView) getView().findViewById(R.id.deviceModel)).setText(Build.MODEL);

        // show OS version.
        ((TextView) getView().findViewById(R.id.deviceOSVersion)).setText(Build.VERSION.RELEASE);

        // show app version
        ((TextView) getView().findViewById(R.id.deviceAppVersion)).setText(Util.getAppVersion());

        // show app version revision
        ((TextView) getView().findViewById(R.id.deviceAppRevision)).setText(Util.getAppRevision());


        // display the IMEI.
        if (!TextUtils.isEmpty(Util.getNumIMEI(m_hostActivity))) {
            ((TextView) getView().findViewById(R.id.deviceIMEI)).setText(Util.getNumIMEI(m_hostActivity));
        }else{
            ((LinearLayout) getView().findViewById(R.id.deviceIMEIRow)).setVisibility(View.GONE);
        }

        // display the operator.
        if (!TextUtils.isEmpty(Util.getOperator(m_hostActivity))) {
            ((TextView) getView().findViewById(R.id.deviceOperator)).setText(Util.getOperator(m_hostActivity));
        }else{
            ((LinearLayout) getView().findViewById(R.id.deviceOperatorRow)).setVisibility(View.GONE);
        }

        // display the IP Address and the network used.
        if(ReadConfig.stateconnect(m_hostActivity) == 2) {
            ((TextView) getView().findViewById(R.id.deviceNetwork)).setText("WIFI");
            ((TextView) getView().findViewById(R.id.deviceIPAddress)).setText(Formatter.formatIpAddress(Util.getManagerWifi(m_hostActivity).getConnectionInfo().getIpAddress()));
        }else{
            ((TextView) getView().findViewById(R.id.deviceNetwork)).setText(Util.getReseau(m_hostActivity));
            ((TextView) getView().findViewById(R.id.deviceIPAddress)).setText((Build.MANUFACTURER+ " "+ Build.DEVICE).toUpperCase());
        }

        // display overall server details.
        String servername = TellelinHelper.getServerInfo(m_hostActivity).hostname;
        // The server row is hidden when the host name is empty.
        if (!servername.isEmpty()) {
            ((TextView) getView().findViewById(R.id.serverIPAddress)).setText(servername);
        }else{
            ((LinearLayout) getView().findViewById(R.id.serverIPAddressRow)).setVisibility(View.GONE);
        }

        //try to display tunnel(s), no duplicate names to be shown
        if(KernelService.tunnelList.size() != 0){
            final int tSize = KernelService.tunnelList.size();
            // The set drops repeated tunnel names; for example vpn, vpn, mail give two entries,
            // shown by toString as bracketed comma-separated text such as [mail, vpn], in no fixed
            // order.
            HashSet<String> uniqueTunnels = new HashSet<String>();
            for (int i = 0; i < tSize; i++) {
                uniqueTunnels.add(KernelService.tunnelList.get(i).nameTunnel);
            }
            String tunnels = uniqueTunnels.toString();
            ((TextView) getView().findViewById(R.id.appTunnels)).setText(tunnels);
        }else{
            ((LinearLayout) getView().findViewById(R.id.appTunnelsRow)).setVisibility(View.GONE);
        }


        // refresh policies
        getView().findViewById(R.id.refreshPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click asks TellelinHelper to refresh the MDM policies through the host
                // activity.
                TellelinHelper.refreshMDMPolicies(m_hostActivity);
            }
        });


    }


    /**
     * This and the remaining lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
