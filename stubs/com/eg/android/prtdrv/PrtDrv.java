package com.eg.android.prtdrv;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the printer driver library com.eg.android.prtdrv (native code that renders page
 * images into the printer's language). Plain: it keeps the job settings it is given and writes a
 * PJL job header (the collated copies), each page image as it is, as many times as its copy count,
 * framed by a PJL comment, and the job end with the number of pages, so that every page
 * reaches the printer.
 */
public class PrtDrv {
	public static class Size {
		public int width;
		public int height;

		Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/** Page sizes by PrtJobInfo.pageSize (0 A4, 1 Letter): pixels at 300 dpi and 1/10 mm. */
	public Size[] DefaultPagePixelSize = { new Size(2480, 3508), new Size(2550, 3300) };
	public Size[] DefaultPhysicalSize = { new Size(2100, 2970), new Size(2159, 2794) };

	private static final String UEL = "\u001b%-12345X";

	private int pages = 0;
	private int nUp = 1;

	public boolean DrvOpenPrintDevice(byte colorMode, byte emulator, byte quality, byte mirror,
			int collateCount, byte duplex, String output, String watermarkPNGFile,
			int watermarkFactor, String backgroundPNGFile, byte isFitto,
			int backGroundAlphaFactor, String tempDir, int pageCount) {
		pages = 0;
		return write(output, false, UEL + "@PJL JOB\r\n"
				+ "@PJL SET COPIES=" + collateCount + "\r\n"
				+ "@PJL SET DUPLEX=" + (duplex == 2 ? "OFF" : "ON") + "\r\n"
				+ "@PJL SET RENDERMODE=" + (colorMode == 1 ? "COLOR" : "GRAYSCALE") + "\r\n"
				+ "@PJL COMMENT EMULATOR=" + emulator + " QUALITY=" + quality + "\r\n", null);
	}

	public void DrvSetNupParameters(byte nUp, byte order, byte border, byte orientation) {
		this.nUp = nUp;
	}

	/** Writes one side made of count page images, copy times; 0 when written, 1 when an image can't be read. */
	public int DrvOutputPage(String[] pageFiles, int count, int copy, String output,
			byte pageSize, byte isFirstPage, byte rotate) {
		boolean ok = write(output, false, "", null);
		pages++;
		for (int c = 1; c <= Math.max(copy, 1); c++) {
			for (int i = 0; ok && i < count; i++) {
				ok = write(output, true, "@PJL COMMENT PAGE=" + pages + " CELL=" + (i + 1) + "/" + nUp
						+ " SIZE=" + new java.io.File(pageFiles[i]).length() + " COPY=" + c + "\r\n", pageFiles[i]);
			}
		}
		return ok ? 0 : 1;
	}

	public void DrvClosePrintDevice(String output) {
		write(output, false, UEL + "@PJL COMMENT PAGES=" + pages + "\r\n@PJL EOJ\r\n" + UEL, null);
	}

	private static boolean write(String output, boolean append, String text, String file) {
		try (OutputStream os = new FileOutputStream(output, append)) {
			os.write(text.getBytes("ISO-8859-1"));
			if (file != null) {
				try (FileInputStream is = new FileInputStream(file)) {
					byte[] b = new byte[8192];
					for (int n; (n = is.read(b)) > 0;)
						os.write(b, 0, n);
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
