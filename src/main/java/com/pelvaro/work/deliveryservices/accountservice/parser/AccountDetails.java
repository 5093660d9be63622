package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.util.ArrayList;

public class AccountDetails {
	/**
	 * Updater type supported
	 * 
	 */
	public enum UpdaterType {

		/**
		 * The account doesn't have updater installed
		 */
		none,

		/**
		 * Account supports AppController's built-in updates
		 */
		citrix,
		
		/**
		 * Account support install only for AppController's built-in update
		 */
		citrixInstallonly,

		/**
		 * Account support Merchandising Server
		 */
		merchandisingServer
	}
	   
	public UpdaterType updaterType;
	
	public ArrayList<ServiceInfo> services;
	
	public ServiceMetadata metadata; 
	
	/**
	 * The services list is kept by reference, so later changes made through the caller's list show
	 * here too. No argument is checked for null.
	 */
	public AccountDetails(UpdaterType updaterType, ArrayList<ServiceInfo> services, ServiceMetadata metadata) {
		this.updaterType = updaterType;
		this.services = services;
		this.metadata = metadata;
	}

}
