// Stand-in for the PDFNet PDF rendering library (pdftron): its start-up. Keeps the resource and
// key it is given; the documents are then shown by the PDFViewCtrl stand-in.
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

	private static int resourceId;
	private static String licenseKey;

	public static void initialize(Context context, int resId, String key) throws PDFNetException {
		if (context == null) {
			throw new PDFNetException("no context");
		}
		resourceId = resId;
		licenseKey = key;
	}
}
