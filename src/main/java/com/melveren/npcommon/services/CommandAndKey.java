/*
 * Pairs a command code with a key path and a registry value to form one entry of a registry
 * command list. The command codes and the type codes 0 to 4 are plain int constants. toString
 * turns each command into a one-line description, which ConfigCommandHandler.dump uses.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.om.RegistryValue;
import com.melveren.npcommon.om.impl.RegistryValueImpl;

public class CommandAndKey {
	public static final int SET_ROOT_KEY = 0;
	public static final int DELETE_KEY = 1;
	public static final int DELETE_VALUE = 2;
	public static final int ADD_KEY = 3;
	public static final int ADD_VALUE = 4;
	public static final int GET_TREE = 5;
	public static final int CONFIGURATION_ACCEPTED = 6;
	public static final int CONFIGURATION_REJECTED = 7;
	
	public static final int UNINSTALL = 8;

	/**
	 * These match the valueType numbering noted in RegistryValueImpl, and the encoder and decoder
	 * compare against them.
	 */
	public static final int REG_DWORD = 0;
	public static final int REG_SZ = 1;
	public static final int REG_EXPAND_SZ = 2;
	public static final int REG_BINARY = 3;
	public static final int REG_MULTI_SZ = 4;
	
	public static final int intNull = -1;
	
	private String key;
	/**
	 * Fixed at construction; the key and the value can be replaced later.
	 */
	private final int commandCode;
	private RegistryValue keyVal;

	public CommandAndKey(int commandCode){
		this(commandCode, null, new RegistryValueImpl());
	}
	
	public CommandAndKey(int commandCode, String key){
		this(commandCode, key, new RegistryValueImpl());
	    this.key = key;
	}
	
	/**
	 * Every constructor ends here, and a null value is replaced by an empty RegistryValueImpl, so
	 * keyVal is non-null unless setKeyVal later sets null.
	 */
	public CommandAndKey(int commandCode, String key, RegistryValue value){
		this.commandCode = commandCode;
		this.key = key;
		this.keyVal = value == null ? new RegistryValueImpl() : value;
	}
	
	public int getCommandCode(){
		return this.commandCode;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public RegistryValue getKeyVal() {
		return keyVal;
	}

	public void setKeyVal(RegistryValue keyVal) {
		this.keyVal = keyVal;
	}

	@Override
	public String toString() {
		String s;
		switch (this.commandCode) {
		case SET_ROOT_KEY:
			s = "Set root " + this.getKey();
			break;
		case DELETE_KEY:
			s = "Delete Key " + this.getKey();
			break;
		case DELETE_VALUE:
			// Covers a null set through setKeyVal.
			if (this.keyVal == null)
				s = "Delete Value (undefined)";
			else
				s = "Delete Value '" + this.keyVal.getValueName() + "' for " + this.getKey();
			break;
		case ADD_KEY:
			s = "Add Key " + this.getKey();
			break;
		case ADD_VALUE:
			if (this.keyVal == null)
				s = "Add Value (undefined)";
			else
				s = "Add Value '" + this.keyVal.getValueName() + "'='" + this.keyVal.getValue() + "' for " + this.getKey();
			break;
		case GET_TREE:
			s = "Get tree " + this.getKey();
			break;
		case CONFIGURATION_ACCEPTED:
			s = "Config accepted";
			break;
		case CONFIGURATION_REJECTED:
			s = "Config rejected";
			break;
		case UNINSTALL:
			s = "Uninstall EveryWAN";
			break;
		// Codes outside 0 to 8 fall here; no space separates the text from the number.
		default:
			s = "Unexpected command code" + this.commandCode;
		}
		return s;
	}

}
