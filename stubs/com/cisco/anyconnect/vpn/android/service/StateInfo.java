package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.VPNState;

/** Stand-in for the VPN app's state with its text, sent in its broadcasts and to its listeners. */
public class StateInfo implements Parcelable {
	public final VPNState state;
	public final String text;

	public StateInfo(VPNState state, String text) {
		this.state = state;
		this.text = text;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(state.name());
		dest.writeString(text);
	}

	public static final Parcelable.Creator<StateInfo> CREATOR = new Parcelable.Creator<StateInfo>() {
		public StateInfo createFromParcel(Parcel in) {
			return new StateInfo(VPNState.valueOf(in.readString()), in.readString());
		}

		public StateInfo[] newArray(int size) {
			return new StateInfo[size];
		}
	};
}
