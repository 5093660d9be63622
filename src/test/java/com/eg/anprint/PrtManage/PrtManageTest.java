package com.eg.anprint.PrtManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.eg.loopback.LoopbackPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The README example: find the loopback printer, print two copies of two pages to it. */
@RunWith(RobolectricTestRunner.class)
public class PrtManageTest {
	private final List<Integer> warnings = new ArrayList<Integer>();
	private boolean exited;

	private PrtManage manager(Application app) {
		return new PrtManage(app, new PrtManage.prtManageExitCallBack() {
			public void onManageExit() {
				exited = true;
			}
		}, null, new PrtManage.prtManageWarningCallBack() {
			public void onManageWarning(int id) {
				warnings.add(id);
			}
		});
	}

	private static File page(File dir, int n, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(62, 88, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = new File(dir, "page" + n + ".png");
		try (FileOutputStream os = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return f;
	}

	@Test
	public void printsTwoPagesToTheLoopbackPrinter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (LoopbackPrinter printer = new LoopbackPrinter(0, null)) {
			PrtManage pm = manager(app);
			Printer found = pm.SearchAllPrinter(); // SearchSpecificPrinter would need the printer on port 9100
			assertEquals("127.0.0.1", found.item[0].ip);
			assertEquals(Printer.LASERJET_PCL_SUPPORTED, found.item[0].emulator); // from CMD:PCLXL

			final File[] pages = { page(app.getCacheDir(), 1, Color.RED), page(app.getCacheDir(), 2, Color.BLUE) };
			final List<Integer> asked = new ArrayList<Integer>();
			PrtManage.PrtJobInfo job = pm.getFastSetting("127.0.0.1", (byte) found.item[0].emulator, false,
					new DocRequireInterface() {
						public int RequireDocTotalPageNumberCallback(int[] physicalWH, byte orientation) {
							return pages.length;
						}

						public String RequirePrintDataCallback(int[] physicalWH, byte orientation, int pageNum,
								int[] pixelWH, byte colorMode) {
							asked.add(pageNum);
							return pages[pageNum - 1].getPath();
						}
					});
			job.port = found.item[0].m_portinfo.port;
			job.copy = 2;
			assertTrue(pm.StartPrintJob(job));
			for (int i = 0; i < 500 && !exited; i++) {
				Thread.sleep(5);
				shadowOf(Looper.getMainLooper()).idle();
			}

			assertTrue(exited);
			assertEquals("[1, 2]", asked.toString());
			assertEquals("[" + PrtManage.WARNING_FINISH_PRINTING + "]", warnings.toString());
			List<byte[]> jobs = printer.awaitJobs(1, 5000);
			assertEquals(1, jobs.size());
			String data = new String(jobs.get(0), "ISO-8859-1");
			assertTrue(data.startsWith("\u001b%-12345X@PJL JOB"));
			int page1 = data.indexOf("PAGE=1 CELL=1/1 SIZE=" + pages[0].length() + " COPY=1");
			assertTrue(data, -1 < page1 && page1 < data.indexOf("PAGE=1 CELL=1/1 SIZE=" + pages[0].length() + " COPY=2"));
			assertTrue(data, data.indexOf("COPY=2") < data.indexOf("PAGE=2 CELL=1/1") && data.contains("PAGE=2 CELL=1/1 SIZE=" + pages[1].length() + " COPY=2"));
			assertTrue(data, data.endsWith("PAGES=2\r\n@PJL EOJ\r\n\u001b%-12345X"));
		}
	}

	@Test
	public void printerThatIsNotThereIsReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int port;
		try (LoopbackPrinter gone = new LoopbackPrinter(0, null)) {
			port = gone.getPort();
		}
		PrtManage pm = manager(app);
		PrtManage.PrtJobInfo job = pm.getFastSetting("127.0.0.1", (byte) Printer.LASERJET_PCL_SUPPORTED, true, null);
		job.port = port;
		assertFalse(pm.StartPrintJob(job));
		assertEquals("[" + PrtManage.ERROR_IP_CONNECT + "]", warnings.toString());
	}
}
