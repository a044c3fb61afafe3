package in.selrivo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's PDF backend, whose natives Robolectric lacks: each page is drawn on a
 * white bitmap at twice the page size, and writeTo puts each bitmap as one page image into a real
 * PDF with PDFBox.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  @RealObject private PdfDocument real;
  private final List<Bitmap> pages = new ArrayList<>();

  /**
   * Unlike Android's startPage, this version does not check that the previous page was finished or
   * that the document is still open.
   */
  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth() * 2, info.getPageHeight() * 2, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    pages.add(bitmap);
    Canvas canvas = new Canvas(bitmap);
    canvas.scale(2, 2);
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  /**
   * This ignores the page. Android's finishPage throws when given a page that is not the current
   * one.
   */
  @Implementation
  protected void finishPage(PdfDocument.Page page) {}

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    try (PDDocument document = new PDDocument()) {
      for (Bitmap bitmap : pages) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        PDPage page = new PDPage(new PDRectangle(width / 2f, height / 2f));
        document.addPage(page);
        PDImageXObject picture = LosslessFactory.createFromImage(document, image);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.drawImage(picture, 0, 0, width / 2f, height / 2f);
        }
      }
      document.save(out);
    }
  }

  /** Releases the document's close guard, as the real close does once the native side is gone. */
  @Implementation
  protected void close() {
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
  }
}
