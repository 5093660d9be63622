/*
 * Encodes a registry command list into bytes and decodes such bytes back into a new list. Each
 * entry starts with a one-byte command code. Most codes add the key as a Serializer string, value
 * commands add the value name, and ADD_VALUE adds a type byte plus a payload shaped by that type.
 * toByteArray walks the list through parseCommands, and fromByteArray reads entries until the
 * buffer is empty and then replaces registryCommand; the inherited isClient flag decides which
 * codes carry no key when decoding.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.om.RegistryValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class ConfigCommandHandler extends ServiceDataHandler {
	/**
	 * Starts as an empty list, so dump and toByteArray work before any decode.
	 */
	private RegistryCommand registryCommand;

	public ConfigCommandHandler() {
		super(ServicesEnumeration.REGISTRY);
		registryCommand = new RegistryCommand(new ArrayList<CommandAndKey>(0)); 
	}
	
	public ConfigCommandHandler(RegistryCommand cmd) {
		this();
		this.registryCommand = cmd;
		// this() first builds the empty command, which is then replaced by cmd, and cmd's callback
		// is copied into the inherited response callback field.
		this.serviceResponseCallback = cmd.getCallback();;
	}
	
	private void keyValueToByteArray(ByteArrayOutputStream _baos, 
			int _cmdCode, 
			String _keyName, 
			String _valueName, 
			int _type,		
			String _value) throws NPException {
		// Writes the low eight bits of the code, then the key and the value name, each only when
		// non-null.
		_baos.write((byte) _cmdCode);			
	    if (_keyName != null) 
			Serializer.writeString(_baos, _keyName);
		
		if (_valueName != null)
			Serializer.writeString(_baos, _valueName);
		
		if (_type >= 0) {
			_baos.write((byte)_type);
			if (_type == CommandAndKey.REG_EXPAND_SZ || _type == CommandAndKey.REG_SZ ) {
				Serializer.writeString(_baos, _value);
			} else if (_type == CommandAndKey.REG_DWORD) {
				try {
					long _v = Integer.parseInt(_value);
					Serializer.writeUInt4(_baos, _v);
				} catch (Exception e) {
					throw new NPException("the format of value is not REG_DWORD");					
				}	
			} else if (_type == CommandAndKey.REG_BINARY) {
				byte[] b = _value.getBytes();
				int size = b.length;
				Serializer.writeUInt4(_baos, size);
				_baos.write(b, 0, size);
			} else if (_type == CommandAndKey.REG_MULTI_SZ){
				byte[] b = _value.getBytes();
				_baos.write(b, 0, b.length);
			} else {
				throw new NPException("the type of value is incorrect");
			}
		}
	}
	
	private void keyValueToByteArrayEx(ByteArrayOutputStream _baos, 
			int _cmdCode, 
			CommandAndKey cmd) throws NPException {
		_baos.write((byte) _cmdCode);			
		String _keyName = cmd.getKey();
	    if (_keyName != null) 
			Serializer.writeString(_baos, _keyName);
		
	    RegistryValue regval = cmd.getKeyVal();
		// getValueName gives "@" for a default value, and fromByteArray maps "@" back through
		// setIsDefault.
		if (regval.getValueName() != null)
			Serializer.writeString(_baos, regval.getValueName());
		
		// Each typed getter reparses the value text if it changed, so malformed text surfaces here
		// as a RuntimeException rather than an NPException.
		int _type = regval.getValueType();
		if (_type >= 0) {
			_baos.write((byte)regval.getValueType());
			if (_type == CommandAndKey.REG_SZ ) {
				String _value = regval.getSz();
				Serializer.writeString(_baos, _value);
			} else if (_type == CommandAndKey.REG_EXPAND_SZ ) {
				String _value = regval.getExpandSz();
				Serializer.writeString(_baos, _value);
			} else if (_type == CommandAndKey.REG_DWORD) {
				long _v = regval.getDWORD();
				Serializer.writeUInt4(_baos, _v);
			} else if (_type == CommandAndKey.REG_BINARY) {
				// Written as a four-byte length followed by the raw bytes; readBinarySize checks
				// that length when decoding.
				byte[] b = regval.getBinary();
				int size = b.length;
				Serializer.writeUInt4(_baos, size);
				_baos.write(b, 0, size);
			} else if (_type == CommandAndKey.REG_MULTI_SZ){
				// Written as a two-byte count followed by each string, not in the hex(7) byte
				// form; the decoder rebuilds it with setMultiSz.
				String[] strs = regval.getMultiSz();
				Serializer.writeUInt2(_baos, strs.length);
				for (String str: strs) {
		            Serializer.writeString(_baos, str);
				}
			} else {
				throw new NPException("the type of value is incorrect");
			}
		}
	}
	
	private void parseCommands(ByteArrayOutputStream baos) throws NPException{
		for (CommandAndKey cmdKey : registryCommand.getCommandList()) {
			int _cmd = cmdKey.getCommandCode();
			// Accept and reject carry only the code byte. Delete-value adds the key and the value
			// name, add-value adds its full value through the Ex writer, and any other code,
			// UNINSTALL included, adds the key when it is set.
			if (_cmd == CommandAndKey.CONFIGURATION_ACCEPTED || _cmd == CommandAndKey.CONFIGURATION_REJECTED) {
				keyValueToByteArray(baos, _cmd, null, null, -1, null);
			} else if (_cmd == CommandAndKey.ADD_VALUE) {
				keyValueToByteArrayEx(baos, _cmd, cmdKey);
			} else if (_cmd == CommandAndKey.DELETE_VALUE) {
				keyValueToByteArray(baos, _cmd, cmdKey.getKey(), cmdKey.getKeyVal().getValueName(), -1, null);
			} else {
				keyValueToByteArray(baos, _cmd, cmdKey.getKey(), null, -1, null);
			}
		}
	}

	public void fromByteArray(Header h, byte[] rawData) throws NPException{
		ArrayList<CommandAndKey> cmdKeys = new ArrayList<CommandAndKey>();
		ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		while (bais.available() > 0) {
			int _cmd = bais.read();
			CommandAndKey cmdKey = new CommandAndKey(_cmd);
			// On the client side UNINSTALL carries no key, but the other branch reads a key for
			// it.
			if (this.isClient) {
				if (_cmd == CommandAndKey.CONFIGURATION_ACCEPTED || _cmd == CommandAndKey.CONFIGURATION_REJECTED
						|| _cmd == CommandAndKey.UNINSTALL) {
					// do nothing
				} else {
					String _key = Serializer.readString(bais);
			        cmdKey.setKey(_key);
			        if (_cmd == CommandAndKey.DELETE_VALUE || _cmd == CommandAndKey.ADD_VALUE){
			        	String _valueName = Serializer.readString(bais);
			        	// "@" is the default value's name, as keyValueToByteArrayEx sends it.
			        	if ("@".equals(_valueName))
			        		cmdKey.getKeyVal().setIsDefault(true);
			        	else
			        		cmdKey.getKeyVal().setValueName(_valueName);
			        	if (_cmd == CommandAndKey.ADD_VALUE) {
				    		// A read past the end returns -1, which matches no branch below and
				    		// ends in the NPException.
				    		int _type = bais.read();
				    		cmdKey.getKeyVal().setValueType(_type);
							if (_type == CommandAndKey.REG_DWORD) {
								long i = Serializer.readUInt4(bais);
								// The cast keeps the low 32 bits, so 4294967295 becomes -1 and
								// setDWORD stores "dword:ffffffff".
								cmdKey.getKeyVal().setDWORD((int)i);
							} else if (_type == CommandAndKey.REG_SZ) {
								String s = Serializer.readString(bais);
								cmdKey.getKeyVal().setSz(s);
							} else if (_type == CommandAndKey.REG_EXPAND_SZ) {
								String s = Serializer.readString(bais);
								cmdKey.getKeyVal().setExpandSz(s);
							} else if (_type == CommandAndKey.REG_BINARY) {
								int size = readBinarySize(bais);
								byte[] b = new byte[size];
								// The size was already checked against available(), so this read
								// fills b completely from the in-memory buffer.
								bais.read(b, 0, size);
								cmdKey.getKeyVal().setBinary(b);
							} else if (_type == CommandAndKey.REG_MULTI_SZ){
								int size = Serializer.readUInt2(bais);
								String[] strs = new String[size];
								for (int i = 0; i < size; ++ i) {
									strs[i] = Serializer.readString(bais);
								}
								cmdKey.getKeyVal().setMultiSz(strs);
							} else {
								throw new NPException("the type of value is incorrect");
							} 
						}
					}
			        
				}
			} else { // not sure whether to parse all the fields according to boolean isClient == false.
				// Here only accept and reject skip the key; the value decoding below repeats the
				// client branch step for step.
				if (_cmd == CommandAndKey.CONFIGURATION_ACCEPTED || _cmd == CommandAndKey.CONFIGURATION_REJECTED) {
					// do nothing
				} else {
					String _key = Serializer.readString(bais);
			        cmdKey.setKey(_key);
			        if (_cmd == CommandAndKey.DELETE_VALUE || _cmd == CommandAndKey.ADD_VALUE){
			        	String _valueName = Serializer.readString(bais);
			        	if ("@".equals(_valueName))
			        		cmdKey.getKeyVal().setIsDefault(true);
			        	else
			        		cmdKey.getKeyVal().setValueName(_valueName);
			        	if (_cmd == CommandAndKey.ADD_VALUE){
				    		int _type = bais.read();
				    		cmdKey.getKeyVal().setValueType(_type);	
				    		if (_type == CommandAndKey.REG_DWORD) {
								long i = Serializer.readUInt4(bais);
								cmdKey.getKeyVal().setDWORD((int)i);
							} else if (_type == CommandAndKey.REG_SZ) {
								String s = Serializer.readString(bais);
								cmdKey.getKeyVal().setSz(s);
							} else if (_type == CommandAndKey.REG_EXPAND_SZ) {
								String s = Serializer.readString(bais);
								cmdKey.getKeyVal().setExpandSz(s);
							} else if (_type == CommandAndKey.REG_BINARY) {
								int size = readBinarySize(bais);
								byte[] b = new byte[size];
								bais.read(b, 0, size);
								cmdKey.getKeyVal().setBinary(b);
							} else if (_type == CommandAndKey.REG_MULTI_SZ){
								int size = Serializer.readUInt2(bais);
								String[] strs = new String[size];
								for (int i = 0; i < size; ++ i) {
									strs[i] = Serializer.readString(bais);
								}
								cmdKey.getKeyVal().setMultiSz(strs);
							} else {
								throw new NPException("the type of value is incorrect");
							} 
			        	}
			        }
				}
			}
			cmdKeys.add(cmdKey);
		}
		
		// The decoded list replaces the old command as a whole; the callback copied in the
		// constructor is kept.
		this.registryCommand = new RegistryCommand(cmdKeys);
	}

	/**
	 * The length is compared with the bytes still unread before any array is allocated, so a
	 * declared size of 10 with 6 bytes left raises NPException instead of reading short.
	 */
	private static int readBinarySize(ByteArrayInputStream bais) throws NPException {
		long len = Serializer.readUInt4(bais);
		if (len < 0 || len > bais.available())
			throw new NPException("the size of value is incorrect");
		return (int)len;
	}

	public byte[] toByteArray() throws NPException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		parseCommands(baos);
		return baos.toByteArray();
	}

	public StringBuffer dump(StringBuffer sbuf) {
		super.dump(sbuf);
		Collection<CommandAndKey> cmdList = this.registryCommand.getCommandList();
		if (cmdList == null)
			sbuf.append("{}");
		else {
			sbuf.append("{");
			for (CommandAndKey cmdKey: cmdList)
				sbuf.append("cmd: ").append(cmdKey.toString()).append("; ");
			sbuf.append("}");
		}
		return sbuf;
	}

	public RegistryCommand getCommand() {
		return registryCommand;
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException {
		try {
			return this.toByteArray().length;
		} catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
	}
}
