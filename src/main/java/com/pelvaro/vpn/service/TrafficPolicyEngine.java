/*
 * Runs each command through an ordered list of traffic policies: a DNS policy first, then a data
 * policy when an exclusion map is given, so the data policy's direct decision comes last. It
 * observes ConnectivityReceiver; update only raises reconnect, and the next classify call rebuilds
 * the DNS policy.
 */
package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TrafficPolicyEngine implements Observer {
	/**
	 * Volatile because update sets it while classify reads and clears it.
	 */
	volatile boolean reconnect = false;
	ConnectivityReceiver connReceiver = ConnectivityReceiver.getInstance();
	private final List<TrafficPolicy> trafficPolicies = new ArrayList<TrafficPolicy>();

	private final boolean truncateFixFlag;
	private List<String> mSuffixList;
	private int mSplitDns;
	private DnsTrafficPolicy dnsPolicy;

	public TrafficPolicyEngine(ConnectionParameters params,
			boolean truncateFlag, List<String> mList, int flags,
			HashMap<String, Integer> excludehash) {
		truncateFixFlag = truncateFlag;
		mSuffixList = mList;
		mSplitDns = flags;

		dnsPolicy = new DnsTrafficPolicy(truncateFixFlag, mSuffixList, mSplitDns);
		trafficPolicies.add(dnsPolicy);
		
		if(excludehash != null)
		{
			trafficPolicies.add(new DataTrafficPolicy(excludehash));
		} 
		registerForReconnect();
	}

	public void classify(Command command) {
		if (reconnect) {
			// Rebuilt with the same arguments, and the static DNSTransactionIDMap is kept. The new
			// policy goes back to the front, so it still runs before DataTrafficPolicy.
			trafficPolicies.remove(dnsPolicy);
			dnsPolicy = new DnsTrafficPolicy(truncateFixFlag, mSuffixList,
					mSplitDns);
			trafficPolicies.add(0, dnsPolicy);
			reconnect =false;
		}
		// Every policy sees every command, and a later policy may overwrite the tunnel mode an
		// earlier one set.
		for (TrafficPolicy policy : trafficPolicies) {
			policy.classify(command);
		}
	}

	void registerForReconnect() {
		connReceiver.addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		reconnect = true;
	}

}
