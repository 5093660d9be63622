/*
 * Holds a validation outcome and which server passed, and carries both through Android parcels as
 * enum ordinals. A new instance means failure with neither server validated until the task
 * overwrites the fields.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceRecordValidationResult implements Parcelable {
	
	public enum ValidationResult {
		ValidationSucceeded,
		ValidationFailedUntrustedCert,
		ValidationFailedNotHttps,
		ValidationFailedIoException,
		ValidationFailedOther,
		ValidationFailedNoDiscoveryDocument		// Validation fails if discovery doc cannot be retrieved
	}
	
	public enum ValidatedServer {
		ValidatedDefaultGateway,
		ValidatedStore,
		ValidatedNeither
	}
	
	public ValidationResult validationResult = ValidationResult.ValidationFailedOther;
	public ValidatedServer validatedServer = ValidatedServer.ValidatedNeither;

	public ServiceRecordValidationResult() {
		
	}
	
	/**
	 * Reads validatedServer before validationResult, the order writeToParcel writes them. Swapping
	 * either side, or reordering enum constants between writer and reader, decodes the ints to
	 * wrong values. An out-of-range int throws ArrayIndexOutOfBoundsException.
	 */
	private ServiceRecordValidationResult(Parcel in) {
		
		validatedServer = ValidatedServer.values()[in.readInt()];
		validationResult = ValidationResult.values()[in.readInt()];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(validatedServer.ordinal());
		dest.writeInt(validationResult.ordinal());
	}
	
	public static final Parcelable.Creator<ServiceRecordValidationResult> CREATOR
			= new Parcelable.Creator<ServiceRecordValidationResult>() {
		public ServiceRecordValidationResult createFromParcel(Parcel in) {
			return new ServiceRecordValidationResult(in);
		}

		public ServiceRecordValidationResult[] newArray(int size) {
			return new ServiceRecordValidationResult[size];
		}
	};
}
