package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for communication with inventory service. It works with sub-command detection as the service is composed of 
 * several sub-command, due to the inventory search particularities
 * 
 * Note: The hashAlgo and size fields are not optimal as it makes no difference between the HASH_ALGO_NONE value and the case 
 * where it isn't set in the message.  
 */
public class InventoryServiceHandler extends ServiceDataHandler {
	// Known sub commands
	public static final int CMD_ID = 0;
	public static final int CMD_DEVINFO = 1;
	public static final int CMD_APPS = 2;
	public static final int CMD_FILES = 3;
	public static final int CMD_REG = 4;
	public static final int CMD_APPS_ADV = 5;
	public static final int CMD_APPS_ADV2 = 6;
	public static final int CMD_CERTIFICATES = 7;
	public static final int CMD_APPS_NEW = 8;
	public static final int CMD_APPS_NEW2 = 9;
	public static final int MAX_CMD_CODE = 9;

	// HASH Algorithm values
	public static final int HASH_ALGO_NONE = 0;
	public static final int HASH_ALGO_CRC32 = 1;
	public static final int HASH_ALGO_MD5 = 2;
	public static final int HASH_ALGO_SHA1 = 3;

	// Entries type
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIR = 1;

	// Registry key type
	public static final int TYPE_VALUE = 0;
	public static final int TYPE_KEY = 1;

	// Special AppName/AppDir sets
	public static final int APPS_NAME = 0;
	public static final int APPS_FILE = 1;
	public static final int APPS_EMPTY = 255;

	// Certificate type
	public static final int CERT_TYPE_CA = 0;
	public static final int CERT_TYPE_CLIENTCERT = 1;
	public static final int CERT_TYPE_WIFI = 2;
	public static final int CERT_TYPE_TDEMAIL = 3;
	public static final int CERT_TYPE_SAMVPN = 4;
	public static final int CERT_TYPE_SAMEMAIL = 5;
	public static final int CERT_TYPE_ANYCONNECT_VPN = 6;
	public static final int CERT_TYPE_SAMEVPN = 7;
	public static final int CERT_TYPE_AMAZONVPN = 8;

	/** The command code for this unique service request */
	private int commandCode;
	/** The hashAlgo to get hash of file, allowed values are defined in constants (HASH_ALGO_xxx) */
	private int hashAlgo;
	/** A path */
	private String path;
	/** An inventory id */
	private long id;
	/** This field could get several flags such as the hasId during client request or the file/dir bit */
	private int flags;
	/**
	 * fromByteArray appends decoded entries here and never clears them. Decoding twice into one
	 * handler keeps both messages' entries. setCmdList replaces the list object itself.
	 */
	private List<InventoryCommand> cmdList = new ArrayList<>();

	public InventoryServiceHandler() {
		super(ServicesEnumeration.INVENTORY);
	}

	/**
	 * Constructor for server side need the cmd to be passed
	 *
	 * @param cmd
	 */
	public InventoryServiceHandler(InventoryCommand cmd) {
		// this() binds the handler to the INVENTORY service before the command's fields are
		// copied.
		this();
		this.commandCode = cmd.getCommandCode();
		path = cmd.getPath();
		id = cmd.getId();
		flags = cmd.getFlags();
		hashAlgo = cmd.getHashAlgo();
		this.serviceResponseCallback = cmd.getCallback();
	}

	/**
	 * Set the list of command part of the inventory request
	 *
	 * @param cmdList
	 */
	public void setCmdList(List<InventoryCommand> cmdList) {
		this.cmdList = cmdList;
	}

	/**
	 * Return the list of command
	 *
	 * @return
	 */
	public List<InventoryCommand> getCmdList() {
		return cmdList;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Tells whether the empty-answer bit (0x80) is set in the flags
	 *
	 * @return
	 */
	public boolean isEmptyAnswer() {
		// Only the two app-list commands carry the 0x80 empty-answer bit. For any other code the
		// call throws IllegalStateException.
		if ((commandCode == CMD_APPS_NEW) || (commandCode == CMD_APPS_NEW2)) {
			return (flags & 0x80) != 0;
		}
		else {
			throw new IllegalStateException(
					"This method can be called only for CMD_APPS_NEW inventory command");
		}
	}

	@Override
	public byte[] toByteArray() throws NPException {
		// The code goes out as one byte, and the reader rejects anything above MAX_CMD_CODE, so it
		// is checked before anything is written.
		if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
			throw new NPException("Command code (" + commandCode + ") is incorrect");
		}
		boolean firstDevInfo;
		// 12 is only the starting capacity; the stream grows as entries are added.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
		// Every message starts with the command code. With several entries, the code byte is
		// repeated before each later one, which is how fromByteArray finds where the next entry
		// starts.
		baos.write((byte) commandCode);
		switch (commandCode) {
			case CMD_ID:
				// Build response
				Serializer.writeUInt4(baos, id);
				break;

			case CMD_DEVINFO:
				// Build request
				if (isClient) {
					// Entries with a null value are skipped, so the separator cannot follow the
					// list index. The flag reuses the leading code byte for the first entry
					// actually written. If every value is null, the output is the code byte alone.
					firstDevInfo = true;
					for (InventoryCommand ic : cmdList) {
						if (ic.getDevInfoValue() != null) {
							if (firstDevInfo) {
								firstDevInfo = false;
							}
							else {
								baos.write((byte) commandCode);
							}
							baos.write((byte) ic.getDevInfoIndex());
							Serializer.writeString(baos, ic.getDevInfoValue());
						}
					}
				}
				// Build response
				else {
					// No response here -> Client sends data
				}
				break;

			case CMD_APPS:
				// Build request
				if (isClient) {
					InventoryCommand tmpCmd;
					for (int i = 0; i < cmdList.size(); i++) {
						tmpCmd = cmdList.get(i);
						// Write only common fields
						if (tmpCmd.getDepth() == 0) {
							baos.write((byte) tmpCmd.getDepth());
							Serializer.writeString(baos, tmpCmd.getAppName());
							Serializer.writeString(baos, tmpCmd.getDir());
						}

						if (i != cmdList.size() - 1) {
							baos.write((byte) commandCode);
						}
					}
				}
				// Build response
				else {
					// ~ Write hash algo and nothing else. App information will
					// be
					// sent one after other in a different message with privates
					// subcommands
					baos.write((byte) hashAlgo);
				}
				break;

			case CMD_FILES:
				// Only for request
				baos.write((byte) flags);
				baos.write((byte) hashAlgo);
				Serializer.writeString(baos, path);
				break;

			case CMD_REG:
				// Only for request
				baos.write((byte) flags);
				Serializer.writeString(baos, path);
				break;

			case CMD_APPS_ADV:
			case CMD_APPS_ADV2:
				// Build request
				if (isClient) {
					InventoryCommand tmpCmd;
					for (int i = 0; i < cmdList.size(); i++) {
						tmpCmd = cmdList.get(i);
						// Write only common fields
						if (tmpCmd.getDepth() == 0) {
							baos.write((byte) tmpCmd.getDepth());
							Serializer.writeString(baos, tmpCmd.getAppName());
							Serializer.writeString(baos, tmpCmd.getDir());
							Serializer.writeUInt4(baos, tmpCmd.getTimeStamp());
							if (commandCode == InventoryServiceHandler.CMD_APPS_ADV2) {
								Serializer.writeString(baos, tmpCmd.getPackageName());
								Serializer.writeUInt4(baos, tmpCmd.getNumVersion());
							}
						}
						// Write file information
						if (tmpCmd.getDepth() == 1) {
							baos.write((byte) tmpCmd.getDepth());
							Serializer.writeString(baos, tmpCmd.getPath());
							Serializer.writeUInt4(baos, tmpCmd.getTimeStamp());
							Serializer.writeUInt4(baos, tmpCmd.getSize());
							Serializer.writeString(baos, tmpCmd.getCompanyName());
							Serializer.writeString(baos, tmpCmd.getFileVersion());
							Serializer.writeString(baos, tmpCmd.getProductVersion());
							baos.write((byte) tmpCmd.getHashAlgo());
							// Hash is not sent: empty hash
							Serializer.writeUInt2(baos, 0);
							byte[] hash = {};
							baos.write(hash, 0, 0);
						}
						if (i != cmdList.size() - 1) {
							baos.write((byte) commandCode);
						}
					}
				}
				// Build response
				else {
					// ~ Write hash algo and nothing else. App information will
					// be
					// sent one after other in a different message with privates
					// subcommands
					baos.write((byte) hashAlgo);
				}
				break;

			case CMD_CERTIFICATES:
				// Build request
				if (isClient) {
					// An empty list is sent as the single depth byte 0xFF. On the server side,
					// fromByteArray reads certificate fields only for depth 0.
					if (cmdList.isEmpty()) {
						baos.write(0xFF);
					}
					else {
						InventoryCommand tmpCmd;
						int cmdListSize = cmdList.size();
						for (int i = 0; i < cmdListSize; i++) {
							tmpCmd = cmdList.get(i);
							baos.write((byte) (tmpCmd.getDepth()));
							baos.write((byte) (tmpCmd.getCertType()));
							Serializer.writeString(baos, tmpCmd.getCertId());
							Serializer.writeBytes(baos, tmpCmd.getCertFingerprint());
							if (i != cmdListSize - 1) {
								baos.write((byte) commandCode);
							}
						}
					}
				}
				// Build response
				else {
					// ~ Send data from answer to application
				}
				break;

			case CMD_APPS_NEW:
				// Build request
				if (isClient) {
					// An empty list is sent as a flags byte with only the empty-answer bit 0x80
					// set. The reader then reads nothing more for that entry.
					if (cmdList.isEmpty()) {
						baos.write(0x80);
					}
					else {
						InventoryCommand tmpCmd;
						for (int i = 0; i < cmdList.size(); i++) {
							tmpCmd = cmdList.get(i);
							baos.write((byte) tmpCmd.getFlags());
							Serializer.writeString(baos, tmpCmd.getAppName());
							Serializer.writeString(baos, tmpCmd.getPackageName());
							Serializer.writeUInt4(baos, tmpCmd.getNumVersion());
							Serializer.writeString(baos, tmpCmd.getCompanyName());
							Serializer.writeString(baos, tmpCmd.getProductVersion());
							Serializer.writeUInt4(baos, tmpCmd.getTimeStamp());
							Serializer.writeUInt4(baos, tmpCmd.getSize());
							if (i != cmdList.size() - 1) {
								baos.write((byte) commandCode);
							}
						}
					}
				}
				// Build response
				else {
					// The response carries only the flags byte.
					baos.write((byte) flags);
				}
				break;

			case CMD_APPS_NEW2:
				// Build request
				if (isClient) {
					if (cmdList.isEmpty()) {
						baos.write(0x80);
					}
					else {
						InventoryCommand tmpCmd;
						for (int i = 0; i < cmdList.size(); i++) {
							tmpCmd = cmdList.get(i);
							// Same layout as CMD_APPS_NEW, except size is written with writeUInt8
							// and a package id string is appended.
							baos.write((byte) tmpCmd.getFlags());
							Serializer.writeString(baos, tmpCmd.getAppName());
							Serializer.writeString(baos, tmpCmd.getPackageName());
							Serializer.writeUInt4(baos, tmpCmd.getNumVersion());
							Serializer.writeString(baos, tmpCmd.getCompanyName());
							Serializer.writeString(baos, tmpCmd.getProductVersion());
							Serializer.writeUInt4(baos, tmpCmd.getTimeStamp());
							Serializer.writeUInt8(baos, tmpCmd.getSize());
							String packageId = tmpCmd.getPackageId();
							// A null id is sent as an empty string, so the field is always present
							// for the reader, which always reads it.
							if (packageId == null) {
								packageId = "";
							}
							Serializer.writeString(baos, packageId);
							if (i != cmdList.size() - 1) {
								baos.write((byte) commandCode);
							}
						}
					}
				}
				// Build response
				else {
					baos.write((byte) flags);
				}
				break;

			default:
				break;
		}
		return baos.toByteArray();
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException {
		try {
			// The size is found by serializing the whole message. A bad command code surfaces here
			// as InvalidPacketDataException.
			return toByteArray().length;
		}
		catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
	}

	@Override
	public void fromByteArray(Header h, byte[] rawData) throws NPException {
		int c;
		InventoryCommand cmd;
		int hashSize;
		ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		// Each pass decodes one entry that begins with its command code, until the data runs out.
		// commandCode, id, path and flags are overwritten per entry, so afterwards they hold the
		// last entry's values.
		while ((c = bais.read()) != -1) {
			commandCode = c;
			if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
				throw new NPException("Command code (" + commandCode + ") is incorrect");
			}
			cmd = new InventoryCommand(commandCode);
			switch (commandCode) {
				case CMD_ID:
					id = Serializer.readUInt4(bais);
					cmd.setId(id);
					break;

				case CMD_DEVINFO:
					// Only the server decodes device info. On the client an entry is still added
					// with nothing read.
					if (!isClient) {
						int fieldCode = bais.read();
						String fieldValue = Serializer.readString(bais);
						cmd.setDevInfo(fieldCode, fieldValue);
					}
					else {
						// No respond for this command as
						// the ACK is enough
					}
					break;

				case CMD_APPS: {
					if (isClient) {
						// The client only gets the hash algorithm byte back
						cmd.setHashAlgo(bais.read());
						break;
					}
					int depth = bais.read();
					cmd.setDepth(depth);
					if (depth == 0) {
						// Application found, need to set DIR and NAME
						String appName = Serializer.readString(bais);
						cmd.setAppName(appName);
						String appDir = Serializer.readString(bais);
						cmd.setDir(appDir);
					}
					else if (depth == 1) {
						path = Serializer.readString(bais);
						cmd.setPath(path);
						cmd.setHashAlgo(bais.read());
						// The hash has a two-byte length prefix, so at most 65535 bytes are
						// allocated whatever the data says.
						hashSize = Serializer.readUInt2(bais);
						byte[] hash = new byte[hashSize];
						bais.read(hash, 0, hashSize);
						cmd.setHash(hash);
					}
					else if (depth == 0xFF) {
						// No more app
						cmd.setAppName(null);
						cmd.setPath(null);
						cmd.setDir(null);
						cmd.setHashAlgo(HASH_ALGO_NONE);
						cmd.setHash(null);
					}
					break;
				}
				case CMD_APPS_ADV:
				case CMD_APPS_ADV2:
					if (isClient) {
						// The client only gets the hash algorithm byte back; it is read to consume
						// it and then dropped.
						@SuppressWarnings("unused")
						int hashAlgo = bais.read();
					}
					else {
						int depth = bais.read();
						cmd.setDepth(depth);
						if (depth == 0) {
							// Application found, need to set DIR and NAME
							String appName = Serializer.readString(bais);
							cmd.setAppName(appName);
							String appDir = Serializer.readString(bais);
							cmd.setDir(appDir);
							long t = Serializer.readUInt4(bais);
							cmd.setTimeStamp(t);
							if (commandCode == InventoryServiceHandler.CMD_APPS_ADV2) {
								String packageName = Serializer.readString(bais);
								cmd.setPackageName(packageName);
								long version = Serializer.readUInt4(bais);
								cmd.setNumVersion(version);
							}
						}
						else if (depth == 1) {
							path = Serializer.readString(bais);
							cmd.setPath(path);
							cmd.setTimeStamp(Serializer.readUInt4(bais));
							cmd.setSize(Serializer.readUInt4(bais));
							cmd.setCompanyName(Serializer.readString(bais));
							cmd.setFileVersion(Serializer.readString(bais));
							cmd.setProductVersion(Serializer.readString(bais));
							cmd.setHashAlgo(bais.read());
							hashSize = Serializer.readUInt2(bais);
							byte[] hash = new byte[hashSize];
							bais.read(hash, 0, hashSize);
							cmd.setHash(hash);
						}
						else if (depth == 0xFF) {
							// No more app
							cmd.setAppName(null);
							cmd.setPath(null);
							cmd.setDir(null);
							cmd.setHashAlgo(HASH_ALGO_NONE);
							cmd.setHash(null);
						}
					}
					break;

				case CMD_FILES:
					cmd.setDepth(bais.read());
					cmd.setPath(Serializer.readString(bais));
					cmd.setTimeStamp(Serializer.readUInt4(bais));
					cmd.setType(bais.read());
					// Size and hash follow only for files; directory entries end after the type
					// byte.
					if (cmd.getType() == TYPE_FILE) {
						cmd.setSize(Serializer.readUInt4(bais));
						cmd.setHashAlgo(bais.read());
						hashSize = Serializer.readUInt2(bais);
						byte[] hash = new byte[hashSize];
						bais.read(hash, 0, hashSize);
						cmd.setHash(hash);
					}
					break;

				case CMD_REG:
					cmd.setDepth(bais.read());
					cmd.setType(bais.read());
					cmd.setRegName(Serializer.readString(bais));
					// Only values carry a value type and data; keys end after their name.
					if (cmd.getType() == TYPE_VALUE) {
						int valueType = bais.read();
						cmd.setRegValueType(valueType);
						switch (valueType) {
							case 0:
								// DWORD
								cmd.setRegDwordValue(Serializer.readUInt4(bais));
								break;
							case 1:
							case 2:
								// String
								String value = Serializer.readString(bais);
								cmd.setRegStringValues(new String[] { value });
								break;
							case 3:
							case 9:
								// Binary
								long binLength = Serializer.readUInt4(bais);
								// The four-byte length can reach 4294967295, beyond int range.
								// Checking it against the bytes left before the cast bounds the
								// allocation: a length of 10 with 6 bytes left is rejected.
								if (binLength < 0 || binLength > bais.available()) {
									throw new NPException("Binary value size (" + binLength + ") exceeds message length");
								}
								int binSize = (int) binLength;
								byte[] binValue = new byte[binSize];
								bais.read(binValue, 0, binSize);
								cmd.setRegBinaryValue(binValue);
								break;
							case 4:
								// Multi strings
								int stringNb = Serializer.readUInt2(bais);
								String[] stringValues = new String[stringNb];
								for (int i = 0; i < stringNb; i++)
									stringValues[i] = Serializer.readString(bais);

								cmd.setRegStringValues(stringValues);
								break;
							// For an unknown value type nothing more is read, so the next byte is
							// taken as the next entry's command code.
							default:
								// Unknown
								break;
						}
					}
					break;

				case CMD_CERTIFICATES:
					if (!isClient) {
						cmd.setDepth(bais.read());
						if (cmd.getDepth() == 0) {
							cmd.setCertType(bais.read());
							cmd.setCertId(Serializer.readString(bais));
							// The fingerprint is always read as exactly 20 bytes.
							cmd.setCertFingerprint(Serializer.readBytes(bais, 20));
						}
					}
					break;

				case CMD_APPS_NEW:
					flags = bais.read();
					cmd.setFlags(flags);
					if (!isClient) {
						// continue skips the add below, so an empty answer never reaches cmdList,
						// while the handler's flags still keep its value.
						if (cmd.isEmptyAnswer()) {
							continue;
						}
						else {
							cmd.setAppName(Serializer.readString(bais));
							cmd.setPackageName(Serializer.readString(bais));
							cmd.setNumVersion(Serializer.readUInt4(bais));
							cmd.setCompanyName(Serializer.readString(bais));
							cmd.setProductVersion(Serializer.readString(bais));
							cmd.setTimeStamp(Serializer.readUInt4(bais));
							cmd.setSize(Serializer.readUInt4(bais));
						}
					}
					else {
						// no respond for empty_app_list in Send command
					}
					break;

				case CMD_APPS_NEW2:
					flags = bais.read();
					cmd.setFlags(flags);
					if (!isClient) {
						if (cmd.isEmptyAnswer()) {
							continue;
						}
						else {
							cmd.setAppName(Serializer.readString(bais));
							cmd.setPackageName(Serializer.readString(bais));
							cmd.setNumVersion(Serializer.readUInt4(bais));
							cmd.setCompanyName(Serializer.readString(bais));
							cmd.setProductVersion(Serializer.readString(bais));
							cmd.setTimeStamp(Serializer.readUInt4(bais));
							// Size is read as eight bytes and a trailing package id follows,
							// matching toByteArray for CMD_APPS_NEW2.
							cmd.setSize(Serializer.readUInt8(bais));
							cmd.setPackageId(Serializer.readString(bais));
						}
					}
					else {
						// no respond for empty_app_list in Send command
					}
					break;

				default:
					break;
			}
			// Every decoded entry is appended except empty app-list answers, including entries
			// whose depth matched no branch.
			cmdList.add(cmd);
		}
	}
}
