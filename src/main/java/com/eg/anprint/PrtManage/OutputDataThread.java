/*
 * Runs one page step on a background thread. The driver renders the page images into content.prt
 * in the temp directory, and that file is then streamed over the shared AppSocket. Outcomes go to
 * the Handler as messages: 12 with a percentage after each chunk, 11 when rendering returns 12,
 * and 10 on cancel or failure. Otherwise nextProcedure is posted with proParam, so the caller can
 * start its next step. SetDestoryFlag can stop the stream from another thread; the flag is checked
 * before each copy and each chunk.
 */
package com.eg.anprint.PrtManage;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eg.android.prtdrv.PrtDrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class OutputDataThread extends Thread {
	private String[] pageArray;
	private PrtManage.PrtJobInfo curPrtJob;
	private String TEMP_DIR;
	private PrtDrv printDriver;
	private AppSocket socket;
	private Handler mHandler;
	private int nextProcedure;
	private int proParam;
	private volatile boolean isDestory = false;	
	private boolean isWriteDataFail = false;

	public OutputDataThread(String[] PageArray, PrtManage.PrtJobInfo currentPrtJob,
			String tempdir, PrtDrv pd, AppSocket socket, int nextpro,
			int param, Handler handler) {
		pageArray = PageArray;
		curPrtJob = currentPrtJob;
		TEMP_DIR = tempdir;
		printDriver = pd;
		this.socket = socket;
		nextProcedure = nextpro;
		proParam = param;
		mHandler = handler;
		isDestory = false;
	}

	public void run() {
		boolean limitversion = false;
		boolean isRotate = false;
		
		try {

			String contentPath = String.format("%scontent.prt", TEMP_DIR);
			PRT_LOG("OutputPageData", ",curPrtJob.pageSize = "
					+ (int) curPrtJob.pageSize);

			// N-up settings go to the driver only when pageArray does not hold exactly one image.
			// Decoding bounds reads the first image's size without loading its pixels.
			if (pageArray.length != 1) {
				
				// orientation of the first page: 1 when wider than high
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;    
				BitmapFactory.decodeFile(pageArray[0], opt);
				byte width = 0;
				if (opt.outWidth > opt.outHeight){
					width = 1;
				}
					                        
				printDriver.DrvSetNupParameters(curPrtJob.nUp,
						curPrtJob.nup_order, curPrtJob.nup_border, width);
			}

			// rotate every second printed page for this duplex order
			if (curPrtJob.printEmulator != Printer.FXGDI_PR_SUPPORTED
					&& curPrtJob.duplexMode == 2
					&& curPrtJob.duplexOrder == 1) {
				if (curPrtJob.sequence.parent.printPageNum%2 == 0)
					isRotate = true;
			}
			
			int result = 0;
			// The sixth driver argument is 0 only when isFirstPage is set and an earlier call has
			// already cleared isPrintFirstPage, so a first page passes 1 just once.
			if (curPrtJob.isFirstPage) {
				if (curPrtJob.isPrintFirstPage) {
					result = printDriver.DrvOutputPage(pageArray,
							pageArray.length, curPrtJob.copy, contentPath,
							curPrtJob.pageSize, (byte) 1,
							isRotate ? (byte) 1 : (byte) 0);
					curPrtJob.isPrintFirstPage = false;
				} else
					result = printDriver.DrvOutputPage(pageArray,
							pageArray.length, curPrtJob.copy, contentPath,
							curPrtJob.pageSize, (byte) 0,
							isRotate ? (byte) 1 : (byte) 0);

			} else
				result = printDriver.DrvOutputPage(pageArray,
						pageArray.length, curPrtJob.copy, contentPath,
						curPrtJob.pageSize, (byte) 1,
						isRotate ? (byte) 1 : (byte) 0);

			if (result != 0) {
				// Driver result 12 ends the step with message 11, and limitversion keeps the
				// finally block from posting anything more.
				if (result == 12) {
					Message msg = new Message();
					msg.what = 11;
					mHandler.sendMessage(msg);
					limitversion = true;
					return;
				} else {
					Assert(true);
				}
			}

			File contentData = new File(contentPath);
			if ((contentData == null)
					|| (contentData.exists() != true)) {
				Log.e("OutputPageData", "contentData = null error..");
				Assert(true);
			}
			long fileLen = contentData.length();
			if (fileLen > Integer.MAX_VALUE) {
				Log.d("OutputContentPage", "file is too large, "
						+ "file.length==" + fileLen);
			}

			int contentLength = (int) fileLen;
			Log
					.d("OutputPageData", "OutputPageData contentLength=="
							+ contentLength);

			// For any emulator other than UNKNOWN the content file is streamed once; UNKNOWN
			// streams it copy times.
			int copy = curPrtJob.copy;
			if (curPrtJob.printEmulator != Printer.UNKNOWN) {
				copy = 1;
			}
			// This is the base for the progress percentage. For a 40960-byte file sent twice it is
			// 81920, so the first 20480-byte chunk reports 25.
			int totalLength = contentLength * copy * 1;
			int writeData = 0;
			for (int i = 0; i < copy; i++) {
				Log.d("OutputPageData", "copyCount==" + copy
						+ ", currPrint copy==" + (i + 1));
				if (isDestory == false) {
					FileInputStream fileInStream = new FileInputStream(
							contentData);
					byte[] buf = new byte[64 * 320];
					try {
					while (true) {
						int num = fileInStream.read(buf);
						if (num > 0 && isDestory == false) {
							// isHeader is static on PrtManage, so header.prt is sent once, before
							// the first content chunk, and later runs skip it until the flag is
							// set again.
							if (PrtManage.isHeader == true) {
								byte[] byteHeader = PrtManage
										.getBytesFromFile(TEMP_DIR
												+ "header.prt");
								socket.WriteData(byteHeader, 0,
										byteHeader.length);
								PrtManage.isHeader = false;
							}

							int err = socket.WriteData(buf, 0, num);
							if (err == 0) {
								writeData += num;
								Message msg = new Message();
								msg.what = 12;
								float process = (float) writeData
										/ totalLength * 100;
								msg.arg1 = (int) (process);	
								if(msg.arg1 < 1)
									msg.arg1 = 1;
								
								mHandler.sendMessage(msg);
								Log.d("OutputPageData", "totalLength=="
										+ totalLength + ", writeData=="
										+ writeData);

								// Each chunk that is sent is also copied into the collate stream
								// when one exists; errors there are only logged and do not stop
								// the send.
								if (curPrtJob.pcl3GuiCollateStream != null) {
									try {
										curPrtJob.pcl3GuiCollateStream.write(
												buf, 0, num);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								// A failed write marks the run as cancelled and failed, so finally
								// posts message 10 with arg1 set to 1.
								isDestory = true;
								isWriteDataFail = true;
								break;
							}

						} else {
							break;
						}
					}

					} finally {
						fileInStream.close();
					}
				} else {
					break;
				}
			}
		
		} catch (Exception e) {
			// Other exceptions are logged and treated as a write failure, so finally posts
			// message 10 with arg1 set to 1.
			e.printStackTrace();
			isDestory = true;
			isWriteDataFail = true;
		}finally {
			// A cancel without a write failure also posts 10, with arg1 left at its default of 0.
			// The failure flag is reset after it is used.
			if (limitversion == false) {
				if (isDestory == false) {
					Message msg = new Message();
					msg.what = nextProcedure;
					msg.arg1 = proParam;

					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 10;
					if(isWriteDataFail == true){
						msg.arg1 = 1;
						isWriteDataFail = false;
					}
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	public void SetDestoryFlag(boolean value) {
		isDestory = value;
	}

	private void Assert(boolean b) {
		return;
	}

	private void PRT_LOG(String prefix, String value) {
		Log.d(prefix, value);

	}
}
