/*
 * Holds one app's icon request: its id, package name, version, size, target ImageView and whether
 * an icon fetch is still pending. The fields are plain mutable values with getters and setters.
 */
package com.tellelin.avenger.eas;

import android.widget.ImageView;

public class ProviderImageApp {
	/**
	 * The zero initializers are always overwritten, because the only constructor assigns both id
	 * and size.
	 */
	private int id = 0;
	private int size = 0;
	private String packageName; 
	private String version; 
	/**
	 * The constructor does not set this, so it stays null until setImageView is called.
	 */
	private ImageView imageView;
	private boolean pendingAskIcone;
	public ProviderImageApp(int id, final String packageName, final String version, int size, boolean pendingAskIcone){
		this.id=id;
		this.packageName=packageName;
		this.version=version;
		this.size=size;
		this.pendingAskIcone=pendingAskIcone;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getVersion() {
		return version;
	}
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	public ImageView getImageView() {
		return imageView;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getSize() {
		return size;
	}
	public void setPendingAskIcone(boolean pendingAskIcone) {
		this.pendingAskIcone = pendingAskIcone;
	}
	public boolean isPendingAskIcone() {
		return pendingAskIcone;
	}
	
}
