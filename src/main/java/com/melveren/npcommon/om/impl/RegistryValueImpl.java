/*
 * Holds one registry value as reg-file style text in value, next to cached typed copies (int, byte
 * array, string, string array) picked by valueType. The typed setters write both the text and the
 * typed copy, while setValue writes only the text and marks it changed. Each typed getter first
 * checks valueType and then calls parseValue, which rebuilds the typed copy from the text only
 * while valueChanged is set. A default value is flagged by isDefault and reports the name "@",
 * which setValueName refuses.
 */
package com.melveren.npcommon.om.impl;

import com.melveren.npcommon.om.RegistryKey;
import com.melveren.npcommon.om.RegistryValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RegistryValueImpl implements RegistryValue, Cloneable {
	private static final long serialVersionUID = 6026179118449398670L;

	private int id;

	// 0 = REG_DWORD, 1 = REG_SZ, 2 = REG_EXPAND_SZ, 3 = REG_BINARY, 4 = REG_MULTI_SZ
	private int valueType;

	private String valueName;
	
	private String value;
	
	private RegistryKey parent;
	
	private int action;
	
	/**
	 * Set by the constructor and by setValue; while true, the next typed getter reparses value.
	 * The typed setters leave it as it is.
	 */
	private boolean valueChanged;
	private int dwordValue;
	private byte[] binaryValue;
	private String szValue;
	private String multiSzValue[];
	
	// the default value is: @
	private boolean isDefault;

	public RegistryValueImpl() {
		this.valueType = -1;
		this.valueChanged = true;
		this.isDefault = false;
	}

	public RegistryValueImpl(String valueName) {
		this();
		this.setValueName(valueName);
	}
	
	public RegistryValueImpl(String valueName, RegistryKey parent) {
		this();
		this.setValueName(valueName);
		this.parent = parent;
	}
	
	public int getId() {
		return this.id;
	}

	public void setId(int registryValueId) {
		this.id = registryValueId;
	}

	public int getValueType() {
		return this.valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public String getValueName() {
		return (this.getIsDefault() ? "@" : this.valueName);
	}

	public void setValueName(String valueName) {
		// Only the exact string "@" is refused and null is allowed; setIsDefault(true) is the way
		// that name gets stored.
		if ((valueName != null) && valueName.equals("@"))
			throw new RuntimeException("Cannot use reserved name '@'");
		this.valueName = valueName;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
		this.valueChanged = true;
	}

	public int getAction() {
		return this.action;
	}
	
	public void setAction(int action) {
		// Only ACTION_CREATE_OR_UPDATE and ACTION_REMOVE are accepted, so the 0 from construction
		// can never be set back through here.
		if (action != ACTION_CREATE_OR_UPDATE && action != ACTION_REMOVE)
			throw new IllegalArgumentException("action=" + action);
		this.action = action;
	}
	
	public RegistryKey getParent() {
		return this.parent;
	}

	public void setParent(RegistryKey parent) {
		this.parent = parent;
	}

	public void setDWORD(int val) {
		// Integer.toHexString gives the unsigned form in one to eight lowercase digits, and the
		// substring pads it to eight: 255 gives "ff", length 2, so "dword:000000ff", while -1
		// gives "ffffffff" with no padding.
		String svalue = Integer.toHexString(val);
		int len = svalue.length();
		setValueType(REG_DWORD);
		this.dwordValue = val;
		this.value = "dword:" + "00000000".substring(len) + svalue;
	}
	
	public int getDWORD() {
		if (getValueType() != REG_DWORD)
			throw new IllegalStateException("not REG_DWORD");
		
		parseValue();
		
		return this.dwordValue;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits with commas between them, so {0x0a, 0xff}
	 * becomes "0a,ff" and an empty array adds nothing.
	 */
	static void AppendHexBinaryString(StringBuffer valBuf, byte[] binvalue) {
		int idx;
		for (idx = 0; idx < binvalue.length; ++ idx) {
			byte b = binvalue[idx];
			if (idx != 0)
				valBuf.append(',');
			// toHexString drops a leading zero, so a byte whose high nibble is zero gets one here;
			// the mask 0xff keeps a negative byte from sign-extending to eight digits.
			if ((b & 0xf0) == 0)
				valBuf.append('0');
			valBuf.append(Integer.toHexString(b & 0xff));
		}
	}
	
	public void setBinary(byte[] binvalue) {
		StringBuffer valBuf = new StringBuffer(binvalue.length * 3 + 20);
		valBuf.append("hex:");
		AppendHexBinaryString(valBuf, binvalue);
		this.value = valBuf.toString();
		setValueType(REG_BINARY);
		this.binaryValue = binvalue;
	}
	
	public byte[] getBinary() {
		if (getValueType() != REG_BINARY)
			throw new IllegalStateException("not REG_BINARY");
		
		parseValue();
		
		return this.binaryValue;
	}

	public void setSz(String sz) {
		// The string is wrapped in quotes as it is, and parseValue strips just the first and last
		// character, so inner quotes are not escaped in either direction.
		this.value = "\"" + sz + "\"";
		setValueType(REG_SZ);
		this.szValue = sz;
	}
	
	public String getSz() {
		if (getValueType() != REG_SZ)
			throw new IllegalStateException("not REG_SZ");
		
		parseValue();
		
		return this.szValue;
	}
	
	public void setMultiSz(String[] multiSz) {
		// Builds the REG_MULTI_SZ bytes: each string in UTF-16LE followed by a two-byte zero code
		// unit, then one more zero unit that ends the list. For {"A"} that gives
		// 41,00,00,00,00,00, and an empty array gives 00,00.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(32 * multiSz.length);
		int i;
		try {
			for (i = 0; i < multiSz.length; ++ i) {
				baos.write(multiSz[i].getBytes("utf-16le"));
				baos.write(0);
				baos.write(0);
			}
			baos.write(0);
			baos.write(0);
			byte[] binvalue = baos.toByteArray();
			StringBuffer valBuf = new StringBuffer(binvalue.length * 3 + 20);
			valBuf.append("hex(7):");
			AppendHexBinaryString(valBuf, binvalue);
			this.multiSzValue = multiSz;
			setValueType(REG_MULTI_SZ);
			this.value = valBuf.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String[] getMultiSz() {
		if (getValueType() != REG_MULTI_SZ)
			throw new IllegalStateException("not REG_MULTI_SZ");
		
		parseValue();
		
		return this.multiSzValue;
	}
	
	public void setExpandSz(String sz) {
		this.value = "\"" + sz + "\"";
		setValueType(REG_EXPAND_SZ);
		this.szValue = sz;
	}
	
	public String getExpandSz() {
		if (getValueType() != REG_EXPAND_SZ)
			throw new IllegalStateException("not REG_EXPAND_SZ");
		
		parseValue();
		
		return this.szValue;
	}
	
	public boolean getIsDefault() {
		return this.isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
		if (isDefault)
			this.valueName = "@";
	}
	
	public Object getTypedValue() {
		Object o;
		switch (getValueType()) {
		case REG_DWORD:
			o = getDWORD();
			break;
		case REG_SZ:
			o = getSz();
			break;
		case REG_EXPAND_SZ:
			o = getExpandSz();
			break;
		case REG_BINARY:
			o = getBinary();
			break;
		case REG_MULTI_SZ:
			o = getMultiSz();
			break;
		default:
			o = null;
		}
		return o;
	}
	
	private void parseValue() {
		if (this.valueChanged) {
			switch (getValueType()) {
			case REG_DWORD:
				// A missing or unprefixed text leaves dwordValue as it was, and the flag is still
				// cleared below. Parsing as a long and then casting lets "ffffffff" (4294967295)
				// come back as -1.
				if ((this.value != null) && this.value.startsWith("dword:")) {
					this.dwordValue = (int)Long.parseLong(this.value.substring(6), 16);
				}
				break;
			case REG_SZ:
			case REG_EXPAND_SZ:
				if ((this.value == null) || (this.value.length() < 2))
					throw new RuntimeException("Invalid sz value");
				this.szValue = this.value.substring(1, this.value.length() - 1);
				break;
			case REG_BINARY:
				if ((this.value == null) || !this.value.startsWith("hex:"))
					throw new RuntimeException("Invalid binary value");
				// A bare "hex:" means zero bytes; otherwise each comma-separated token is parsed
				// and masked, so "hex:0a,ff" gives {10, -1}.
				String hexbytes[] = (this.value.length() == 4) ? new String[0] : this.value.substring(4).split(",");
				byte bs[] = new byte[hexbytes.length];
				for (int i = 0; i < hexbytes.length; ++ i) {
					int ib = Integer.parseInt(hexbytes[i], 16);
					bs[i] = (byte)(ib & 255);
				}
				this.binaryValue = bs;
				break;
			case REG_MULTI_SZ:
				if ((this.value == null) || !this.value.startsWith("hex(7):"))
					throw new RuntimeException("Invalid multiSZ value");
				List<String> v = new ArrayList<String>();
				hexbytes = this.value.substring(7).split(",");
				bs = new byte[hexbytes.length];
				int i, k;
				// k counts the bytes of the current string in bs, starting again at index 0 for
				// each string. A zero pair at an odd k is an aligned null code unit: at k 1 on the
				// last token it ends the list, and anywhere else it adds bs[0..k-1) as a string,
				// which is empty when k is 1. With 41,00,00,00,00,00, "A" is added at the fourth
				// token and the last two tokens end the list.
				for (i = 0, k = 0; i < hexbytes.length; ++ i) {
					int ib = Integer.parseInt(hexbytes[i], 16);
					bs[k] = (byte)(ib & 255);
					if (((k & 1) == 1) && (bs[k] == 0) && (bs[k - 1] == 0)) {
						// A zero code unit as the very last two bytes, with nothing pending, ends the list.
						if ((k == 1) && (i == hexbytes.length - 1)) {
							k = 0;
							break; // normal termination
						}
						try {
							v.add(new String(bs, 0, k - 1, "utf-16le"));
						} catch (UnsupportedEncodingException uee) {
							throw new RuntimeException(uee);
						}
						k = 0;
					} else {
						++ k;
					}
				}
				// An empty list (just 00,00) leaves multiSzValue null rather than an empty array,
				// and trailing bytes without a zero unit after them (k not 0) are rejected.
				this.multiSzValue = null;
				if (k == 0) {
					if (v.size() != 0) {
						this.multiSzValue = new String[v.size()];
						i = 0;
						for (String s: v)
							this.multiSzValue[i++] = s;
					}
				} else {
					throw new RuntimeException("Invalid multiSZ value");
				}
				break;
			default:
				throw new RuntimeException("Invalid value type");
			}
			// Reached only after a successful parse, so text that fails to parse keeps the flag
			// set and fails again on the next call.
			this.valueChanged = false;
		}
	}

	public String toString() {
		StringBuilder strBuff = new StringBuilder(256);
		strBuff.append("{id:\"").append(id).append("\", ");
		strBuff.append("valueName:\"").append(valueName).append("\", ");
		strBuff.append("valueType:\"").append(valueType).append("\", ");
		strBuff.append("value:\"").append(value);
		if (parent != null)
		{
			strBuff.append("\", ").append("registryKeyName:\"");
			strBuff.append(parent.getName());
		}
		strBuff.append("\"}");
		return strBuff.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares parent and the cached arrays
		// with this object.
		return super.clone();
	}
}
