/*
 * Runs a network print job. It lays the document's pages out into sheets and a linked list of
 * steps, asks a page source for each image in turn, and hands each filled sheet to a background
 * OutputDataThread that is given the driver and the socket. Control passes through messages on
 * mainHandler: StartPrintJob posts the page total, the handler builds the list and requests the
 * first step, and each rendered-page or batch-done message advances curPrtJob.sequence. curPrtJob
 * holds the shared job state. Negative page numbers in the list mark blank pads, manual-duplex
 * pauses and batch flushes, and closing writes a tail, may resend collated copies, then clears
 * temp files.
 */
package com.eg.anprint.PrtManage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.eg.android.prtdrv.PrtDrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrtManage {
	private Context context = null;
	/**
	 * Working directory for the header, tail, preview, collate and blank-page files. The
	 * constructor replaces this default with the app's files directory plus a trailing slash,
	 * because every path here is built by plain string concatenation.
	 */
	private String TEMP_DIR = "/sdcard/";
	/**
	 * Name of the file under TEMP_DIR that keeps a copy of the whole job stream so extra collated
	 * copies can be resent. Its .prt suffix means ClearTempDirectory removes it.
	 */
	private String prtContent = "prtcollate.prt";
	private final int CACHE_COUNT = 2; // default CACHE_COUNT is 2
	private Handler mainHandler = null;
	/**
	 * True while the loading dialog is shown through SetLoadingStatus. ClearLoadingStatus only
	 * dismisses the dialog when this is set, so the two stay paired.
	 */
	private boolean isLoading = false;
	/**
	 * Set by ExitPrintJob and by a failed collate write. It is volatile because the collate thread
	 * polls it between blocks while the main thread writes it. It also suppresses the finish toast
	 * in the close message.
	 */
	private volatile boolean isDestory = false;
	private PrtDrv printDriver = new PrtDrv();
	/**
	 * The single active job, null between jobs. Most handler cases and helpers dereference it
	 * without a check, so they rely on it being cleared only by the close message or by a failed
	 * connect in StartPrintJob.
	 */
	private PrtJobInfo curPrtJob = null;

	/**
	 * When true, a sheet's driver output is kept in PageInfo.previewPagePath and StartPreParsing
	 * may render nearby sheets ahead. When false, the preview file is deleted right after output.
	 */
	boolean isPreParsingOpened = true;
	/**
	 * When true, StartPrintJob cuts the page list to at most four entries, using pages 1 to 4 when
	 * no list is given.
	 */
	boolean isLimitVersion = false;

	private AppSocket socket = new AppSocket();
	/**
	 * Block size in bytes used when streaming the collate file to the socket: 20 * 1024 = 20480.
	 */
	public static final int SOCKET_WRITE_BLOCK_SIZE = 20 * 1024;
	/**
	 * The thread outputting the current batch of page images; non-null means a batch is in flight.
	 * Handler cases 7 through 11 clear it when a thread reports back, and ExitPrintJob uses it to
	 * choose between closing at once and flagging the thread.
	 */
	private OutputDataThread outputDataThread = null;

	/**
	 * Ids handed to the warning callback through ToastFunc; the callback's owner maps them to user
	 * messages.
	 */
	public static final int ERROR_RENDER_PAGE = 1;
	public static final int ERROR_ILLEGAL_PAGE = 2;
	public static final int ERROR_FILE_NOT_EXSIT = 3;
	public static final int ERROR_INITIAL = 4;
	public static final int WARNING_FINISH_PRINTING = 5;
	public static final int WARNING_LIMIT_VERSION = 6;
	public static final int ERROR_IP_CONNECT = 7;
	public static final int ERROR_PRINT_RANGE = 8;
	public static final int ERROR_WRITE_DATA = 9;

	/**
	 * Receives one of the ERROR_ or WARNING_ ids above through ToastFunc; may be null, in which
	 * case warnings are dropped.
	 */
	private prtManageWarningCallBack mPrtManageWarningCallBack;

	public interface prtManageWarningCallBack {
		public void onManageWarning(int id);
	}

	private prtManageDlgCallBack mPrtManageDlgCallBack;

	/**
	 * Dialog hooks. replacePaperDlgShow receives mainHandler, so the shown dialog can post
	 * messages back to this job, and gets the job's isPrintFront flag. The loading methods show or
	 * hide a progress text.
	 */
	public interface prtManageDlgCallBack {
		public void replacePaperDlgShow(Handler funcHandler,
				boolean isPrintFront);

		public void onLoadingDlgShow(String message);

		public void onLoadingDlgDismiss();
	}

	private prtManageExitCallBack mPrtExitCallback;

	/**
	 * Called when a job, or a cancel with no job, has finished, after the socket has been closed.
	 */
	public interface prtManageExitCallBack {
		public void onManageExit();
	}

	/**
	 * Static flag set once a header stream has been read back in OutputPrintHeader. Nothing in
	 * this class sets it back to false.
	 */
	public static boolean isHeader = false;

	/**
	 * Page number shown in the progress text. Message 12 reuses it when reporting a percentage.
	 */
	private int lastDisplayPageNum = 0;

	/**
	 * Set when message 10 arrives with arg1 1, or when the collate resend fails. The close message
	 * shows ERROR_WRITE_DATA once and clears it.
	 */
	private boolean isWriteDataFail = false;

	/**
	 * Stores the callbacks, points TEMP_DIR at the app files directory, removes leftover .prt
	 * files and creates mainHandler. Handler() with no Looper binds to the calling thread's
	 * looper, so the constructor must run on a thread that has one. Every handler case below runs
	 * on that thread.
	 */
	public PrtManage(Context ctx, prtManageExitCallBack prtExitCallback,
			prtManageDlgCallBack prtDlgCallback,
			prtManageWarningCallBack prtWarningCallBack) {

		context = ctx;
		mPrtExitCallback = prtExitCallback;
		mPrtManageDlgCallBack = prtDlgCallback;
		mPrtManageWarningCallBack = prtWarningCallBack;

		// If no path comes back, the default TEMP_DIR is kept.
		String path = ctx.getFilesDir().getAbsolutePath();
		if (path == null) {
			System.out
					.println("PrtManage onCreate getFilesDir().getAbsolutePath() = null");
		} else {
			TEMP_DIR = path + "/";
		}
		// Runs after TEMP_DIR is set, so it clears .prt files from the directory this job will
		// actually use.
		ClearTempDirectory();

		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message ids: 1 or 4 document ready with the page total in arg1; 2 one page image
				// ready; 3 job closed; 7, 8 and 9 the completion ids given to OutputDataThread; 10
				// output stopped; 11 driver limit reached; 12 progress text; 13 step past the
				// manual-duplex pause.
				switch (msg.what) {
				case 1:
				case 4:
					PRT_LOG("MAIN MSG", "PRT_DOC_MSG_INIT!");
					UpdateLoadingDlgMsg("Initialized Doc...");
					// The dialog text is updated first. A job cancelled before the total arrived
					// then skips layout, because ExitPrintJob has already started the close.
					if (isDestory) {
						break;
					}
					// Order matters here. The header goes out first, then SortRenderPageSequence
					// builds curPrtJob.sequence and sets printPageCount, and that count decides
					// between a range error and requesting the first step.
					curPrtJob.totalPageCount = msg.arg1;
					OutputPrintHeader();
					SortRenderPageSequence(curPrtJob.totalPageCount);
					// printPageCount is 0 when no page list entry falls inside 1..totalPageCount.
					// rangeEror then keeps the close message from showing the finish toast.
					if (curPrtJob.printPageCount == 0) {
						ToastFunc(ERROR_PRINT_RANGE);
						curPrtJob.rangeEror = true;
						DocExit();
					} else {
						// 0 tells GetNextRenderPage to start at the head of the sequence without
						// advancing.
						GetNextRenderPage(0);
					}
					break;
				case 2: {
					PRT_LOG("MAIN MSG", "PRT_DOC_MSG_PAGE_RENDED!");
					if (isDestory || curPrtJob == null) {
						break;
					}
					boolean isError = false;
					// On success arg1 carries the page number. -22 is posted by RequestDestPage
					// when the require callback returns null, and -23 reports an illegal page.
					if (msg.arg1 == -22) {
						isError = true;
						ToastFunc(ERROR_RENDER_PAGE);
					} else if (msg.arg1 == -23) {
						isError = true;
						ToastFunc(ERROR_ILLEGAL_PAGE);
					}
					// obj holds the rendered image path. A null or missing file ends the job even
					// when arg1 looked valid.
					File f = msg.obj != null ? new File((String) msg.obj) : null;
					if (f == null || !f.exists()) {
						isError = true;
						ToastFunc(ERROR_FILE_NOT_EXSIT);
					}
					if (!isError) {
						// For emulator 4 the page is first checked against a pending preview wait;
						// for the others the path joins the current n-up batch.
						if (curPrtJob.printEmulator == 4) {
							curPrtJob.isBusy = false;
							if (CheckWaitingPtr()) {
								RegistePagePath(msg.arg1, (String) msg.obj);
							} else {
								// In this case CheckWaitingPtr has already requested a different
								// step, so this image is not registered.
								f.delete(); // another page is being waited for
							}
						} else {
							RegistePagePath(msg.arg1, (String) msg.obj);
						}
					} else {
						DocExit();
					}
					break;
				}
				// Completion of a flush started at a -1 marker. The pending paths are cleared, the
				// sequence moves past the marker, and the step after it is requested. When nothing
				// follows, leftover paths are flushed with id 7, or the tail and close run
				// directly.
				case 8: {
					outputDataThread = null;
					// Clearing every slot lets RegistePagePath fill the next sheet from slot 0.
					for (int i = 0; i < curPrtJob.nUp; i++) {
						if (curPrtJob.nUpPagePath[i] != null) {
							curPrtJob.nUpPagePath[i] = null;
						}
					}
					curPrtJob.sequence = curPrtJob.sequence.next;
					if (curPrtJob.sequence != null) {
						if (curPrtJob.sequence.parent != null) {
							UpdateLoadingDlgMsg("Printing Page "
									+ curPrtJob.sequence.parent.printPageNum
									+ " ...");
							lastDisplayPageNum = curPrtJob.sequence.parent.printPageNum;
						}
						RequestDestPage(curPrtJob.sequence.pageNum);
					} else {
						// OutPutRemainPagePath returns false when it had to start another thread.
						// Case 7 then finishes the job when that thread reports back.
						if (OutPutRemainPagePath(7)) {
							OutputPrintTail();
							if (curPrtJob.pcl3GuiCollateStream != null) {
								OutputCollatePage();
							} else {
								DocExit();
							}
						}
					}

					break;
				}
				// Completion id used when a sheet fills or a BLANK_PAGE_ID arrives. The paths are
				// cleared so the next sheet starts at slot 0.
				case 9: {
					outputDataThread = null;
					for (int i = 0; i < curPrtJob.nUp; i++) {
						if (curPrtJob.nUpPagePath[i] != null) {
							curPrtJob.nUpPagePath[i] = null;
						}
					}
					// Any non-zero arg1 makes GetNextRenderPage advance past the current step; 0
					// would request the same step again.
					GetNextRenderPage(msg.arg1);
					break;
				}
				// Output stopped. With a job still set, DocExit leads to the close message. With
				// none, the dialog, socket and exit callback are handled here directly, the same
				// way ExitPrintJob does.
				case 10: {
					if (msg.arg1 == 1) {
						isWriteDataFail = true;
					}
					outputDataThread = null;
					if (curPrtJob != null) {
						DocExit();
					} else {
						if (mPrtManageDlgCallBack != null) {
							mPrtManageDlgCallBack.onLoadingDlgDismiss();
						}
						if (socket != null) {
							socket.Close();
						}
						if (mPrtExitCallback != null) {
							mPrtExitCallback.onManageExit();
						}
					}
					break;
				}
				// The final flush is done, so the tail is written and then either the collated
				// copies are resent or the job closes.
				case 7: {
					outputDataThread = null;
					for (int i = 0; i < curPrtJob.nUp; i++) {
						if (curPrtJob.nUpPagePath[i] != null) {
							curPrtJob.nUpPagePath[i] = null;
						}
					}
					OutputPrintTail();
					if (curPrtJob.pcl3GuiCollateStream != null) {
						OutputCollatePage();
					} else {
						DocExit();
					}
					break;
				}
				// The driver reported its limit. Since outputDataThread was just cleared,
				// ExitPrintJob closes straight through DocExit.
				case 11: {
					outputDataThread = null;
					ToastFunc(WARNING_LIMIT_VERSION);
					ExitPrintJob();
					break;
				}
				// Progress text. A string in obj replaces the text; otherwise arg1 is a percentage
				// for lastDisplayPageNum, so arg1 40 on page 3 shows "Printing Page 3 (40%) ...".
				case 12:
					if (msg.obj != null) {
						UpdateLoadingDlgMsg((String) msg.obj);
					} else {
						UpdateLoadingDlgMsg("Printing Page "
								+ lastDisplayPageNum + " ("
								+ Integer.toString(msg.arg1) + "%) ...");
					}
					break;
				// -3 is MANUAL_DUPLEX_ID, a non-zero value, so GetNextRenderPage advances past the
				// pause marker and requests the step after it.
				case 13: {
					GetNextRenderPage(-3);
					break;
				}
				// Close. The cleanup runs whether the job finished or was cancelled.
				// ClearLoadingStatus needs curPrtJob, so it runs before the job is dropped.
				case 3: {
					PRT_LOG("MAIN MSG", "PRT_DOC_MSG_CLOSED!");
					ClearLoadingStatus();
					ClearTempDirectory();
					// When obj carries a Looper, that loop is stopped.
					if (msg.obj != null) {
						((Looper) msg.obj).quit();
					}
					if (socket != null) {
						socket.Close();
					}
					if (curPrtJob != null) {
						curPrtJob.isBusy = false;
						// The collate stream may still be open if the job ended before
						// OutputCollatePage. closeStream ignores null.
						closeStream(curPrtJob.pcl3GuiCollateStream);
					}
					// rangeEror is read before curPrtJob is dropped. A cancelled job shows no
					// toast here; arg1 -21, posted when the page total was not positive, shows
					// ERROR_INITIAL instead of the finish toast.
					boolean rangeEror = false;
					if (curPrtJob != null && curPrtJob.rangeEror) {
						rangeEror = true;
					}
					if (isDestory) {
						if (curPrtJob != null) {
							curPrtJob = null;
						}
					} else {
						curPrtJob = null;
						if (msg.arg1 == -21) {
							ToastFunc(ERROR_INITIAL);
						} else if (!rangeEror) {
							ToastFunc(WARNING_FINISH_PRINTING);
						}
					}
					// Checked after the other toasts and regardless of a cancel, so a failed write
					// is still reported after isDestory was set.
					if (isWriteDataFail) {
						ToastFunc(ERROR_WRITE_DATA);
						isWriteDataFail = false;
					}
					if (mPrtExitCallback != null) {
						mPrtExitCallback.onManageExit();
					}
					break;
				}
				default:
					break;
				}
			}
		};
	}

	/**
	 * Builds a job with only the printer address, emulator, colour flag and page callback set.
	 * Everything else keeps the PrtJobInfo defaults, such as port 9100, one copy and one image per
	 * sheet.
	 */
	public PrtJobInfo getFastSetting(String ip, byte emulator, boolean isColorMode,
			DocRequireInterface requireCallBack) {
		PrtJobInfo configure = new PrtJobInfo();
		configure.ip = ip;
		configure.printEmulator = emulator;
		configure.colorMode = isColorMode ? (byte) 1 : 0;
		configure.mRequireCallback = requireCallBack;
		return configure;
	}

	/**
	 * Validates and normalises the job, connects the socket and computes render sizes. With no
	 * printDoc it then asks the require callback for the page total and posts message 1, or
	 * message 3 with -21 after 500 ms when the total is not positive. Returns false for a null
	 * job, an unsupported emulator or a failed connect. A job already in curPrtJob is replaced,
	 * not queued.
	 */
	public boolean StartPrintJob(PrtJobInfo info) {
		if (curPrtJob != null) {
			Log.i("StartPrintJob", "curPrtJob != null, Have a Printing Job!!!!");
		}
		// Reset so that a cancel left from a previous job does not stop this one.
		isDestory = false;
		curPrtJob = info;
		if (curPrtJob == null) {
			return false;
		} else {
			Assert(outputDataThread != null);
		}
		// Only emulators 0, 1, 2, 5, 6 and 7 pass this check.
		if (!(curPrtJob.printEmulator == 0
				|| curPrtJob.printEmulator == 1
				|| curPrtJob.printEmulator == 2
				|| curPrtJob.printEmulator == 5
				|| curPrtJob.printEmulator == 6 || curPrtJob.printEmulator == 7)) {
			Log.i("StartPrintJob",
					"Not Support Language,Only Support PCL3GUI,PCL5,PCL6,FX-GDI,ESCPR,SPL!!");
			return false;
		}
		if (isLimitVersion) {
			// Without a page list the limited run prints pages 1 to 4. A longer list keeps its
			// first four entries, and a list of four or fewer is used as is.
			if (curPrtJob.pageArray == null) {
				curPrtJob.pageArray = new int[4];
				curPrtJob.pageArray[0] = 1;
				curPrtJob.pageArray[1] = 2;
				curPrtJob.pageArray[2] = 3;
				curPrtJob.pageArray[3] = 4;
			} else if (curPrtJob.pageArray.length > 4) {
				int a = curPrtJob.pageArray[0];
				int b = curPrtJob.pageArray[1];
				int c = curPrtJob.pageArray[2];
				int d = curPrtJob.pageArray[3];
				curPrtJob.pageArray = new int[4];
				curPrtJob.pageArray[0] = a;
				curPrtJob.pageArray[1] = b;
				curPrtJob.pageArray[2] = c;
				curPrtJob.pageArray[3] = d;
			}
		}
		Log.i("1111", "curPrtJob.port = " + curPrtJob.port + ",curPrtJob.ip = "
				+ curPrtJob.ip);
		socket.setport(curPrtJob.port);
		// A null address or a non-zero Connect result fails the start, and the job is dropped
		// before any rendering state is built.
		if (curPrtJob.ip == null || socket.Connect(curPrtJob.ip, 3000) != 0) {
			ToastFunc(ERROR_IP_CONNECT);
			curPrtJob = null;

			return false;
		}

		// pageSize indexes the driver's default size tables. nup_orientation 1 swaps width and
		// height in both the pixel and the physical size.
		if (curPrtJob.nup_orientation != 1) {
			curPrtJob.pixelWH[0] = printDriver.DefaultPagePixelSize[curPrtJob.pageSize].width;
			curPrtJob.pixelWH[1] = printDriver.DefaultPagePixelSize[curPrtJob.pageSize].height;
			curPrtJob.physicalWH[0] = printDriver.DefaultPhysicalSize[curPrtJob.pageSize].width;
			curPrtJob.physicalWH[1] = printDriver.DefaultPhysicalSize[curPrtJob.pageSize].height;
		} else {
			curPrtJob.pixelWH[0] = printDriver.DefaultPagePixelSize[curPrtJob.pageSize].height;
			curPrtJob.pixelWH[1] = printDriver.DefaultPagePixelSize[curPrtJob.pageSize].width;
			curPrtJob.physicalWH[0] = printDriver.DefaultPhysicalSize[curPrtJob.pageSize].height;
			curPrtJob.physicalWH[1] = printDriver.DefaultPhysicalSize[curPrtJob.pageSize].width;
		}

		// fontScale multiplies the default pixel size by quality; quality values not listed keep
		// scale 1. For emulator 6 the quality code is also rewritten (0 to 6, 2 to 7, 3 to 8), so
		// the driver later receives the new value.
		double fontScale = 1;
		if (curPrtJob.printEmulator != 6) {
			switch (curPrtJob.quality) {
			case 1:
				fontScale = 1.5;
				break;
			case 2:
				fontScale = 2;
				break;
			case 3:
				fontScale = 3;
				break;
			case 4:
				fontScale = 4;
				break;
			case 5:
				fontScale = 6;
				break;
			}
		} else {
			switch (curPrtJob.quality) {
			case 0:
				fontScale = 1.2;
				curPrtJob.quality = 6;
				break;
			case 2:
				fontScale = 2.4;
				curPrtJob.quality = 7;
				break;
			case 3:
				fontScale = 3.6;
				curPrtJob.quality = 8;
				break;
			}
		}

		// Each cell gets a share of the sheet. With nUp 4 at quality 2 both axes scale by 2/2 = 1.
		// With nUp 2 upright, a 1000x1400 base at scale 2 becomes 2*1400/2 = 1400 wide and 2*1000
		// = 2000 high: half the sheet's height by its full width, doubled.
		if (curPrtJob.nUp != 1) {
			double nupScaleX = fontScale;
			double nupScaleY = fontScale;
			switch (curPrtJob.nUp) {
			case 2:
				if (curPrtJob.nup_orientation != 1) {
					nupScaleX = nupScaleX * curPrtJob.pixelWH[1] / 2
							/ curPrtJob.pixelWH[0];
					nupScaleY = nupScaleY * curPrtJob.pixelWH[0]
							/ curPrtJob.pixelWH[1];
				} else {
					nupScaleY = nupScaleY / 2;
				}
				break;
			case 4:
				nupScaleX = nupScaleX / 2;
				nupScaleY = nupScaleY / 2;
				break;
			case 8:
				if (curPrtJob.nup_orientation != 1) {
					nupScaleX = nupScaleX * curPrtJob.pixelWH[1] / 4
							/ curPrtJob.pixelWH[0];
					nupScaleY = nupScaleY * curPrtJob.pixelWH[0]
							/ curPrtJob.pixelWH[1] / 2;
				} else {
					nupScaleX = nupScaleX / 2;
					nupScaleY = nupScaleY / 4;
				}
				break;
			case 16:
				nupScaleX = nupScaleX / 4;
				nupScaleY = nupScaleY / 4;
				break;
			}

			curPrtJob.pixelWH[0] = (int) (curPrtJob.pixelWH[0] * nupScaleX);
			curPrtJob.pixelWH[1] = (int) (curPrtJob.pixelWH[1] * nupScaleY);
		} else {
			curPrtJob.pixelWH[0] = (int) (curPrtJob.pixelWH[0] * fontScale);
			curPrtJob.pixelWH[1] = (int) (curPrtJob.pixelWH[1] * fontScale);
		}

		// Clamped after the size maths, so from here on an nUp of 0 or below acts as 1, including
		// for the path array length.
		if (curPrtJob.nUp <= 0) {
			curPrtJob.nUp = 1;
		}

		if (curPrtJob.copy <= 0) {
			curPrtJob.copy = 1;
		}
		// One slot per cell. RegistePagePath fills the slots in order and the handler clears them
		// after each batch.
		curPrtJob.nUpPagePath = new String[curPrtJob.nUp];

		PRT_LOG("StartPrintJob", ",physicalWH[0] = "
				+ curPrtJob.physicalWH[0] + ",physicalWH[1] = "
				+ curPrtJob.physicalWH[1] + ",pixelWH[0] = "
				+ curPrtJob.pixelWH[0] + ",pixelWH[1] = "
				+ curPrtJob.pixelWH[1]);
		// With collation the requested count moves into collateCount and per-page copies become 1.
		// For emulator 0, OutputCollatePage later resends the saved stream collateCount - 1 times.
		if (curPrtJob.isCollate) {
			curPrtJob.collateCount = curPrtJob.copy;
			curPrtJob.copy = 1;
		} else {
			curPrtJob.collateCount = 1;
		}

		// Duplex orders 2 and 3 pair pages on fixed sides in SortRenderPageSequence (page i+1 with
		// page 2*max-i), so the n-up order is forced to 0.
		if (curPrtJob.duplexMode != 0) {
			if (curPrtJob.copy != 1 || curPrtJob.collateCount != 1) {
				Assert(true);
			}
			if (curPrtJob.duplexOrder == 2
					|| curPrtJob.duplexOrder == 3) {
				curPrtJob.nup_order = 0;
			}
		}

		// Reset here so values left from an earlier run of the same PrtJobInfo do not carry over.
		curPrtJob.rangeEror = false;
		curPrtJob.isPrintFirstPage = false;
		curPrtJob.isBusy = true;
		SetLoadingStatus("Initial Doc...");
		// When printDoc is set nothing is posted here. Otherwise the require callback is asked for
		// the page total on this thread, using the physical size and orientation.
		if (curPrtJob.printDoc != null) {
			Assert(true);
		} else {
			Assert(curPrtJob.mRequireCallback == null);
			int totalPageNumber;
			totalPageNumber = curPrtJob.mRequireCallback
					.RequireDocTotalPageNumberCallback(curPrtJob.physicalWH,
							curPrtJob.nup_orientation);
			if (totalPageNumber > 0) {
				PostMsg(mainHandler, 1, totalPageNumber, null, 0);
			} else {
				// A non-positive total closes the job after 500 ms with arg1 -21, which the close
				// message turns into ERROR_INITIAL.
				PostMsg(mainHandler, 3, -21, null, 500);
			}
		}
		return true;
	}

	/**
	 * Cancels the job. With no output thread running it closes at once, through DocExit when a job
	 * exists or with direct cleanup when none does. Otherwise only the thread's destroy flag is
	 * set.
	 */
	public void ExitPrintJob() {

		// Set first so that queued handler cases see the cancel and the collate thread stops
		// between blocks.
		isDestory = true;

		if (outputDataThread == null) {
			if (curPrtJob != null) {
				DocExit();
			} else {
				if (mPrtManageDlgCallBack != null) {
					mPrtManageDlgCallBack.onLoadingDlgDismiss();
				}
				if (socket != null) {
					socket.Close();
				}
				if (mPrtExitCallback != null) {
					mPrtExitCallback.onManageExit();
				}
			}
		} else {
			outputDataThread.SetDestoryFlag(true);
		}
	}

	/**
	 * Used for emulator 4 after a page renders. When a sheet is awaited (waitingPageNum non-zero),
	 * pre-parsing stops. If the current step belongs to that sheet, the wait clears and true lets
	 * the path be registered. Otherwise the sequence jumps to what CheckPreviewPage gives for
	 * previewCurrentPage, that step is requested, and false is returned.
	 */
	private boolean CheckWaitingPtr() {
		boolean isContinue = true;
		if (curPrtJob.waitingPageNum != 0) {
			curPrtJob.isPreParsing = false;
			if (curPrtJob.sequence.parent.printPageNum == curPrtJob.waitingPageNum) {
				curPrtJob.waitingPageNum = 0;
			} else {
				curPrtJob.waitingPageNum = 0;
				curPrtJob.sequence = CheckPreviewPage(curPrtJob.previewPageInfo[curPrtJob.previewCurrentPage - 1].array[0]);
				UpdateLoadingDlgMsg("Printing Page "
						+ curPrtJob.sequence.parent.printPageNum + " ...");
				lastDisplayPageNum = curPrtJob.sequence.parent.printPageNum;
				curPrtJob.isBusy = true;
				RequestDestPage(curPrtJob.sequence.pageNum);
				isContinue = false;
			}
		}
		return isContinue;
	}

	/**
	 * Render-ahead for emulator 4. It picks a nearby sheet without output through
	 * GetPreParsingPageNum and requests that sheet's first missing cell. isMust forces a new pick
	 * even while a pre-parse is marked running, and isPreParsingOpened switches the feature off
	 * entirely.
	 */
	private void StartPreParsing(boolean isMust) {
		if (!isPreParsingOpened
				|| (!isMust && curPrtJob.isPreParsing == true)) {
			return;
		}
		int preParsingPage = GetPreParsingPageNum(curPrtJob.previewCurrentPage,
				curPrtJob.isPreParsing);
		if (preParsingPage != 0) {
			curPrtJob.isPreParsing = true;
			curPrtJob.sequence = CheckPreviewPage(curPrtJob.previewPageInfo[preParsingPage - 1].array[0]);
			UpdateLoadingDlgMsg("Printing Page "
					+ curPrtJob.sequence.parent.printPageNum + " ...");
			lastDisplayPageNum = curPrtJob.sequence.parent.printPageNum;
			curPrtJob.isBusy = true;
			RequestDestPage(curPrtJob.sequence.pageNum);
		} else {
			curPrtJob.isPreParsing = false;
		}
	}

	/**
	 * Negative page numbers mark steps that are not document pages. -1 flushes the pending batch,
	 * BLANK_PAGE_ID renders a white page that also sends the batch, MANUAL_DUPLEX_ID shows the
	 * turn-paper dialog and waits, and BLANK_PAGE_JUST_REGISTE_ID renders a white cell that only
	 * fills a slot.
	 */
	private final int BLANK_PAGE_ID = -2;
	private final int MANUAL_DUPLEX_ID = -3;
	private final int BLANK_PAGE_JUST_REGISTE_ID = -4;

	/**
	 * Relinks the sheets in previewPageInfo for manual duplex: one side's sheets, a
	 * MANUAL_DUPLEX_ID pause, then the other side. Every push goes to the list head, so print
	 * order is the reverse of push order. isOrder picks forward or reverse sheets and isPrintFront
	 * picks which side comes first. blankPage adds the pad sheet, and mod is the cell count of a
	 * partial sheet, whose cells get a -1 flush step after them.
	 */
	private void ResortForManualDuplex(int blankPage, int mod) {
		// The list starts empty. Existing cells are relinked through InsertSequence, so their old
		// next links are overwritten.
		curPrtJob.sequence = null;
		if (curPrtJob.isOrder) {
			if (curPrtJob.isPrintFront) {
				if (blankPage == 0) {
					int max = curPrtJob.previewPageInfo.length;
					// Worked case with 4 sheets, isOrder and isPrintFront, no pad: the pushes are
					// sheet indices 2, 0, the pause, 1, 3. The list therefore prints sheets 4 and
					// 2, pauses, then prints sheets 1 and 3, with each sheet's cells in ascending
					// order.
					for (int i = max - 1; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);
					for (int i = 2; i < max; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 1].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 1].array[curPrtJob.nUp
									- i - 1]);
						}
					}
				} else {
					int max = curPrtJob.previewPageInfo.length;
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 2].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 2].array[curPrtJob.nUp
									- i - 1]);
						}
					}
					for (int i = max - 3; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);
					for (int i = 2; i < max - 1; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					AddSequence(BLANK_PAGE_ID, curPrtJob.previewPageInfo[max - 1], 1);
				}
			} else {
				if (blankPage == 0) {
					int max = curPrtJob.previewPageInfo.length;
					for (int i = max - 1; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 1].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 1].array[curPrtJob.nUp
									- i - 1]);
						}
					}

					for (int i = max - 2; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
				} else {
					int max = curPrtJob.previewPageInfo.length;
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 2].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 2].array[curPrtJob.nUp
									- i - 1]);
						}
					}
					for (int i = max - 3; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);

					AddSequence(BLANK_PAGE_ID, curPrtJob.previewPageInfo[max - 1], 1);

					for (int i = max - 2; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
				}
			}
		} else {
			if (curPrtJob.isPrintFront) {
				if (blankPage == 0) {
					int max = curPrtJob.previewPageInfo.length;
					for (int i = 1; i < max; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);
					for (int i = 2; i < max; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 1].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 1].array[curPrtJob.nUp
									- i - 1]);
						}
					}
				} else {
					int max = curPrtJob.previewPageInfo.length;
					for (int i = 1; i < max - 1; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 2].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 2].array[curPrtJob.nUp
									- i - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);
					for (int i = 2; i < max; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}

					AddSequence(BLANK_PAGE_ID, curPrtJob.previewPageInfo[max - 1], 1);
				}
			} else {
				if (blankPage == 0) {
					int max = curPrtJob.previewPageInfo.length;
					for (int i = 1; i < max; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 1].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[curPrtJob.previewPageInfo.length - 1].array[curPrtJob.nUp
									- i - 1]);
						}
					}

					for (int i = max - 2; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
				} else {
					int max = curPrtJob.previewPageInfo.length;
					for (int i = 1; i < max - 1; i += 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
					if (mod != 0) {
						AddSequence(-1, null, 0);
						for (int i = 0; i < mod; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 2].array[mod
									- i - 1]);
						}
					} else {
						for (int i = 0; i < curPrtJob.nUp; i++) {
							InsertSequence(curPrtJob.previewPageInfo[max - 2].array[curPrtJob.nUp
									- i - 1]);
						}
					}
					AddSequence(MANUAL_DUPLEX_ID, null, 0);
					AddSequence(BLANK_PAGE_ID, curPrtJob.previewPageInfo[max - 1], 1);
					for (int i = max - 2; i > 0; i -= 2) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							InsertSequence(curPrtJob.previewPageInfo[i - 1].array[curPrtJob.nUp
									- j - 1]);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a step for page num and pushes it at the list head. With a parent it also stores the
	 * step in parent.array at the 1-based offset, so offset 1 fills cell 0. Lists are therefore
	 * built from the last step to the first.
	 */
	private void AddSequence(int num, PageInfo parent, int offset) {
		PageSequence temp = new PageSequence();
		temp.pageNum = num;
		if (parent != null) {
			temp.parent = parent;
			parent.array[offset - 1] = temp;
		}
		temp.next = curPrtJob.sequence;
		curPrtJob.sequence = temp;
	}

	/**
	 * Pushes an existing step at the head and overwrites its next link. This reorders steps
	 * without creating new ones.
	 */
	private void InsertSequence(PageSequence pos) {
		pos.next = curPrtJob.sequence;
		curPrtJob.sequence = pos;
	}

	/**
	 * Lays the pages out into previewPageInfo, one PageInfo per printed sheet, and links the cells
	 * into curPrtJob.sequence in print order, then sets printPageCount to the sheet count. There
	 * are three layouts: paired duplex orders 2 and 3, manual duplex with order 0 or 1, and plain
	 * forward or reverse. With a pageArray only entries inside 1..totalPageCount are used, in the
	 * given order; if none qualify, no layout is built.
	 */
	private void SortRenderPageSequence(int totalPage) {
		Log.d("SortRenderPageSequence", "isOrder = " + curPrtJob.isOrder
				+ ", isPrintFront = " + curPrtJob.isPrintFront);
		// Paired layout. Both cells 0 and 1 are written below, so it needs nUp of at least 2.
		if ((curPrtJob.duplexMode == 2 || curPrtJob.duplexMode == 1)
				&& ((curPrtJob.duplexOrder == 2) || (curPrtJob.duplexOrder == 3))) {
			int blankPage = 0;

			Assert(curPrtJob.nUp != 2);

			if (curPrtJob.pageArray == null) {
				int i, pos;
				// Pages are grouped in fours, and each group takes two sheets of two cells. So 5
				// pages give (5+3)/4*2 = 4 sheets with 8 slots, and the 3 spare slots become
				// BLANK_PAGE_JUST_REGISTE_ID.
				int max = (totalPage + 3) / 4 * 2;
				if (curPrtJob.duplexMode == 1
						&& (max % 2 != 0)) {
					blankPage++;
				}
				if (blankPage == 0) {
					curPrtJob.previewPageInfo = new PageInfo[max];
				} else {
					curPrtJob.previewPageInfo = new PageInfo[max + 1];

					curPrtJob.previewPageInfo[max] = new PageInfo();
					curPrtJob.previewPageInfo[max].array = new PageSequence[1];
					curPrtJob.previewPageInfo[max].printPageNum = max + 1;
					AddSequence(BLANK_PAGE_ID,
							curPrtJob.previewPageInfo[max], 1);
				}

				for (i = 0; i < max; i++) {
					curPrtJob.previewPageInfo[i] = new PageInfo();
					curPrtJob.previewPageInfo[i].printPageNum = i + 1;
					curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];

					curPrtJob.previewPageInfo[i].array[0] = new PageSequence();
					curPrtJob.previewPageInfo[i].array[0].parent = curPrtJob.previewPageInfo[i];
					curPrtJob.previewPageInfo[i].array[1] = new PageSequence();
					curPrtJob.previewPageInfo[i].array[1].parent = curPrtJob.previewPageInfo[i];

					// The cell that receives the high page alternates from sheet to sheet, and
					// orders 2 and 3 start on opposite cells.
					if (curPrtJob.duplexOrder == 2) {
						if (i % 2 == 0) {
							pos = 0;
						} else {
							pos = 1;
						}
					} else {
						if (i % 2 == 0) {
							pos = 1;
						} else {
							pos = 0;
						}
					}
					// Sheet i pairs page i+1 with page 2*max - i. With 5 pages and max 4: sheet 0
					// gets a blank (8) and 1, sheet 1 a blank (7) and 2, sheet 2 a blank (6) and
					// 3, and sheet 3 gets 5 and 4.
					if (max * 2 - i <= totalPage) {
						curPrtJob.previewPageInfo[i].array[pos].pageNum = max
								* 2 - i;
					} else {
						curPrtJob.previewPageInfo[i].array[pos].pageNum = BLANK_PAGE_JUST_REGISTE_ID;
					}
					if (i < totalPage) {
						curPrtJob.previewPageInfo[i].array[pos == 0 ? 1 : 0].pageNum = i + 1;
					} else {
						curPrtJob.previewPageInfo[i].array[pos == 0 ? 1 : 0].pageNum = BLANK_PAGE_JUST_REGISTE_ID;
					}
				}
			} else {
				int[] finalPageArray = null;
				int arrayCount = 0;
				// Only entries inside 1..totalPageCount count. When all qualify the caller's array
				// is used as is; when none do, finalPageArray stays null. With 5 pages, {3, 0, 9,
				// 2} becomes {3, 2}.
				for (int i = 0; i < curPrtJob.pageArray.length; i++) {
					if (curPrtJob.pageArray[i] > 0
							&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {
						arrayCount++;
					}
				}
				if (arrayCount == curPrtJob.pageArray.length) {
					finalPageArray = curPrtJob.pageArray;
				} else if (arrayCount != 0) {
					int temp = 0;
					finalPageArray = new int[arrayCount];
					for (int i = 0; i < curPrtJob.pageArray.length; i++) {
						if (curPrtJob.pageArray[i] > 0
								&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {

							finalPageArray[temp++] = curPrtJob.pageArray[i];
						}
					}
				}
				if (finalPageArray != null) {
					int i, pos;
					int max = (arrayCount + 3) / 4 * 2;
					if (curPrtJob.duplexMode == 1
							&& (max % 2 != 0)) {
						blankPage++;
					}
					if (blankPage == 0) {
						curPrtJob.previewPageInfo = new PageInfo[max];
					} else {
						curPrtJob.previewPageInfo = new PageInfo[max + 1];

						curPrtJob.previewPageInfo[max] = new PageInfo();
						curPrtJob.previewPageInfo[max].array = new PageSequence[1];
						curPrtJob.previewPageInfo[max].printPageNum = max + 1;
						AddSequence(BLANK_PAGE_ID,
								curPrtJob.previewPageInfo[max], 1);
					}

					for (i = 0; i < max; i++) {
						curPrtJob.previewPageInfo[i] = new PageInfo();
						curPrtJob.previewPageInfo[i].printPageNum = i + 1;
						curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];

						curPrtJob.previewPageInfo[i].array[0] = new PageSequence();
						curPrtJob.previewPageInfo[i].array[0].parent = curPrtJob.previewPageInfo[i];
						curPrtJob.previewPageInfo[i].array[1] = new PageSequence();
						curPrtJob.previewPageInfo[i].array[1].parent = curPrtJob.previewPageInfo[i];

						if (curPrtJob.duplexOrder == 2) {
							if (i % 2 == 0) {
								pos = 0;
							} else {
								pos = 1;
							}
						} else {
							if (i % 2 == 0) {
								pos = 1;
							} else {
								pos = 0;
							}
						}
						// The same pairing over the filtered list, indexed from 0: sheet i gets
						// finalPageArray[i] and finalPageArray[2*max - i - 1].
						if (max * 2 - i <= arrayCount) {
							curPrtJob.previewPageInfo[i].array[pos].pageNum = finalPageArray[max * 2
									- i - 1];
						} else {
							curPrtJob.previewPageInfo[i].array[pos].pageNum = BLANK_PAGE_JUST_REGISTE_ID;
						}
						if (i < arrayCount) {
							curPrtJob.previewPageInfo[i].array[pos == 0 ? 1
									: 0].pageNum = finalPageArray[i];
						} else {
							curPrtJob.previewPageInfo[i].array[pos == 0 ? 1
									: 0].pageNum = BLANK_PAGE_JUST_REGISTE_ID;
						}
					}
				}
			}

			// Duplex mode 2, or emulator 4, links the cells directly. Manual duplex hands the
			// sheets to ResortForManualDuplex instead.
			if (curPrtJob.previewPageInfo != null) {
				curPrtJob.sequence = null;
				if (curPrtJob.duplexMode == 2
						|| curPrtJob.printEmulator == 4) {
					if (curPrtJob.isOrder) {
						// Sheets are pushed from the last one backwards, each sheet's cells in
						// reverse, so the list starts at sheet 1, cell 0.
						for (int i = curPrtJob.previewPageInfo.length - 1; i >= 0; i--) {
							for (int j = 0; j < 2; j++) {
								InsertSequence(curPrtJob.previewPageInfo[i].array[1
										- j]);
							}
						}
					} else {
						// With 4 sheets the pushes are indices 2, 3, 0, 1, so the list prints 1,
						// 0, 3, 2. Pairs keep their order, but within each pair the second sheet
						// comes first. The loop reads index i-1, so it expects an even sheet
						// count.
						for (int i = curPrtJob.previewPageInfo.length - 1; i >= 0; i -= 2) {
							for (int j = 0; j < 2; j++) {
								InsertSequence(curPrtJob.previewPageInfo[i - 1].array[1
										- j]);
							}
							for (int j = 0; j < 2; j++) {
								InsertSequence(curPrtJob.previewPageInfo[i].array[1
										- j]);
							}
						}
					}
				} else {
					// An odd sheet count gets a pad so both passes of manual duplex cover the same
					// number of sheets.
					if (curPrtJob.previewPageInfo.length % 2 != 0) {
						blankPage++;
					}
					ResortForManualDuplex(blankPage, 0);
				}
			}
		} else if (curPrtJob.printEmulator != 4
				&& (curPrtJob.duplexMode == 1)
				&& (curPrtJob.duplexOrder == 0 || curPrtJob.duplexOrder == 1)) {
			// Manual duplex with ordinary n-up. Sheets are filled forward, an odd sheet count gets
			// a one-cell blank sheet, and ResortForManualDuplex then fixes the print order.
			if (curPrtJob.pageArray == null) {
				int blankPage = 0;
				// With 7 pages at nUp 2, n is 3 full sheets and mod is 1 page on a fourth sheet.
				// Four sheets is even, so no blank sheet is added.
				int mod = totalPage % curPrtJob.nUp;
				int n = totalPage / curPrtJob.nUp;
				if (mod != 0) {
					if ((n + 1) % 2 != 0) {
						blankPage++;
					}
					if (blankPage == 0) {
						curPrtJob.previewPageInfo = new PageInfo[n + 1];

						curPrtJob.previewPageInfo[n] = new PageInfo();
						curPrtJob.previewPageInfo[n].array = new PageSequence[mod];
						curPrtJob.previewPageInfo[n].printPageNum = n + 1;

						for (int i = 0; i < n; i++) {
							curPrtJob.previewPageInfo[i] = new PageInfo();
							curPrtJob.previewPageInfo[i].printPageNum = i + 1;
							curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
						}
						// These pushes mainly fill the partial sheet's cells, last page at the
						// highest offset. ResortForManualDuplex rebuilds the list from the cells
						// afterwards.
						for (int j = 0; j < mod; j++) {
							AddSequence(totalPage - j,
									curPrtJob.previewPageInfo[n], mod - j);
						}
					} else {
						curPrtJob.previewPageInfo = new PageInfo[n + 2];

						curPrtJob.previewPageInfo[n + 1] = new PageInfo();
						curPrtJob.previewPageInfo[n + 1].array = new PageSequence[1];
						curPrtJob.previewPageInfo[n + 1].printPageNum = n + 2;
						AddSequence(BLANK_PAGE_ID,
								curPrtJob.previewPageInfo[n + 1], 1);

						curPrtJob.previewPageInfo[n] = new PageInfo();
						curPrtJob.previewPageInfo[n].array = new PageSequence[mod];
						curPrtJob.previewPageInfo[n].printPageNum = n + 1;

						for (int i = 0; i < n; i++) {
							curPrtJob.previewPageInfo[i] = new PageInfo();
							curPrtJob.previewPageInfo[i].printPageNum = i + 1;
							curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
						}
						for (int j = 0; j < mod; j++) {
							AddSequence(totalPage - j,
									curPrtJob.previewPageInfo[n], mod - j);
						}
					}
				} else {
					if (n % 2 != 0) {
						blankPage++;
					}
					if (blankPage == 0) {
						curPrtJob.previewPageInfo = new PageInfo[n];
						for (int i = 0; i < n; i++) {

							curPrtJob.previewPageInfo[i] = new PageInfo();
							curPrtJob.previewPageInfo[i].printPageNum = i + 1;
							curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
						}
					} else {
						curPrtJob.previewPageInfo = new PageInfo[n + 1];

						curPrtJob.previewPageInfo[n] = new PageInfo();
						curPrtJob.previewPageInfo[n].array = new PageSequence[1];
						curPrtJob.previewPageInfo[n].printPageNum = n + 1;
						AddSequence(BLANK_PAGE_ID,
								curPrtJob.previewPageInfo[n], 1);

						for (int i = 0; i < n; i++) {

							curPrtJob.previewPageInfo[i] = new PageInfo();
							curPrtJob.previewPageInfo[i].printPageNum = i + 1;
							curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
						}
					}
				}
				// Full sheet i-1 receives pages nUp*(i-1)+1 to nUp*i. With nUp 2 and i 3, page 6
				// goes to offset 2 (cell 1) and page 5 to offset 1 (cell 0).
				for (int i = n; i > 0; i--) {
					for (int j = 0; j < curPrtJob.nUp; j++) {
						AddSequence(curPrtJob.nUp * i - j,
								curPrtJob.previewPageInfo[i - 1], curPrtJob.nUp
										- j);
					}
				}

				ResortForManualDuplex(blankPage, mod);
			} else {
				int[] finalPageArray = null;
				int arrayCount = 0;
				for (int i = 0; i < curPrtJob.pageArray.length; i++) {
					if (curPrtJob.pageArray[i] > 0
							&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {
						arrayCount++;
					}
				}
				if (arrayCount == curPrtJob.pageArray.length) {
					finalPageArray = curPrtJob.pageArray;
				} else if (arrayCount != 0) {
					int temp = 0;
					finalPageArray = new int[arrayCount];
					for (int i = 0; i < curPrtJob.pageArray.length; i++) {
						if (curPrtJob.pageArray[i] > 0
								&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {

							finalPageArray[temp++] = curPrtJob.pageArray[i];
						}
					}
				}
				if (finalPageArray != null) {
					int blankPage = 0;
					int mod = arrayCount % curPrtJob.nUp;
					int n = arrayCount / curPrtJob.nUp;
					if (mod != 0) {
						if ((n + 1) % 2 != 0) {
							blankPage++;
						}
						if (blankPage == 0) {
							curPrtJob.previewPageInfo = new PageInfo[n + 1];

							curPrtJob.previewPageInfo[n] = new PageInfo();
							curPrtJob.previewPageInfo[n].array = new PageSequence[mod];
							curPrtJob.previewPageInfo[n].printPageNum = n + 1;

							for (int i = 0; i < n; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
							for (int j = 0; j < mod; j++) {
								AddSequence(finalPageArray[arrayCount - j - 1],
										curPrtJob.previewPageInfo[n], mod - j);
							}
						} else {
							curPrtJob.previewPageInfo = new PageInfo[n + 2];

							curPrtJob.previewPageInfo[n + 1] = new PageInfo();
							curPrtJob.previewPageInfo[n + 1].array = new PageSequence[1];
							curPrtJob.previewPageInfo[n + 1].printPageNum = n + 2;

							curPrtJob.previewPageInfo[n] = new PageInfo();
							curPrtJob.previewPageInfo[n].array = new PageSequence[mod];
							curPrtJob.previewPageInfo[n].printPageNum = n + 1;

							for (int i = 0; i < n; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
							for (int j = 0; j < mod; j++) {
								AddSequence(finalPageArray[arrayCount - j - 1],
										curPrtJob.previewPageInfo[n], mod - j);
							}
						}
					} else {
						if (n % 2 != 0) {
							blankPage++;
						}
						if (blankPage == 0) {
							curPrtJob.previewPageInfo = new PageInfo[n];
							for (int i = 0; i < n; i++) {

								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
						} else {
							curPrtJob.previewPageInfo = new PageInfo[n + 1];

							curPrtJob.previewPageInfo[n] = new PageInfo();
							curPrtJob.previewPageInfo[n].array = new PageSequence[1];
							curPrtJob.previewPageInfo[n].printPageNum = n + 1;

							for (int i = 0; i < n; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
						}
					}
					for (int i = n; i > 0; i--) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							AddSequence(finalPageArray[curPrtJob.nUp * i - j
									- 1], curPrtJob.previewPageInfo[i - 1],
									curPrtJob.nUp - j);
						}
					}
					ResortForManualDuplex(blankPage, mod);
				}
			}
		} else {
			// Reverse order. The pad and the partial sheet take the lowest indices and the full
			// sheets follow from the highest pages down. The list prints sheets from index 0
			// upward, so the last pages come out first while each sheet keeps its pages ascending.
			if (!curPrtJob.isOrder) {
				if (curPrtJob.pageArray == null) {
					int adj = 0;
					int blankPage = 0;
					int mod = totalPage % curPrtJob.nUp;
					int n = totalPage / curPrtJob.nUp;
					if (mod != 0) {
						adj = 1;
						// A pad sheet is added only for duplex mode 2 with order 0 or 1 when the
						// sheet count would be odd, which makes the count even.
						if (curPrtJob.printEmulator != 4
								&& (curPrtJob.duplexMode == 2)
								&& (curPrtJob.duplexOrder == 0 || curPrtJob.duplexOrder == 1)
								&& ((n + 1) % 2 != 0)) {
							blankPage++;
						}
						if (blankPage == 0) {
							curPrtJob.previewPageInfo = new PageInfo[n + 1];

							curPrtJob.previewPageInfo[0] = new PageInfo();
							curPrtJob.previewPageInfo[0].array = new PageSequence[mod];
							curPrtJob.previewPageInfo[0].printPageNum = 1;

							for (int i = 1; i <= n; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
						} else {
							curPrtJob.previewPageInfo = new PageInfo[n + 2];

							curPrtJob.previewPageInfo[0] = new PageInfo();
							curPrtJob.previewPageInfo[0].array = new PageSequence[1];
							curPrtJob.previewPageInfo[0].printPageNum = 1;

							curPrtJob.previewPageInfo[1] = new PageInfo();
							curPrtJob.previewPageInfo[1].array = new PageSequence[mod];
							curPrtJob.previewPageInfo[1].printPageNum = 2;

							for (int i = 2; i <= n + 1; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
						}
					} else {
						if (curPrtJob.printEmulator != 4
								&& (curPrtJob.duplexMode == 2)
								&& (curPrtJob.duplexOrder == 0 || curPrtJob.duplexOrder == 1)
								&& (n % 2 != 0)) {
							blankPage++;
						}
						if (blankPage == 0) {
							curPrtJob.previewPageInfo = new PageInfo[n];
							for (int i = 0; i < n; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
						} else {
							curPrtJob.previewPageInfo = new PageInfo[n + 1];

							curPrtJob.previewPageInfo[0] = new PageInfo();
							curPrtJob.previewPageInfo[0].array = new PageSequence[1];
							curPrtJob.previewPageInfo[0].printPageNum = 1;

							for (int i = 1; i < n + 1; i++) {

								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
						}
					}
					// Full sheet i (pages nUp*(i-1)+1 to nUp*i) goes to index n - i + adj +
					// blankPage, counting from the end. With 5 pages at nUp 2 and no pad, pages 1
					// and 2 land at index 2, pages 3 and 4 at index 1, and the partial page 5 at
					// index 0.
					for (int i = 1; i <= n; i++) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							AddSequence(curPrtJob.nUp * i - j,
									curPrtJob.previewPageInfo[n - i + adj
											+ blankPage], curPrtJob.nUp - j);
						}
					}
					// The -1 step is pushed before the partial cells, so it follows them in print
					// order and flushes the partial sheet as a batch of its own. Emulator 4 skips
					// it because its sheets are output by CheckPreviewPage once every cell has a
					// file.
					if (mod != 0) {
						if (curPrtJob.printEmulator != 4) {
							AddSequence(-1, null, 0);
						}
						for (int j = 0; j < mod; j++) {
							AddSequence(totalPage - j,
									curPrtJob.previewPageInfo[blankPage],
									mod - j);
						}
					}
					// Pushed last, so the pad is the first step printed.
					if (blankPage != 0) {
						AddSequence(BLANK_PAGE_ID,
								curPrtJob.previewPageInfo[0], 1);
					}
				} else {
					int[] finalPageArray = null;
					int arrayCount = 0;
					for (int i = 0; i < curPrtJob.pageArray.length; i++) {
						if (curPrtJob.pageArray[i] > 0
								&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {
							arrayCount++;
						}
					}
					if (arrayCount == curPrtJob.pageArray.length) {
						finalPageArray = curPrtJob.pageArray;
					} else if (arrayCount != 0) {
						int temp = 0;
						finalPageArray = new int[arrayCount];
						for (int i = 0; i < curPrtJob.pageArray.length; i++) {
							if (curPrtJob.pageArray[i] > 0
									&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {

								finalPageArray[temp++] = curPrtJob.pageArray[i];
							}
						}
					}
					if (finalPageArray != null) {
						int mod = arrayCount % curPrtJob.nUp;
						int n = arrayCount / curPrtJob.nUp;
						int adj = 0;
						int blankPage = 0;
						if (mod != 0) {
							adj = 1;
							if (curPrtJob.printEmulator != 4
									&& (curPrtJob.duplexMode == 2)
									&& (curPrtJob.duplexOrder == 0 || curPrtJob.duplexOrder == 1)
									&& ((n + 1) % 2 != 0)) {

								blankPage++;
							}
							if (blankPage == 0) {
								curPrtJob.previewPageInfo = new PageInfo[n + 1];

								curPrtJob.previewPageInfo[0] = new PageInfo();
								curPrtJob.previewPageInfo[0].array = new PageSequence[mod];
								curPrtJob.previewPageInfo[0].printPageNum = 1;

								for (int i = 1; i <= n; i++) {
									curPrtJob.previewPageInfo[i] = new PageInfo();
									curPrtJob.previewPageInfo[i].printPageNum = i + 1;
									curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
								}
							} else {
								curPrtJob.previewPageInfo = new PageInfo[n + 2];

								curPrtJob.previewPageInfo[0] = new PageInfo();
								curPrtJob.previewPageInfo[0].array = new PageSequence[1];
								curPrtJob.previewPageInfo[0].printPageNum = 1;

								curPrtJob.previewPageInfo[1] = new PageInfo();
								curPrtJob.previewPageInfo[1].array = new PageSequence[mod];
								curPrtJob.previewPageInfo[1].printPageNum = 2;

								for (int i = 2; i <= n + 1; i++) {
									curPrtJob.previewPageInfo[i] = new PageInfo();
									curPrtJob.previewPageInfo[i].printPageNum = i + 1;
									curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
								}
							}
						} else {
							if (curPrtJob.printEmulator != 4
									&& (curPrtJob.duplexMode == 2)
									&& (curPrtJob.duplexOrder == 0 || curPrtJob.duplexOrder == 1)
									&& (n % 2 != 0)) {

								blankPage++;
							}
							if (blankPage == 0) {
								curPrtJob.previewPageInfo = new PageInfo[n];
								for (int i = 0; i < n; i++) {
									curPrtJob.previewPageInfo[i] = new PageInfo();
									curPrtJob.previewPageInfo[i].printPageNum = i + 1;
									curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
								}
							} else {
								curPrtJob.previewPageInfo = new PageInfo[n + 1];

								curPrtJob.previewPageInfo[0] = new PageInfo();
								curPrtJob.previewPageInfo[0].array = new PageSequence[1];
								curPrtJob.previewPageInfo[0].printPageNum = 1;

								for (int i = 1; i < n + 1; i++) {

									curPrtJob.previewPageInfo[i] = new PageInfo();
									curPrtJob.previewPageInfo[i].printPageNum = i + 1;
									curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
								}
							}
						}
						for (int i = 1; i <= n; i++) {
							for (int j = 0; j < curPrtJob.nUp; j++) {
								AddSequence(
										finalPageArray[curPrtJob.nUp * i - j
												- 1], curPrtJob.previewPageInfo[n
												- i + adj + blankPage],
										curPrtJob.nUp - j);
							}
						}
						if (mod != 0) {
							if (curPrtJob.printEmulator != 4) {
								AddSequence(-1, null, 0);
							}
							for (int j = 0; j < mod; j++) {
								AddSequence(
										finalPageArray[arrayCount - j - 1],
										curPrtJob.previewPageInfo[blankPage],
										mod - j);
							}
						}
						if (blankPage != 0) {
							AddSequence(BLANK_PAGE_ID,
									curPrtJob.previewPageInfo[0], 1);
						}
					}
				}
			} else {
				// Forward order. The partial sheet's cells are pushed first and the full sheets
				// from the last down, which leaves the list in reading order. The partial sheet is
				// last, so the end-of-list flush in GetNextRenderPage sends it and no -1 step is
				// needed.
				if (curPrtJob.pageArray != null) { // order, with pageArray
					int[] finalPageArray = null;
					int arrayCount = 0;
					for (int i = 0; i < curPrtJob.pageArray.length; i++) {
						if (curPrtJob.pageArray[i] > 0
								&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {
							arrayCount++;
						}
					}
					if (arrayCount == curPrtJob.pageArray.length) {
						finalPageArray = curPrtJob.pageArray;
					} else if (arrayCount != 0) {
						int temp = 0;
						finalPageArray = new int[arrayCount];
						for (int i = 0; i < curPrtJob.pageArray.length; i++) {
							if (curPrtJob.pageArray[i] > 0
									&& curPrtJob.pageArray[i] <= curPrtJob.totalPageCount) {

								finalPageArray[temp++] = curPrtJob.pageArray[i];
							}
						}
					}
					if (finalPageArray != null) {
						int mod = arrayCount % curPrtJob.nUp;
						int n = arrayCount / curPrtJob.nUp;
						if (mod != 0) {
							curPrtJob.previewPageInfo = new PageInfo[n + 1];

							curPrtJob.previewPageInfo[n] = new PageInfo();
							curPrtJob.previewPageInfo[n].array = new PageSequence[mod];
							curPrtJob.previewPageInfo[n].printPageNum = n + 1;

							for (int i = 0; i < n; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
							for (int j = 0; j < mod; j++) {
								// With the list {2, 4, 6} at nUp 2, n is 1 and mod is 1, so sheet
								// 0 holds 2 and 4 and sheet 1 holds 6.
								AddSequence(finalPageArray[arrayCount - j - 1],
										curPrtJob.previewPageInfo[n], mod - j);
							}
						} else {
							curPrtJob.previewPageInfo = new PageInfo[n];

							for (int i = 0; i < n; i++) {
								curPrtJob.previewPageInfo[i] = new PageInfo();
								curPrtJob.previewPageInfo[i].printPageNum = i + 1;
								curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
							}
						}
						for (int i = n; i > 0; i--) {
							for (int j = 0; j < curPrtJob.nUp; j++) {
								AddSequence(
										finalPageArray[curPrtJob.nUp * i - j
												- 1], curPrtJob.previewPageInfo[i - 1],
										curPrtJob.nUp - j);
							}
						}
					}
				} else { // order
					// With 5 pages at nUp 2 the sheets are {1,2}, {3,4} and {5}, and the list runs
					// 1, 2, 3, 4, 5.
					int mod = totalPage % curPrtJob.nUp;
					int n = totalPage / curPrtJob.nUp;
					if (mod != 0) {
						curPrtJob.previewPageInfo = new PageInfo[n + 1];

						curPrtJob.previewPageInfo[n] = new PageInfo();
						curPrtJob.previewPageInfo[n].array = new PageSequence[mod];
						curPrtJob.previewPageInfo[n].printPageNum = n + 1;

						for (int i = 0; i < n; i++) {
							curPrtJob.previewPageInfo[i] = new PageInfo();
							curPrtJob.previewPageInfo[i].printPageNum = i + 1;
							curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
						}
						for (int j = 0; j < mod; j++) {
							AddSequence(totalPage - j,
									curPrtJob.previewPageInfo[n], mod - j);
						}
					} else {
						curPrtJob.previewPageInfo = new PageInfo[n];

						for (int i = 0; i < n; i++) {
							curPrtJob.previewPageInfo[i] = new PageInfo();
							curPrtJob.previewPageInfo[i].printPageNum = i + 1;
							curPrtJob.previewPageInfo[i].array = new PageSequence[curPrtJob.nUp];
						}
					}
					for (int i = n; i > 0; i--) {
						for (int j = 0; j < curPrtJob.nUp; j++) {
							AddSequence(curPrtJob.nUp * i - j,
									curPrtJob.previewPageInfo[i - 1], curPrtJob.nUp
											- j);
						}
					}
				}
			}
		}
		// Counts sheets, pads included. 0 makes the init message report ERROR_PRINT_RANGE.
		if (curPrtJob.previewPageInfo != null) {
			curPrtJob.printPageCount = curPrtJob.previewPageInfo.length;
		} else {
			curPrtJob.printPageCount = 0;
		}
	}

	/**
	 * Moves to the next step and requests it. curPageNum 0 starts at the current head; any other
	 * value first advances past the step just handled. A -1 step starts a flush and returns,
	 * leaving message 8 to resume the list. At the end of the list the remaining paths are flushed
	 * with id 7, or the tail is written and the job finishes.
	 */
	private void GetNextRenderPage(int curPageNum) {
		PageSequence pageSeq = null;
		if (curPageNum != 0) {
			Assert(curPageNum != curPrtJob.sequence.pageNum);
			curPrtJob.sequence = curPrtJob.sequence.next;
			if (curPrtJob.sequence != null) {
				if (curPrtJob.sequence.pageNum != -1) {
					pageSeq = curPrtJob.sequence;
				} else {
					// flush the pending n-up pages before going on
					if (!OutPutRemainPagePath(8)) {
						return;
					}
					curPrtJob.sequence = curPrtJob.sequence.next;
					if (curPrtJob.sequence != null) {
						pageSeq = curPrtJob.sequence;
					}
				}
			}
			// The tail is written here only when nothing is pending. Otherwise case 7 writes it
			// after the last batch.
			if (pageSeq == null) {
				if (OutPutRemainPagePath(7)) {
					OutputPrintTail();
					if (curPrtJob.pcl3GuiCollateStream != null) {
						OutputCollatePage();
					} else {
						DocExit();
					}
				}
				return;
			}
		} else {
			if (curPrtJob.sequence != null) {
				pageSeq = curPrtJob.sequence;
			} else {
				Assert(true);
			}
		}
		// Manual-duplex steps have no parent, so the progress text stays as it was for them.
		if (pageSeq != null) {
			if (pageSeq.parent != null) {
				UpdateLoadingDlgMsg("Printing Page " + pageSeq.parent.printPageNum + " ...");
				lastDisplayPageNum = pageSeq.parent.printPageNum;
			}
			RequestDestPage(pageSeq.pageNum);
		}
	}

	/**
	 * Writes a small white PNG as the image for a blank step, 10x20 or 20x10 to match the page's
	 * orientation. It posts the image back as message 2 with the negative id as page number, so
	 * blank steps follow the same path as real pages. The file is named after the id, such as
	 * -2.png, and an older file of that name is replaced.
	 */
	private void PrintBlankPage(int num) {
		Bitmap bmp;
		if (curPrtJob.pixelWH[0] <= curPrtJob.pixelWH[1]) {
			bmp = Bitmap.createBitmap(10, 20, Bitmap.Config.RGB_565);
		} else {
			bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.RGB_565);
		}

		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		String output;

		output = TEMP_DIR + Integer.toString(num) + ".png";
		File file = new File(output);
		String filename = file.getPath();
		boolean isSuccessful = false;
		try {
			if (file.exists() == true) {
				PRT_LOG("BlankPage", filename + " file exsit!!!!!!!!!!!!!!!!!!");
				file.delete();
			}

			if (!file.createNewFile()) {
				isSuccessful = false;
				PRT_LOG("BlankPage", "fail to create file!!!!!!!!!!!" + filename);
			} else {
				FileOutputStream fos = new FileOutputStream(file);
				if (!bmp.compress(Bitmap.CompressFormat.PNG, 0, fos)) {
					isSuccessful = true;
				}
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			Log.e("MyLog", e.toString());
		}
		if (!isSuccessful) {
			Assert(true);
		}
		PostMsg(mainHandler, 2, num, output, 0);
	}

	/**
	 * Stores a rendered page. For emulators other than 4, the path goes into the first free slot.
	 * When the last slot fills or the page is BLANK_PAGE_ID, an output thread starts with
	 * completion id 9; otherwise the next step is requested. For emulator 4, the path is kept on
	 * the step itself and CheckPreviewPage decides whether the sheet is complete.
	 */
	private void RegistePagePath(int curPageNum, String path) {
		if (curPrtJob.printEmulator != 4) {
			for (int i = 0; i < curPrtJob.nUp; i++) {
				if (curPrtJob.nUpPagePath[i] == null) {
					curPrtJob.nUpPagePath[i] = path;
					if (curPageNum == 1) {
						curPrtJob.isPrintFirstPage = true;
					}
				} else {
					continue;
				}

				// At nUp 4, slots 0 to 2 just request the next page and slot 3 starts output. A
				// BLANK_PAGE_ID landing in slot 0 starts output at once, with the other slots
				// still empty.
				if ((i == curPrtJob.nUp - 1) || curPageNum == BLANK_PAGE_ID) {
					Assert(outputDataThread != null);
					outputDataThread = new OutputDataThread(
							curPrtJob.nUpPagePath, curPrtJob, TEMP_DIR,
							printDriver, socket,
							9, curPageNum,
							mainHandler);
					outputDataThread.start();
				} else {
					GetNextRenderPage(curPageNum);
				}
				return;
			}
			// Reached only when every slot was already taken. The path is then not stored, and
			// rendering moves on.
			GetNextRenderPage(curPageNum);
		} else {
			Assert(curPageNum != curPrtJob.sequence.pageNum);
			curPrtJob.sequence.filePath = path;
			curPrtJob.sequence = CheckPreviewPage(curPrtJob.sequence);
			if (curPrtJob.sequence != null) {
				UpdateLoadingDlgMsg("Printing Page "
						+ curPrtJob.sequence.parent.printPageNum + " ...");
				lastDisplayPageNum = curPrtJob.sequence.parent.printPageNum;
				curPrtJob.isBusy = true;
				RequestDestPage(curPrtJob.sequence.pageNum);
			} else {
				StartPreParsing(true);
			}
		}
	}

	/**
	 * Checks the sheet that owns pageSeq. If every cell has a file, it outputs the sheet through
	 * OutputPreviewPage and returns null; otherwise it returns the first cell still missing a
	 * file, so that cell is rendered next. The first-page flag goes to sheet 1 in forward order
	 * and to the last sheet in reverse order.
	 */
	private PageSequence CheckPreviewPage(PageSequence pageSeq) {
		PageInfo pageInfo = pageSeq.parent;
		Assert(pageInfo.previewPagePath != null || pageInfo.array.length == 0);
		boolean isFinished = true;
		int i = 0;
		for (; i < pageInfo.array.length; i++) {
			if (pageInfo.array[i].filePath == null) {
				isFinished = false;
				break;
			}
		}

		if (isFinished) {
			// Sized nUp even for a shorter sheet, so the entries after its cells stay null.
			String[] pageArray = new String[curPrtJob.nUp];
			for (i = 0; i < pageInfo.array.length; i++) {
				pageArray[i] = pageInfo.array[i].filePath;
			}

			boolean isFirst = false;
			if (curPrtJob.isOrder) {
				if (pageInfo.printPageNum == 1) {
					isFirst = true;
				}
			} else {
				if (pageInfo.printPageNum == curPrtJob.printPageCount) {
					isFirst = true;
				}
			}
			OutputPreviewPage(pageInfo, pageArray, isFirst);
			PRT_LOG("CheckPreviewPage",
					"pageInfo.printPageNum = " + pageInfo.printPageNum
							+ " Finished!!");
			return null;
		} else {
			return pageInfo.array[i];
		}
	}

	// returns true when no pending page path is left to output
	private boolean OutPutRemainPagePath(int pro) {
		Assert(curPrtJob.printEmulator == 4);
		boolean isFinish = true;
		// The first filled slot starts one output thread for the whole path array, using the
		// caller's completion id: 7 at the end of the list, 8 at a -1 step.
		for (int i = 0; i < curPrtJob.nUp; i++) {
			if (curPrtJob.nUpPagePath[i] != null) {
				Assert(outputDataThread != null);
				outputDataThread = new OutputDataThread(curPrtJob.nUpPagePath,
						curPrtJob, TEMP_DIR, printDriver, socket, pro, 0,
						mainHandler);
				outputDataThread.start();
				isFinish = false;
				break;
			}
		}
		return isFinish;
	}

	/**
	 * Opens the driver for this job and writes its header stream to header.prt. For emulators
	 * other than 4 the header is read back; for emulator 0 with more than one collated copy it is
	 * also saved as the start of the collate file, so OutputCollatePage can resend the whole job.
	 */
	private void OutputPrintHeader() {
		String output = TEMP_DIR + "header.prt";
		PRT_LOG("OutputPrintHeader", "colorMode = " + curPrtJob.colorMode
				+ ",printEmulator = " + curPrtJob.printEmulator + ",quality = "
				+ curPrtJob.quality + ",mirror = " + curPrtJob.mirror
				+ ",collateCount = " + curPrtJob.collateCount + ",duplex = "
				+ curPrtJob.duplex + ",nUp = " + curPrtJob.nUp + ",nup_order = "
				+ curPrtJob.nup_order + ",nup_border = "
				+ curPrtJob.nup_border + ",nup_orientation = "
				+ curPrtJob.nup_orientation);
		if (!printDriver.DrvOpenPrintDevice(curPrtJob.colorMode,
				curPrtJob.printEmulator, curPrtJob.quality, curPrtJob.mirror,
				curPrtJob.collateCount, curPrtJob.duplex, output,
				curPrtJob.watermarkPNGFile, curPrtJob.watermarkFactor,
				curPrtJob.backgroundPNGFile, curPrtJob.isFitto,
				curPrtJob.backGroundAlphaFactor, TEMP_DIR,
				curPrtJob.printPageCount)) {
			Assert(true);
		}
		// Sheets with several images get their n-up settings one sheet at a time in
		// OutputPreviewPage, where the orientation comes from the first image.
		if (curPrtJob.nUp == 1) {
			printDriver.DrvSetNupParameters(curPrtJob.nUp,
					curPrtJob.nup_order, curPrtJob.nup_border,
					curPrtJob.nup_orientation);
		}
		if (curPrtJob.printEmulator != 4) {
			byte[] data = getBytesFromFile(output);
			if (data == null) {
				Assert(true);
			}
			isHeader = true;

			if (curPrtJob.printEmulator == 0
					&& (curPrtJob.collateCount > 1)) {
				FileOutputStream fos = null;
				try {
					File f = new File(TEMP_DIR + prtContent);
					if (f != null && f.exists()) {
						f.delete();
					}
					// Any old collate file is deleted and a new one opened. The stream is kept on
					// the job so the tail can be appended before OutputCollatePage closes it.
					fos = openStream(TEMP_DIR + prtContent);
					curPrtJob.pcl3GuiCollateStream = fos;
					saveStream(fos, data, 0, data.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs one sheet through the driver into preview_<sheet>.prt. Afterwards the cell images are
	 * deleted and their paths cleared. A driver result of 12 ends the job with
	 * WARNING_LIMIT_VERSION.
	 */
	private void OutputPreviewPage(PageInfo pageInfo, String[] pageArray,
			boolean isFirstpage) {
		String output = TEMP_DIR + "preview_" + pageInfo.printPageNum + ".prt";
		PRT_LOG("OutputPageData", ",curPrtJob.pageSize = " + curPrtJob.pageSize);
		int ret;
		if (pageArray.length != 1) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Only the bounds are decoded, so no pixels are loaded. A first image wider than it is
			// tall gives orientation 1.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pageArray[0], op);
			byte ori;
			if (op.outWidth <= op.outHeight) {
				ori = 0;
			} else {
				ori = 1;
			}
			printDriver.DrvSetNupParameters(curPrtJob.nUp,
					curPrtJob.nup_order, curPrtJob.nup_border,
					ori);
		}
		// When isFirstPage is set, only the sheet CheckPreviewPage marked as first passes 1;
		// otherwise every sheet passes 1.
		if (curPrtJob.isFirstPage) {
			if (isFirstpage) {
				ret = printDriver.DrvOutputPage(pageArray, pageArray.length,
						curPrtJob.copy, output, curPrtJob.pageSize,
						(byte) 1, (byte) 0);
			} else {
				ret = printDriver.DrvOutputPage(pageArray, pageArray.length,
						curPrtJob.copy, output, curPrtJob.pageSize,
						(byte) 0, (byte) 0);
			}
		} else {
			ret = printDriver.DrvOutputPage(pageArray, pageArray.length,
					curPrtJob.copy, output, curPrtJob.pageSize,
					(byte) 1, (byte) 0);
		}
		if (ret != 0) {
			// Result 12 is treated like the limited-version stop. Other non-zero results let the
			// job carry on.
			if (ret == 12) {
				ToastFunc(WARNING_LIMIT_VERSION);
				ExitPrintJob();
				return;
			} else {
				Assert(true);
			}
		}
		if (isPreParsingOpened) {
			pageInfo.previewPagePath = output;
		} else {
			File file = new File(output);
			if (file != null && file.exists()) {
				file.delete();
			}
		}

		// The images are no longer needed once the sheet is output, and the cleared paths make
		// CheckPreviewPage see these cells as unrendered again.
		for (int i = 0; i < pageInfo.array.length; i++) {
			File file = new File(pageInfo.array[i].filePath);
			if (file != null && file.exists()) {
				file.delete();
			}
			pageInfo.array[i].filePath = null;
		}
	}

	/**
	 * Closes the driver, which writes the job's trailing bytes to tail.prt. For emulators other
	 * than 4 the bytes are sent on the socket from the calling thread and appended to the collate
	 * file when one is open.
	 */
	private void OutputPrintTail() {
		String szOutput = TEMP_DIR + "tail.prt";
		printDriver.DrvClosePrintDevice(szOutput);
		if (curPrtJob.printEmulator != 4) {
			byte[] data = getBytesFromFile(szOutput);
			if (data == null) {
				Assert(true);
			}
			socket.WriteData(data, 0, data.length);
			if (curPrtJob.pcl3GuiCollateStream != null) {
				try {
					saveStream(curPrtJob.pcl3GuiCollateStream, data, 0,
							data.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the collate file, then on a new thread resends it in 20480-byte blocks, checking
	 * isDestory between copies and between blocks and stopping at the first non-zero write result.
	 * When done it posts to the main thread, which ends the job through DocExit only if the same
	 * job is still current and not cancelled.
	 */
	private void OutputCollatePage() {
		closeStream(curPrtJob.pcl3GuiCollateStream);
		// Captured so the completion check can tell whether curPrtJob was replaced in the
		// meantime.
		final PrtJobInfo job = curPrtJob;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean writeFail = false;
				try {
					String printerIP = null;
					if (job != null) {
						printerIP = job.ip;
					}
					File f = new File(TEMP_DIR + prtContent);
					if (f != null && f.exists()) {
						InputStream is;
						long totalLength = f.length();
						// Only logged. The file is streamed in blocks, so its length never becomes
						// an array size.
						if (totalLength > Integer.MAX_VALUE) {
							Log.d("OutputCollatePage",
									"file is too large, file.length=="
											+ totalLength);
						}
						Log.d("OutputCollatePage",
								"outputCollatePage contentLength==" + totalLength);
						byte[] buf = null;
						int readLen = 0;
						int collateCount = job.collateCount;
						// Starts at 1, so with collateCount 3 the file is sent two more times.
						for (int temp = 1; temp < collateCount; temp++) {
							int i = temp;
							Log.d("OutputCollatePage", "collateCount=="
									+ collateCount + ", currPrint collate=="
									+ (i + 1));
							if (isDestory || writeFail) {
								break;
							}
							is = new FileInputStream(f);
							// Progress text through message 12 with obj set, for example
							// "Collating All Pages (2) ..." for the first resend.
							PostMsg(mainHandler,
									12, 0,
									"Collating All Pages (" + (i + 1) + ") ...", 0);
							int writeData = 0;
							buf = new byte[SOCKET_WRITE_BLOCK_SIZE];
							while ((readLen = is.read(buf)) > 0) {
								if (isDestory) {
									break;
								}
								int ret = socket.WriteData(buf, 0, readLen);
								if (ret != 0) {
									writeFail = true;
									break;
								}
								writeData += readLen;
								Log.d("OutputCollatePage",
										"totalLength=="+totalLength+", writelength=="+writeData);
							}
							is.close();
						}
					}
					final boolean failed = writeFail;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the main thread, where curPrtJob is written. A cancelled job
							// was already closed by ExitPrintJob, and setting isDestory on a
							// failed write suppresses the finish toast so only ERROR_WRITE_DATA is
							// shown.
							if (curPrtJob != job || isDestory) {
								return;
							}
							if (failed) {
								isDestory = true;
								isWriteDataFail = true;
							}
							DocExit();
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Creates a Printer, runs its SearchAllPrinter and returns it.
	 */
	public Printer SearchAllPrinter() {
		Printer eg_printer = new Printer();
		eg_printer.SearchAllPrinter();
		return eg_printer;
	}

	/**
	 * Probes the address with the same socket used for jobs and returns null when it cannot
	 * connect. The socket is closed again afterwards, so calling this during a job would close
	 * that job's connection.
	 */
	public Printer SearchSpecificPrinter(String ip) {
		if (socket.Connect(ip, 3000) != 0) {
			return null;
		}
		socket.Close();
		Printer eg_printer = new Printer();
		eg_printer.SearchSpecificPrinter(ip);
		return eg_printer;
	}

	/**
	 * Deletes every entry in TEMP_DIR whose name contains .prt. That covers header, tail, preview
	 * and collate files, but not the PNG page images.
	 */
	private void ClearTempDirectory() {
		File tempFolder = new File(TEMP_DIR);
		if (tempFolder.exists() == true) {
			File[] file = new File(TEMP_DIR).listFiles();
			for (File f : file) {
				if (f.getName().indexOf(".prt") >= 0) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Forwards an ERROR_ or WARNING_ id to the warning callback when one was given.
	 */
	private void ToastFunc(int errorId) {
		if (mPrtManageWarningCallBack != null) {
			mPrtManageWarningCallBack.onManageWarning(errorId);
		}
	}

	/**
	 * Dereferences curPrtJob, so it needs a current job. Emulator 4 jobs show no progress text.
	 */
	private void UpdateLoadingDlgMsg(String message) {
		if (curPrtJob.printEmulator == 4) {
			return;
		}
		if (mPrtManageDlgCallBack != null) {
			mPrtManageDlgCallBack.onLoadingDlgShow(message);
		}

	}

	private void CreateCancelingDialog(String message) {

		if (curPrtJob != null) {

		}
	}

	/**
	 * Marks isLoading and shows the text. Emulator 4 is skipped, as in UpdateLoadingDlgMsg.
	 */
	private void SetLoadingStatus(String str) {
		if (curPrtJob.printEmulator == 4) {
			return;
		}
		if (isLoading == false) {
			isLoading = true;
			SetAllFuncEnable(false);
		}

		if (mPrtManageDlgCallBack != null) {
			mPrtManageDlgCallBack.onLoadingDlgShow(str);
		}
	}

	/**
	 * Dismisses the dialog only if SetLoadingStatus showed it. A null job returns early, so the
	 * close message calls this before clearing curPrtJob.
	 */
	private void ClearLoadingStatus() {
		if (curPrtJob == null) {
			return;
		}

		if (curPrtJob.printEmulator == 4) {
			return;
		}
		if (isLoading) {
			isLoading = false;
			SetAllFuncEnable(true);

			if (mPrtManageDlgCallBack != null) {
				mPrtManageDlgCallBack.onLoadingDlgDismiss();
			}
		}
	}

	private void SetAllFuncEnable(boolean isEnable) {

	}

	/**
	 * Picks a 1-based sheet near curPage that has no preview yet, or returns 0. With 5 sheets and
	 * curPage 2: sheet 3 if it lacks one; otherwise, when sheet 1 is done, sheet 4 and then sheet
	 * 1 or 2; when sheet 1 is not done, sheet 1.
	 */
	private int GetPreParsingPageNum(int curPage, boolean isPreParsing) {
		int pageCount = curPrtJob.previewPageInfo.length;
		int preParsingPage = 0;
		int lastPage = curPage - 1;
		int nextPage = curPage + 1;
		if (curPage != pageCount
				&& curPrtJob.previewPageInfo[curPage].previewPagePath == null) {
			preParsingPage = nextPage;
		} else if (curPage == 1
				|| curPrtJob.previewPageInfo[lastPage - 1].previewPagePath != null) {
			int endPage = 0;
			if (nextPage + 1 > pageCount) {
				endPage = pageCount;
			} else {
				endPage = nextPage + 1;
			}
			for (int i = nextPage; i < endPage; i++) {
				if (curPrtJob.previewPageInfo[i].previewPagePath == null) {
					preParsingPage = i + 1;
					break;
				}
			}

			if (preParsingPage == 0) {
				int startPage = 0;
				if (lastPage - 1 - 1 < 0) {
					startPage = 0;
				} else {
					startPage = lastPage - 1 - 1;
				}
				for (int i = startPage; i < curPage; i++) {
					if (curPrtJob.previewPageInfo[i].previewPagePath == null) {
						preParsingPage = i + 1;
						break;
					}
				}
			}
		} else {
			preParsingPage = lastPage;
		}
		// While pre-parsing, the images and previews of sheets more than two away from curPage are
		// deleted and their paths cleared, so those sheets are rendered again when they are
		// needed.
		if (isPreParsing) {
			PageInfo[] previewPage = curPrtJob.previewPageInfo;
			for (int len = 0; len < previewPage.length; len++) {
				if (Math.abs(previewPage[len].printPageNum - curPage) <= 2) {
					continue;
				}
				PageSequence[] seq = previewPage[len].array;
				for (int i = 0; i < seq.length; i++) {
					if (seq[i].filePath != null) {
						File f = new File(seq[i].filePath);
						if (f != null && f.exists()) {
							f.delete();
							System.out.println(" ***Delete Print PageSequence "
									+ seq[i].parent.printPageNum);
						} else {
							System.out
									.println(" if (f.exists())\t  PageSequence == false "
											+ seq[i].filePath);
						}
						seq[i].filePath = null;
					}
				}
				if (previewPage[len].previewPagePath != null) {
					File f = new File(previewPage[len].previewPagePath);
					if (f != null && f.exists()) {
						f.delete();
						System.out.println(" ***Delete Page "
								+ previewPage[len].printPageNum);
					} else {
						System.out.println(" if (f.exists())\tPage   == false "
								+ previewPage[len].previewPagePath);
					}
					previewPage[len].previewPagePath = null;
				}
			}
		}
		return preParsingPage;
	}

	/**
	 * With a printDoc the exit request goes to that object. Otherwise message 3 is posted with
	 * arg1 0, which shows the finish toast unless the job was cancelled or had a range error.
	 */
	private void DocExit() {
		if (curPrtJob.printDoc != null) {
			curPrtJob.printDoc.PrtDocExit();
		} else {
			PostMsg(mainHandler, 3, 0, null, 0);
		}
	}

	/**
	 * Turns a step into work. The manual-duplex marker shows the turn-paper dialog and waits;
	 * blank ids render a white PNG. Real pages are requested from printDoc, or rendered on this
	 * thread by the require callback, whose path is posted as message 2 (arg1 -22 when it returned
	 * null).
	 */
	private void RequestDestPage(int pageNum) {
		if (pageNum == MANUAL_DUPLEX_ID) {
			if (mPrtManageDlgCallBack != null) {
				mPrtManageDlgCallBack.replacePaperDlgShow(mainHandler,
						curPrtJob.isPrintFront);
			}
			return;
		} else if (pageNum == BLANK_PAGE_ID
				|| pageNum == BLANK_PAGE_JUST_REGISTE_ID) {
			PrintBlankPage(pageNum);
		} else {
			if (curPrtJob.printDoc != null) {
				curPrtJob.printDoc.PrtDocRequestPagePngFile(pageNum);
			} else {
				String output = curPrtJob.mRequireCallback
						.RequirePrintDataCallback(curPrtJob.physicalWH,
								curPrtJob.nup_orientation, pageNum,
								curPrtJob.pixelWH, curPrtJob.colorMode);
				if (output != null) {
					PostMsg(mainHandler, 2, pageNum,
							output, 0);
				} else {
					PostMsg(mainHandler, 2, -22,
							output, 0);
				}
			}
		}
	}

	/**
	 * Queues a message, so handler work never runs inside the caller's stack. A delay of 0 still
	 * places it behind messages already pending.
	 */
	private void PostMsg(Handler handle, int msgId, int arg1, Object obj,
			int delayMillis) {
		if (handle == null) {
			return;
		}
		Message m = new Message();
		m.what = msgId;
		m.arg1 = arg1;
		m.obj = obj;
		handle.sendMessageDelayed(m, delayMillis);
	}

	/**
	 * The public fields are the caller's settings. The package-private ones are run state filled
	 * in by StartPrintJob, SortRenderPageSequence and the handler.
	 */
	public class PrtJobInfo {
		public String ip;
		public byte colorMode = 1; /* 0: mono 1: color */
		/**
		 * The default 2 is one of the emulators StartPrintJob accepts.
		 */
		public byte printEmulator = 2;
		/**
		 * Scales the render size, so 2 gives twice the driver default. For emulator 6,
		 * StartPrintJob rewrites the value.
		 */
		public byte quality = 2;
		/**
		 * Index into the driver's default pixel and physical size tables.
		 */
		public byte pageSize = 0;
		public int copy = 1;
		public int port = 9100;
		public String watermarkPNGFile;
		public int watermarkFactor = 50;
		public String backgroundPNGFile;
		public byte mirror = 0;
		/**
		 * When set, copy moves into collateCount at start.
		 */
		public boolean isCollate = false;
		public byte duplex = 2;
		/**
		 * True prints sheets forward; false lays them out last-first.
		 */
		public boolean isOrder = true;
		/**
		 * Images per sheet. The size maths in StartPrintJob has cases for 2, 4, 8 and 16, and
		 * other values above 1 keep the full scale.
		 */
		public byte nUp = 1;
		public byte nup_order = 0;
		public byte nup_border = 0;
		public byte nup_orientation = 0;
		public byte isFitto = 1;
		public boolean isFirstPage = false;
		/**
		 * SortRenderPageSequence treats 1 as manual duplex with a paper-turn pause and 2 as duplex
		 * without one.
		 */
		public byte duplexMode = 0;
		/**
		 * 2 and 3 select the paired layout; 0 and 1 the normal ones.
		 */
		public byte duplexOrder = 0;
		public boolean isPrintFront = false;
		public int backGroundAlphaFactor = 50;

		/**
		 * Render size in pixels after orientation and scaling.
		 */
		private int[] pixelWH = new int[2];
		/**
		 * Page size handed to the page callbacks, with width and height swapped when
		 * nup_orientation is 1.
		 */
		private int[] physicalWH = new int[2];
		public PrtDocInterface printDoc;
		public int[] pageArray;
		boolean isPreParsing;
		boolean isPrintFirstPage;
		boolean isCancel;
		boolean isBusy;
		boolean rangeEror;
		/**
		 * Number of sheets, pads included.
		 */
		int printPageCount;
		/**
		 * One entry per printed sheet, at index printPageNum - 1.
		 */
		PageInfo[] previewPageInfo;
		int totalPageCount;
		/**
		 * Sheet number awaited by CheckWaitingPtr; 0 means none.
		 */
		int waitingPageNum;
		int pageArrayPos;
		/**
		 * 1-based sheet used by CheckWaitingPtr and by pre-parsing.
		 */
		int previewCurrentPage;
		/**
		 * Current step, advanced as pages are handled; null at the end of the list.
		 */
		PageSequence sequence;
		/**
		 * Number of complete copies; 1 unless isCollate was set.
		 */
		int collateCount;
		/**
		 * Open while the emulator 0 collate file is being written. It is closed in
		 * OutputCollatePage or by the close message.
		 */
		FileOutputStream pcl3GuiCollateStream;
		/**
		 * Image paths waiting for the next output batch, one slot per cell.
		 */
		String[] nUpPagePath;
		public DocRequireInterface mRequireCallback;
	}

	/**
	 * One printed sheet: its cells and, when pre-parsing is on, the path of its driver output.
	 */
	class PageInfo {
		int printPageNum; // start from 1 to printPageCount
		String previewPagePath;
		/**
		 * Cells in placement order. The array is shorter than nUp for a partial or pad sheet.
		 */
		PageSequence[] array;
	}

	/**
	 * One step of the print list and, when it has a parent, one cell of that sheet.
	 */
	class PageSequence {
		PageInfo parent;
		/**
		 * Document page number, or a negative marker id.
		 */
		int pageNum;
		/**
		 * Rendered image path for emulator 4, kept until the sheet is output.
		 */
		String filePath;
		PageSequence next;
	}

	/**
	 * Returns null when the file cannot be opened. saveStream and closeStream both accept null.
	 */
	private static FileOutputStream openStream(String filePath) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fos;
	}

	private static void closeStream(FileOutputStream fos) {
		if (fos == null) {
			return;
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception is swallowed, so a failed collate write does not stop the job.
	 */
	private static void saveStream(FileOutputStream fos, byte[] data,
			int offset, int length) {
		if (fos == null) {
			return;
		}
		try {
			fos.write(data, offset, length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}
	}

	/**
	 * Returns null for a null path, a missing file or a read error. The length is cast to int.
	 */
	public static byte[] getBytesFromFile(String filePath) {

		byte[] bytes = null;
		if (filePath != null) {
			try {
				File file = new File(filePath);
				if (file == null || !file.exists()) {
					return bytes;
				}
				InputStream is = new FileInputStream(file);
				long length = file.length();
				bytes = new byte[(int) length];
				int offset = 0;
				int numRead = 0;
				// read may return fewer bytes than asked, so the loop runs until the buffer is
				// full or the stream ends. A short read becomes null through the catch.
				while (offset < bytes.length
						&& (numRead = is
								.read(bytes, offset, bytes.length - offset)) >= 0) {
					offset += numRead;
				}
				if (offset < bytes.length) {
					throw new IOException("Could not completely read file "
							+ file.getName());
				}
				is.close();
			} catch (IOException e) {
				bytes = null;
			}
		}
		return bytes;
	}

	private void Assert(boolean condition) {

	}

	/**
	 * Debug-level log tagged with the method name.
	 */
	private void PRT_LOG(String funcName, String desc) {
		Log.d(funcName, desc);
	}

}
