/*
 * Serves remote file-system commands from a request/response transport: directory listing,
 * download, upload, delete, folder creation, rename, copy, size and metadata queries, and free
 * disk space. handle picks a method by the numeric cmd. Most handlers read their path arguments as
 * lines, normalise them with adjustPath, call startResponse and then write binary results.
 * Timestamps cross the wire as 100-nanosecond counts from 1601 and are converted to and from Java
 * milliseconds. Listing with transfer and download first pass through notify, which can ask or
 * warn the local user and remembers the last accepted user and directory in static fields that
 * every handler instance shares.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.os.StatFs;

import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.ReadConfig;
import com.tellelin.avenger.ewrs.ewlog;
import com.tellelin.avenger.ewrs.webserver.IRequest;
import com.tellelin.avenger.ewrs.webserver.IResponse;
import com.tellelin.avenger.ewrs.webserver.ITransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each instance serves one command; cmd, req, res, transport and context come from CommandHandler.
 */
public class FileHandler extends CommandHandler {
	
	/**
	 * A file data writen to stream. 
	 */
	public static class FileData {
		/**
		 * Bit flags OR-ed into attribute; the constructor here sets only HIDDEN, DIRECTORY and
		 * READONLY.
		 */
		public static final int FILE_ATTRIBUTE_READONLY = 0x00000001;
		public static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002;
		public static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004;
		public static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;
		public static final int FILE_ATTRIBUTE_ARCHIVE = 0x00000020;
		public static final int FILE_ATTRIBUTE_DEVICE = 0x00000040; 
		public static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
		
		/**
		 * Number of bytes toStream writes after its own leading length int: 4 (attribute) + 24
		 * (three times) + 8 (size halves) + 4 (files) + 4 (folders) = 44.
		 */
		public static final int FILEDATA_SIZE = 44;
		
		public int attribute = 0;
		public long create_time = 0;
		public long last_access = 0;
		public long last_modified = 0;
		/**
		 * For a file its length; for a directory the summed length of every file below it, at any
		 * depth.
		 */
		public long size = 0;
		/**
		 * files and folders stay 0 for a plain file; for a directory they count every nested
		 * entry, not just direct children.
		 */
		public int files = 0;
		public int folders = 0; 

		public FileData(File f) throws Exception {
			// Only the last-modified time is available from File, so all three timestamps take
			// that value.
			create_time = f.lastModified();
			last_access = f.lastModified();
			last_modified = f.lastModified();
			if (f.isHidden())
				attribute |= FILE_ATTRIBUTE_HIDDEN;
			if (f.isDirectory()) {
				attribute |= FILE_ATTRIBUTE_DIRECTORY;
				getFolderSize(f);
			} else {
				if (!f.canWrite())
					attribute |= FILE_ATTRIBUTE_READONLY;
				size = f.length();
			}
		}
		
		public FileData(String path) throws Exception {
			this(new File(path));
		}
		
		/**
		 * Depth-first walk that adds to size, files and folders; a directory that cannot be listed
		 * contributes nothing.
		 */
		private void getFolderSize(File f) throws Exception {
			File[] fs = f.listFiles();
			if (fs != null) {
				for (int i = 0; i < fs.length; i++) {
					if (fs[i].isDirectory()) {
						folders++;
						getFolderSize(fs[i]);
					} else {
						files++;
						size += fs[i].length();
					}
				}
			}
		}
		
		/**
		 * Writes 48 bytes in all: the 44 length prefix, then the fields, with the 64-bit size
		 * split into high and low ints.
		 */
		public void toStream(ITransport t) throws IOException {
			t.writeInt(FILEDATA_SIZE);
			t.writeInt(attribute);
			t.writeLong(FileHandler.filetimeJava2Win(create_time));
			t.writeLong(FileHandler.filetimeJava2Win(last_access));
			t.writeLong(FileHandler.filetimeJava2Win(last_modified));
			t.writeInt((int) (size >> 32));
			t.writeInt((int) (size & 0xFFFFFFFFL));
			t.writeInt(files);
			t.writeInt(folders);
		}
	}

	/**
	 * Download and upload use buffers of four blocks (4096 bytes); copyFile uses a single block.
	 */
	public static final int RW_BLOCK_SIZE = 1024;
	
	// Error codes 
	public static final int ERROR_NOERROR = 4000;
	public static final int ERROR_CONNECT = 4001;
	public static final int ERROR_REMOTE_RESET = 4002;
	public static final int ERROR_USER_CANCEL = 4003;
	public static final int ERROR_UNKNOWN = 4004;
	public static final int ERROR_ALREADYEXIST = 4005;
	public static final int ERROR_CONFLICT = 4006;
	public static final int ERROR_DENY = 4007;
	public static final int ERROR_LOCATION = 4009;
	
	// confirm code
	public static final int CCBF_DIRECTORY = 1;
	/**
	 * Flag bits in copy progress records: BEGIN|FILE opens a file, FILE alone follows each copied
	 * block, DIRECTORY follows each created folder.
	 */
	public static final int CCBF_FILE = 2;
	public static final int CCBF_BEGIN = 4;
	public static final int CCBF_END = 8;
	public static final int CCBF_ERROR = 16;
	
	/**
	 * Every progress record starts with CCBR_CONTINUE; handleCopyFile writes CCBR_IGNOR once the
	 * copy has ended, before the result code.
	 */
	public static final int CCBR_CANCEL = 0;
	public static final int CCBR_CONTINUE = 1;
	public static final int CCBR_IGNOR = 2;
	
	/**
	 * Remembered by notify across requests; last_policy is 0 for no check, 1 for ask and 2 for
	 * warn.
	 */
	private static String last_accepted_user = null;
	private static String last_accepted_dir = null;
	private static int last_policy = 0;

	public FileHandler(Context ctx, int cmd,  IRequest req,
			IResponse res) {
		super(ctx, cmd, req, res);
		
	}

	@Override
	public boolean handle() throws IOException {
		// Returns false, without reading or writing anything, for a code not listed here.
		switch (cmd) {
		case 3001:
			listDir();
			break;
		
		case 3005:
			handleGetFileRequest();
			break;
		case 3006:
			handlePutFileRequest();
			break;
		case 3012:
			handleDiskSpaceRequest();
			break;
		case 3009:
			handleDeleteFileRequest();
			break;
		case 3010:
			handleDeleteFolderRequest();
			break;
		case 3011:
			handleCreateFolderRequest();
			break;
		case 3014:
			handleRenameRequest();
			break;
		case 3031:
			handleCopyFile();
			break;
		case 3022:
			handleFileSizeRequest();
			break;
		case 3030:
			handleGetFileData();
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reply is one record per entry (name, type, size high/low, modified time high/low) followed
	 * by a single zero byte that ends the list.
	 */
	protected int listDir() throws IOException {
		ewlog.trace("FileHandler::handle file list request");
		String path = adjustPath(transport.readLine());
		ewlog.trace(path);
		String transfer = req.getHeader("Transfer");
		String listLink = req.getHeader("ListLink");
		boolean bTransfer = false;
		boolean bListLink = false;
		
		// ListLink "1" asks for the contents of a symbolic link directory instead of only its
		// target.
		if (listLink != null && listLink.startsWith("1")) {
			bListLink = true;
		}
		// Transfer "1" turns off link listing and needs the local user's consent through notify.
		if (transfer != null && transfer.startsWith("1")) {
			bTransfer = true;
			bListLink = false;
			// check if confirmed
			if (notify(path) == 1) {
				// Refused listing: Reason header plus the bare end byte, so the client sees an
				// empty list.
				res.appendHeader("Reason", "1");
				startResponse();
				transport.writeByte((byte)0);
				return FileHandler.ERROR_NOERROR;
			}
		}
		
		boolean bLink = false;
		
		// For a link the target is reported in the Location header; its contents are listed only
		// when bListLink is set.
		if (RSSystem.isLinkFile(path)) {
			bLink = true;
			String link = RSSystem.readLink(path);
			res.appendHeader("Location", link);	
			ewlog.trace("Location: " + link);
		}
		
		startResponse();
		try {
			File dir = new File(path);
			// A path that is not a directory, or a link without bListLink, yields only the end
			// byte.
			if ((!bLink || bListLink) && dir.isDirectory()) {
				File[] fs = dir.listFiles();
				if (fs != null) {
					int type = 0;
					for (int i = 0; i < fs.length; i++) {
						long size, date;
						int sizeh, sizel;
						int dateh, datel;
						if (fs[i].isDirectory()) {
							// Type 4 marks a directory and 3 a file.
							type = 4;
						}
						else {
							type = 3;
						}
						
						// During a transfer, linked subdirectories are left out of the list.
						if (type == 4 && bTransfer) {
							if (RSSystem.isLinkFile(fs[i].toString()))
								continue;
						}
						size = fs[i].length();
						// The modified time goes out as a 100-ns count from 1601, split into two
						// ints like the size.
						date = filetimeJava2Win(fs[i].lastModified());
						sizeh = (int)(size >> 32);
						sizel = (int)(size & 0x00000000FFFFFFFF);
						dateh = (int)(date >> 32);
						datel = (int)(date & 0x00000000FFFFFFFF);
						transport.writeString(fs[i].getName());
						transport.writeInt(type);
						transport.writeInt(sizeh);
						transport.writeInt(sizel);
						transport.writeInt(dateh);
						transport.writeInt(datel);
						
					}
				}
			}
		} catch (SecurityException e) {
			ewlog.error(e);
		}
		
		// write end tag
		transport.writeByte((byte)0);
		return FileHandler.ERROR_NOERROR;
	}
	
	/**
	 * Sums the length of each year from start up to but excluding end in 100-ns units, using
	 * Gregorian leap rules; 1601 to 1970 covers 89 leap and 280 common years, giving
	 * 116444736000000000.
	 */
	public static long getDateInterval(int start, int end) {
		long ns = 0;
		for (int i = start; i < end; i++) {
			if (i % 400 == 0 || ((i % 4 == 0) && (i % 100 != 0))) {
				ns += 316224000000000L;		// 366 * 24 * 3600 * 10000000;
			} else {
				ns += 315360000000000L;		// 365 * 24 * 3600 * 10000000;
			}
		}
		return ns;
	}
	
	public static long filetimeJava2Win(long t) {
		// Milliseconds times 10000 gives 100-ns units, then the 1601-to-1970 span is added; t =
		// 1000 gives 10000000 + 116444736000000000.
		return t * 10000 + getDateInterval(1601, 1970);
	}
	
	public static long filetimeWin2Java(long t) {
		// Inverse of filetimeJava2Win; integer division drops any sub-millisecond part.
		return (t - getDateInterval(1601, 1970)) / 10000;
	}

	/**
	 * Delete a file specified by the given full-path file name.
	 * @param fname A full-path file name.
	 * @return An error code. The possible value is one of ERROR_NOERROR, ERROR_DENY and ERROR_UNKNOWN.
	 */
	public static int deleteFile(String fname) {
		return deleteFile(new File(fname));
	}
	
	/**
	 * Delete the given file.
	 * @param f A file to be deleted.
	 * @return An error code. The possible value is one of ERROR_NOERROR, ERROR_DENY and ERROR_UNKNOWN.
	 */
	public static int deleteFile(File f) {
		// ERROR_DENY covers both a false return from delete and a SecurityException.
		int err = ERROR_DENY;
		try {
			if (f.delete()) {
				err = ERROR_NOERROR;
			}
		} catch (SecurityException e) {
			
		} catch (Exception e) {
			err = ERROR_UNKNOWN;
		}
		return err;
	}
	
	/**
	 * Delete the full-path directory specified by the given name.
	 * @param dname A full-path directory name.
	 * @return An error code. The possible value is one of ERROR_NOERROR, ERROR_DENY and ERROR_UNKNOWN.
	 */
	public static int deleteDirectory(String dname) {
		return deleteDirectory(new File(dname));
	}
	
	/**
	 * Delete the given directory.
	 * @param f A directory to be deleted.
	 * @return An error code. The possible value is one of ERROR_NOERROR, ERROR_DENY and ERROR_UNKNOWN.
	 */
	public static int deleteDirectory(File f) {
		// Removes contents depth-first and stops at the first failure, returning that code; the
		// directory itself is deleted only after all entries were removed.
		int err = ERROR_NOERROR;
		try {
			File flist[] = f.listFiles();
			if (flist != null) {
				for (int idx = 0; idx < flist.length; idx++) {
					// Links are deleted as entries, never followed, so nothing outside the tree is
					// removed.
					if (flist[idx].isDirectory() && !RSSystem.isLinkFile(flist[idx].toString())) {
						err = deleteDirectory(flist[idx]);
						if (err != ERROR_NOERROR)
							return err;
					} else if (flist[idx].isFile() || RSSystem.isLinkFile(flist[idx].toString())) {
						err = deleteFile(flist[idx]);
						if (err != ERROR_NOERROR)
							return err;
					}
				}
				err = deleteFile(f);
			}
		} catch (Exception e) {
			err = ERROR_UNKNOWN;
		}
		return err;
	}
	
	public static int createFolder(File f) {
		// Checks run in order: writable parent, then existing entry (folder gives ALREADYEXIST,
		// file gives CONFLICT), then a single non-recursive mkdir whose failure leaves
		// ERROR_UNKNOWN.
		int err = ERROR_UNKNOWN;
		try {
			// A path with no parent makes this constructor throw, which ends in ERROR_UNKNOWN.
			File parent = new File(f.getParent());
			if (!parent.canWrite()) {
				err = ERROR_DENY;
			} else if (f.exists()) {
				if (f.isDirectory()) {
					err = ERROR_ALREADYEXIST;
				} else {
					err = ERROR_CONFLICT;
				}
			} else {
				if (f.mkdir()) {
					err = ERROR_NOERROR;
				}
			}
		} catch(Exception e) {
			// err stays ERROR_UNKNOWN
		}
		return err;
	}

	/**
	 * Returns -1 when the size cannot be read; directories get the recursive total from FileData.
	 */
	public static long getFileSize(String file) {
		long len = -1;
		try {
			File f = new File(file);
			if (f.isFile()) {
				len = f.length();
			} else {
				FileData fd = new FileData(f);
				len = fd.size;
			}
		} catch(Exception e) {

		}
		return len;
	}
	
	/**
	 * Compare two given paths
	 * @param p1 A directory.
	 * @param p2 Another directory
	 * @return	 0 <p1 == p2>
	 *  val. 1 <p1 contains p2>
	 *	val. 2 <p2 contains p1>
	 *	val.-1 <p1 and p2 are not equals, and they don't 
	 * 		   contains each other>
	 */
	public static int comparePath(String p1, String p2) {
		// Walks both paths segment by segment, skipping repeated separators and ignoring case;
		// "/a" against "/a/b" matches "a", then p1 runs out while p2 has "b", so 1 is returned.
		int idx1 = 0;
		int idx2 = 0;
		int off1 = 0, off2 = 0;
		int len1 = p1.length();
		int len2 = p2.length();
		int ret = 0;
		do {
			if (ret != 0)
				break;
			String name1 = null, name2 = null;
			// Sets name1 to the next segment, or leaves it null once p1 is used up.
			while (off1 < len1 && idx1 >= 0) {
				idx1 = p1.indexOf(File.separatorChar, off1);
				if (idx1 == off1) {
					off1++;
					continue;
				}
				if (idx1 < 0) {
					name1 = p1.substring(off1);
					off1 = len1;
				} else {
					name1 = p1.substring(off1, idx1);
					off1 = idx1 + 1;
				}
				break;
			}
			while (off2 < len2 && idx2 >= 0) {
				idx2 = p2.indexOf(File.separatorChar, off2);
				if (idx2 == off2) {
					off2++;
					continue;
				}
				if (idx2 < 0) {
					name2 = p2.substring(off2);
					off2 = len2;
				} else {
					name2 = p2.substring(off2, idx2);
					off2 = idx2 + 1;
				}
				break;
			}
			// A path that runs out first is the container; both running out together means equal
			// and ret stays 0.
			if (name1 == null && name2 != null) {
				ret = 1;
			} else if (name1 != null && name2 == null) {
				ret = 2;
			} else if (name1 == null && name2 == null) {
				break;
			} else if (!name1.equalsIgnoreCase(name2)) {
				ret = -1;
			}
		} while (true);
		return ret;
	}
	
	/**
	 * Empty or null becomes the root; backslashes become separators and a leading separator is
	 * added, so "dir\x" becomes "/dir/x".
	 */
	public static String adjustPath(String path) {
		String adjusted;
		if (path == null || path.length() == 0) {
			adjusted = "/";
		} else {
			adjusted = path.replace('\\', File.separatorChar);
			if (adjusted.charAt(0) != File.separatorChar) {
				adjusted = File.separatorChar + adjusted;
			}
		}
		return adjusted;
	}
	
	@SuppressWarnings("deprecation")
	protected void handleDiskSpaceRequest() throws IOException {
		ewlog.trace("FileHandler::handle disk free space request");
		String path = adjustPath(transport.readLine());
		ewlog.trace(path);
		
		// The response starts before the lookup, so a long is always written, 0 when StatFs fails.
		startResponse();
		
		long freeSpace = 0;
		try {
		    final StatFs sf  = new StatFs(path);
		    // The long cast comes before multiplying, so 1000000 blocks of 4096 bytes give
		    // 4096000000 instead of overflowing int.
		    freeSpace = (long) sf.getAvailableBlocks() * sf.getBlockSize();
		} catch (Exception e) {
		}

        transport.writeLong(freeSpace);
	}
	
	/**
	 * Replies with the deleteFile code.
	 */
	protected void handleDeleteFileRequest() throws IOException {
		String f = adjustPath(transport.readLine());
		
		startResponse();
		
		int err = deleteFile(f);
		transport.writeInt(err);
	}
	
	protected void handleDeleteFolderRequest() throws IOException {
		String path = adjustPath(transport.readLine());
		
		startResponse();
		
		int err = deleteDirectory(path);
		transport.writeInt(err);
	}
	
	protected void handleCreateFolderRequest() throws IOException {
		String path = adjustPath(transport.readLine());
		
		startResponse();
		
		int err = createFolder(new File(path));
		transport.writeInt(err);
	}
	
	/**
	 * Replies 1 on success and 0 on any failure.
	 */
	protected void handleRenameRequest() throws IOException {
		String from = adjustPath(transport.readLine());
		String to = adjustPath(transport.readLine());
		
		startResponse();
		
		boolean success = true;
		try {
			File f = new File(from);
			File t = new File(to);
			if (!f.renameTo(t)) {
				success = false;
			}
		} catch (Exception e) {
			success = false;
		}
		transport.writeInt(success ? 1 : 0);
	}

	/**
	 * Replies int 0 when refused or unopenable; otherwise int 1 followed by the raw file bytes.
	 */
	protected void handleGetFileRequest() throws IOException {
		String fname = adjustPath(transport.readLine());
		
		// A refusal also sets the Reason header so the client can tell it apart from a missing
		// file.
		if (notify(fname) != 0) {
			res.appendHeader("Reason", "1");
			startResponse();
			transport.writeInt(0);	// could not open file
			return;
		}
		
		// check if the file exists and is readable and is not a directory.
		File f = new File(fname);
		if (!f.exists() || f.isDirectory() || !f.canRead()) {
			startResponse();
			transport.writeInt(0);	// could not open file
			return;
		}

		boolean bResponsed = false;
		FileInputStream fis = null;
		try {
			long time = filetimeJava2Win(f.lastModified());
			long size = f.length();
			
			res.appendHeader("Addtional", String.valueOf(time));
			// Content-Length counts the 4-byte flag int plus the file bytes.
			res.appendHeader("Content-Length", String.valueOf(4 + size));
			if (!f.canWrite()) {
				res.appendHeader("ReadOnly", "yes");
			}
			startResponse();
			bResponsed = true;
			
			transport.writeInt(1);	/* can open the file. */
			
			fis = new FileInputStream(f);
			int n;
			long sent = 0;
			byte[] b = new byte[RW_BLOCK_SIZE * 4];
			// Stops at the length read before sending or at end of stream, whichever comes first.
			while (size > sent) {
				n = fis.read(b);
				if (n < 0) {
					break;
				}
				transport.write(b, 0, n, false);
				sent += n;
			}
			fis.close();
		} catch(IOException e) {
			if (fis != null)
				fis.close();
			throw e;
		} catch (Exception e) {
			if (fis != null)
				fis.close();
			// A failure after headers were sent writes nothing more, because the flag and data are
			// already in flight.
			if (!bResponsed) {
				startResponse();
				transport.writeInt(0);
			}
		}
	}
	
	/**
	 * The name line arrives first, then the file bytes; the answer is int 1 on success or int 0 on
	 * refusal.
	 */
	protected void handlePutFileRequest() throws IOException {
		
		ITransport.IntegerByRef line_size = new ITransport.IntegerByRef(0);
		String file = transport.readLine(line_size);
		
		ewlog.trace("Put file:: file name len=", line_size.getValue());
	
		
		File f = new File(FileHandler.adjustPath(file));
		String addtional = req.getHeader("Addtional");
		String read_only = req.getHeader("ReadOnly");
		String content_length = req.getHeader("Content-Length");

		// Without Content-Length the data length cannot be known, and a directory cannot be
		// overwritten.
		if (content_length == null || f.isDirectory()) {
			ewlog.error("Put file:: can't write file");
			startResponse();
			transport.writeInt(0);
			return;
		}
		
		long file_time = 0;
		long file_size;
		
		try {
			if (addtional != null) {
				file_time = filetimeWin2Java(Long.parseLong(addtional));
			}
			// Content-Length also covers the name line and 2 more bytes; with 110 and a name
			// length of 8, 100 file bytes remain.
			file_size = Long.parseLong(content_length) - line_size.getValue() - 2;
			if (file_size < 0) {
				throw new Exception("Putting file, wrong parameters");
			}
		} catch(Exception e) {
			ewlog.error(e);
			startResponse(); /* bad request */
			transport.writeInt(0);
			return;
		}
		
		/* file data writting start */
		byte[] start_flag = new byte[1];
		// This 'B' byte tells the client to start sending the file data.
		start_flag[0] = 'B';
		transport.write(start_flag, true);
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			int buffer_size = RW_BLOCK_SIZE * 4;
			byte[] b = new byte[buffer_size];
			int len;
			long read = 0;
			int n;
			while (read < file_size) {
				// Reads at most 4096 bytes at a time; 10000 bytes arrive as 4096, 4096 and 1808.
				len = (int)((file_size - read) > buffer_size ? buffer_size : (file_size - read));
				ewlog.trace("to read = " + len);
				n = transport.read(b, 0, len);
				if (n < 0) {
					throw new IOException("Putting file, connection closed before all data was received");
				}
				fos.write(b, 0, n);
				read += n;
			}
			ewlog.trace("read completed.");
			fos.close();
		} catch(IOException e) {
			// A partly written file is removed and the connection closed before rethrowing.
			ewlog.error(e);
			if (fos != null) {
				fos.close();
				f.delete();
			}
			transport.close();
			throw e;
		} catch(Exception e) {
			ewlog.error(e);
			transport.close();
			return;
		}
		// A time of 0 or earlier, including a missing Addtional header, leaves the new file's time
		// as written.
		if (file_time > 0) {
			f.setLastModified(file_time);
		}
		if (read_only != null && read_only.equalsIgnoreCase("yes")) {
			f.setReadOnly();
		}
		
		/* write response */
		startResponse();
		transport.writeInt(1);
	}
	
	/**
	 * Size goes out as high and low ints; -1 for an unreadable path sends two all-ones ints.
	 */
	protected void handleFileSizeRequest() throws IOException {
		final String path = transport.readLine();
		
		startResponse();
		
		long size = getFileSize(adjustPath(path));
		
		int sizeh = (int)(size >> 32);
		int sizel = (int)(size & 0x00000000FFFFFFFF);

		transport.writeInt(sizeh);
		transport.writeInt(sizel);
	}
	
	protected void handleGetFileData() throws IOException {
		final String file = transport.readLine();
		
		startResponse();
		
		FileData fd = null;
		try {
			fd = new FileData(FileHandler.adjustPath(file));
		} catch (Exception e) {
			
		}
		// On failure the same layout is kept: the size prefix and 44 zero bytes, so the client
		// reads a fixed length either way.
		if (fd == null) {
			transport.writeInt(ERROR_UNKNOWN);
			transport.writeInt(FileData.FILEDATA_SIZE);
			byte[] tmp = new byte[FileData.FILEDATA_SIZE];
			transport.write(tmp);
		} else {
			transport.writeInt(ERROR_NOERROR);	
			fd.toStream(transport);
		}
	}
	
	/**
	 * Each call sends progress records through onFileCopied; any result but ERROR_NOERROR deletes
	 * the destination.
	 */
	private int copyFile(File from, File to, int copy_ver) {
		ewlog.trace("Copy file,src=" + from + ",dest=" + to);
		
		int ret = ERROR_NOERROR;
		// The opening record has size 0; a false result means writing to the client failed.
		if (!onFileCopied(from, to, 0, CCBF_BEGIN | CCBF_FILE, copy_ver)) {
			ret = ERROR_USER_CANCEL;
			
		} else if (isSameFile(from, to)) {
			// Identity is checked by canonical path, falling back to absolute path if
			// canonicalisation fails.
			ret = ERROR_LOCATION;
		} else {
			FileInputStream is = null;
			FileOutputStream os = null;
			
			try {
				byte[] b = new byte[RW_BLOCK_SIZE];
				is = new FileInputStream(from);
				os = new FileOutputStream(to);
				int n;
				while (true) {
					n = is.read(b);
					if (n < 0)
						break;
					os.write(b, 0, n);
					// Each block reports its byte count so the client can track progress.
					if (!onFileCopied(from, to, n, CCBF_FILE, copy_ver)) {
						ret = ERROR_USER_CANCEL;
						break;
					}
				}
			} catch (Exception e) {
				ret = ERROR_UNKNOWN;
			} 
			/* finally */ {
				try {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
				} catch (Exception e) {
					ret = ERROR_UNKNOWN;
				}
			}
			
			if (ret != ERROR_NOERROR) {
				to.delete();
			}
		}
		return ret;
	}
	
	private static boolean isSameFile(File a, File b) {
		try {
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		} catch (IOException e) {
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}
	
	/**
	 * Linked source folders are skipped with ERROR_NOERROR; an existing destination folder is
	 * accepted and filled.
	 */
	private int copyFolder(File from, File to, int copy_ver) {
		int ret;

		if (RSSystem.isLinkFile(from.toString())) {
			ret = ERROR_NOERROR;
		} else {
			ret = createFolder(to);
			ewlog.trace("Copy folder, create folder " + to +",return=", ret);
			if (ret == ERROR_NOERROR || ret == ERROR_ALREADYEXIST) {
				ret = ERROR_NOERROR;
				if (!onFileCopied(from, to, 0, CCBF_DIRECTORY, copy_ver)) {
					ret = ERROR_USER_CANCEL;
				} else {
					String dest = to.toString();
					// A trailing separator is ensured before child names are appended.
					if (!dest.endsWith(File.separator)) {
						dest += File.separatorChar;
					}
					File[] fs = from.listFiles();
					if (fs != null) {
						File fdest;
						for (int i = 0; i < fs.length; i++) {
							fdest = new File(dest + fs[i].getName());
							if (fs[i].isDirectory()) {
								ret = copyFolder(fs[i], fdest, copy_ver);
							} else {
								ret = copyFile(fs[i], fdest, copy_ver);
							}
							
							// The first failing child ends the whole copy with its code.
							if (ret != ERROR_NOERROR)
								break;
						}
					}
				}
			}
		}
		return ret;
	}
	
	private int copy(String from, String to, boolean folder, int copy_ver) {
		int result;
		if (folder) {
			int cmp = comparePath(from, to);
			ewlog.trace("Copy folder, compare path=", cmp);
			// A result of 0 or 1 means the destination equals or lies inside the source, for
			// example "/a" to "/a/b", which would copy the folder into itself.
			if (cmp == 0 || cmp == 1) {
				result = ERROR_LOCATION;
			} else {
				result = copyFolder(new File(from), new File(to), copy_ver);
			}
		} else {
			result = copyFile(new File(from), new File(to), copy_ver);
		}
		return result;
	}
	
	/**
	 * Record layout: CCBR_CONTINUE, flags, size, destination path, and the source path only when
	 * copy_ver is above 1; returns false only when a write fails.
	 */
	private boolean onFileCopied(File src, File dest, int size, int flags, int copy_ver) {
		boolean ok = true;
		try {
			transport.writeInt(CCBR_CONTINUE);
			transport.writeInt(flags);
			transport.writeInt(size);
			transport.writeLengthPrefixedString(dest.toString());
			if (copy_ver > 1) {
				transport.writeLengthPrefixedString(src.toString());
			}
		} catch (IOException e){
			ok = false;
		}
		return ok;
	}
	
	protected void handleCopyFile() throws IOException {
		
		int nCopyVersion = 1;
		String lpCopyVersion = req.getHeader("CopyVersion");
		if (lpCopyVersion != null) {
			nCopyVersion = Integer.parseInt(lpCopyVersion);
		}
		
		String src = adjustPath(transport.readLine());
		String dest = adjustPath(transport.readLine());
		boolean folder = transport.readInt() != 0;

		startResponse();
		
		// First int tells the client which record types carry a source path:
		// CCBF_DIRECTORY|CCBF_FILE (3) from version 2 on, else 0.
		transport.writeInt(nCopyVersion > 1 ? CCBF_DIRECTORY | CCBF_FILE : 0);
		int ret = copy(src, dest, folder, nCopyVersion);
		transport.writeInt(CCBR_IGNOR);
		transport.writeInt(ret);
	}

	/**
	 *
	 * @param filePath The requested path.
	 * @return 0 OK, 1 user denied or tunnel user unknown.
	 */
	private int notify(String filePath) {
		// check policy
		boolean bGetFileAsk = ReadConfig.getRSAskGetFile();
		// Returns 0 when both policies are off, without looking up the user.
		boolean bGetFileWarn = ReadConfig.getRSWarnGetFile();

		if (!bGetFileAsk && !bGetFileWarn) {
			last_policy = 0;
			return 0;
		}

		// if the ask/warn policy was changed, reset globals.
		if (bGetFileAsk && last_policy != 1) {
			// Switching into ask mode from another policy forgets consent given earlier.
			last_accepted_user = null;
			last_accepted_dir = null;
		}

		// get tunnel user name
		String user = KernelService.getTunnelUser(transport.getPeerPort());
		// A peer whose tunnel user cannot be found is refused.
		if (user == null) {
			ewlog.trace("Unable to get tunnel user.");
			return 1;
		}

		// asking
		int cmp;
		if (bGetFileAsk) {
			last_policy = 1;

			// The same user needs no new prompt for the remembered directory or anything below it.
			if (last_accepted_user != null && last_accepted_user.equals(user)) {
				if (last_accepted_dir != null) {
					cmp = comparePath(last_accepted_dir, filePath);
					if (cmp == 0 || cmp == 1) {
						return 0;
					}
				}
			}

			String dispName = filePath;
			// For a listing the prompt shows the directory with a "*.*" wildcard.
			if (cmd == 3001) {
				if (dispName.endsWith(File.separator)) {
					dispName = dispName + "*.*";
				} else {
					dispName = dispName + "/*.*";
				}
			}
			String msg = String.format(
					context.getResources().getString(R.string.ft_asking),
					dispName, user);
			String title = context.getResources().getString(R.string.ft_title);
			if (MessageActivity.showMessage(context, msg, title, MessageActivity.MB_YESNO,
					20, 0) == MessageActivity.IDYES) {
				// A different user's consent replaces the remembered directory, and only listings
				// store a new one.
				if (!user.equals(last_accepted_user)) {
					last_accepted_dir = null;
				}
				last_accepted_user = user;
				if (cmd == 3001) {
					last_accepted_dir = filePath;
				}
				return 0;
			} else {
				return 1;
			}
		} else if (bGetFileWarn) {		 // warnning

			// show warning unless the last accepted dir is the same or a parent dir
			last_policy = 2;

			// warning
			if (last_accepted_dir != null) {
				// Warn mode checks the remembered directory without comparing users.
				cmp = comparePath(last_accepted_dir, filePath);
				if (cmp == 0 || cmp == 1) {
					ewlog.trace("File transfer warning::already accepted directory..");
					return 0;
				}
			}

			String dispName = filePath;
			if (cmd == 3001) {
				if (dispName.endsWith(File.separator)) {
					dispName = dispName + "*.*";
				} else {
					dispName = dispName + "/*.*";
				}
			}
			String msg = String.format(
					context.getResources().getString(R.string.ft_warnning),
					dispName, user);
			String title = context.getResources().getString(R.string.ft_title);
			// The warning has no buttons and its result is not read, so warn mode never refuses.
			MessageActivity.showMessage(context, msg, title, MessageActivity.MB_NOBUTTON,
					10, 2);
			if (cmd == 3001) {
				last_accepted_dir = filePath;
			}
		}
		return 0;
	}
}
