// Stand-in for the PDFNet PDF rendering library (pdftron): its exception.
package pdftron.Common;

public class PDFNetException extends Exception {

	public PDFNetException(String message) {
		super(message);
	}

	public PDFNetException(String message, Throwable cause) {
		super(message, cause);
	}
}
