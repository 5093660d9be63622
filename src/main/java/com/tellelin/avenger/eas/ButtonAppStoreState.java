/*
 * Bundles one store button with the package name, version, button state and store type it stands
 * for. The fields are mutable, have no checks and are read and written only through plain getters
 * and setters.
 */
package com.tellelin.avenger.eas;

import android.widget.Button;

public class ButtonAppStoreState {
	private Button buttonAppStoreState;
	private String version; 
	private String packageName; 
	private String stateButton;
	private String typeStore;
	/**
	 * Each argument goes through its setter rather than a direct field write, so any logic later
	 * added to a setter also runs at construction.
	 */
	public ButtonAppStoreState(Button buttonAppStoreState, String version, String packageName, String stateButton, String typeStore){
		this.setButtonAppStoreState(buttonAppStoreState);
		this.setPackageName(packageName);
		this.setVersion(version);
		this.setStateButton(stateButton);
		this.setTypeStore(typeStore);
	}
	public void setButtonAppStoreState(Button buttonAppStoreState) {
		this.buttonAppStoreState = buttonAppStoreState;
	}
	public Button getButtonAppStoreState() {
		return buttonAppStoreState;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getVersion() {
		return version;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setStateButton(String stateButton) {
		this.stateButton = stateButton;
	}
	public String getStateButton() {
		return stateButton;
	}
	public void setTypeStore(String typeStore) {
		this.typeStore = typeStore;
	}
	public String getTypeStore() {
		return typeStore;
	}	
}
