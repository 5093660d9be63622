/*
 * Pairs one service's store record with its parsed metadata and a service type. Of the shown code,
 * only AccountRecord builds these, always with type Store.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;

public class ServiceInfo 
{
	public enum ServiceType
	{
		Store,
		VPN,
		MerchandisingServer
	}
	public ServiceType serviceType;
	public StoreInfo serviceRecord;
	public ServiceMetadata metadata;
	public ServiceInfo(ServiceType argServiceType, StoreInfo argServiceRecord, ServiceMetadata argMetadata)
	{
		serviceType = argServiceType;
		serviceRecord = argServiceRecord;
		metadata = argMetadata;
	}
}
