// Stand-in for the PDFNet PDF rendering library (pdftron): a document, read whole from a stream.
package pdftron.PDF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pdftron.Common.PDFNetException;

public class PDFDoc {

	private final byte[] data;

	public PDFDoc(InputStream in) throws PDFNetException, IOException {
		if (in == null) {
			throw new PDFNetException("no document");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		data = out.toByteArray();
		if (data.length < 5 || !new String(data, 0, 5, "ISO-8859-1").equals("%PDF-")) {
			throw new PDFNetException("not a PDF document");
		}
	}

	public byte[] getData() {
		return data;
	}
}
