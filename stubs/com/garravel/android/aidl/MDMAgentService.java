// Stand-in for the mail app's agent service, the other side of the IMDMAgentService contract (the
// mail app itself can't be had): keeps every registration and command it is sent, keeps the account
// of the last "configure" command, and answers a "getpolicies" command with that account.
package com.garravel.android.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MDMAgentService extends Service {
	public static final List<RegisterRequest> registrations = new ArrayList<RegisterRequest>();
	public static final List<String> commands = new ArrayList<String>();
	private String account = " userid='' email='' domain='' server=''";

	private final IMDMAgentService.Stub binder = new IMDMAgentService.Stub() {
		public synchronized ServiceResponse doRegister(RegisterRequest request) {
			registrations.add(request);
			return new ServiceResponse(0, "Registered " + request.clientName);
		}

		public synchronized ServiceResponse doCommand(String commandXML) {
			commands.add(commandXML);
			if (commandXML.contains("type='configure'")) {
				StringBuilder kept = new StringBuilder();
				for (String attribute : new String[] { "userid", "email", "domain", "server" }) {
					Matcher m = Pattern.compile(" " + attribute + "='([^']*)'").matcher(commandXML);
					kept.append(' ').append(attribute).append("='").append(m.find() ? m.group(1) : "").append('\'');
				}
				account = kept.toString();
			} else if (commandXML.contains("type='getpolicies'")) {
				return new ServiceResponse(0, "<?xml version='1.0' encoding='utf-8'?><GetPolicies><Configuration" + account
						+ "/></GetPolicies>");
			}
			return new ServiceResponse(0, "OK");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
