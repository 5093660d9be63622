// Stand-in for the PDFNet PDF rendering library (pdftron): the document view. It renders the
// pages with Android's PdfRenderer (when the platform can, else with PDFBox) into a column of images.
package pdftron.PDF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import pdftron.Common.PDFNetException;

public class PDFViewCtrl extends ScrollView {

	private final LinearLayout pages;
	private PDFDoc doc;
	private boolean paused;

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		pages = new LinearLayout(context);
		pages.setOrientation(LinearLayout.VERTICAL);
		addView(pages);
	}

	public void setDoc(PDFDoc doc) throws PDFNetException {
		this.doc = doc;
		pages.removeAllViews();
		if (doc == null) {
			return;
		}
		try {
			File f = File.createTempFile("doc", ".pdf", getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(f);
			out.write(doc.getData());
			out.close();
			try {
				PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
				for (int i = 0; i < renderer.getPageCount(); i++) {
					PdfRenderer.Page page = renderer.openPage(i);
					Bitmap bm = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
					bm.eraseColor(Color.WHITE);
					page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					page.close();
					addPage(bm);
				}
				renderer.close();
			} catch (Throwable platformCannot) {
				// under the JVM, Android's PdfRenderer has no native side: PDFBox draws the pages
				PDDocument pdf = PDDocument.load(doc.getData());
				PDFRenderer renderer = new PDFRenderer(pdf);
				for (int i = 0; i < pdf.getNumberOfPages(); i++) {
					BufferedImage image = renderer.renderImage(i, 2);
					int w = image.getWidth();
					int h = image.getHeight();
					addPage(Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888));
				}
				pdf.close();
			}
			f.delete();
		} catch (Exception e) {
			throw new PDFNetException("cannot render the document", e);
		}
	}

	private void addPage(Bitmap bm) {
		ImageView iv = new ImageView(getContext());
		iv.setAdjustViewBounds(true);
		iv.setImageBitmap(bm);
		pages.addView(iv);
	}

	public PDFDoc getDoc() {
		return doc;
	}

	public void purgeMemory() {
		if (paused) {
			pages.removeAllViews();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		pages.removeAllViews();
		doc = null;
	}
}
