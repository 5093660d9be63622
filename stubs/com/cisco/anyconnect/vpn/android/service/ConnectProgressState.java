package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the VPN app's connect progress, sent in its broadcasts. */
public enum ConnectProgressState implements Parcelable {
	NoAction, Initializing, Connecting, Disconnecting;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Parcelable.Creator<ConnectProgressState> CREATOR = new Parcelable.Creator<ConnectProgressState>() {
		public ConnectProgressState createFromParcel(Parcel in) {
			return valueOf(in.readString());
		}

		public ConnectProgressState[] newArray(int size) {
			return new ConnectProgressState[size];
		}
	};
}
