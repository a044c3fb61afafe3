/*
 * Tests the share step on its own, by calling MainActivity.share on an activity whose launch check
 * has already failed. Each test builds an invoice request as JSON and shares it. It takes the PDF
 * URI from the chooser intent that share starts, reads the PDF back through the content resolver,
 * and checks its pages with PDFBox. Under Robolectric the pages come from ShadowPdfDocument. That
 * shadow stores each page as a single bitmap image at twice the page size, which is why the logo
 * test can sample pixels from the first image on the page.
 */
package in.selrivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Starts behind the launch check, at MainActivity's share step. */
@RunWith(RobolectricTestRunner.class)
public class DocumentShareTest {
  /**
   * Built with a bare MAIN intent, so there is no proof and onCreate stops at the failed check.
   * The activity is not finished and nothing has been started yet. JUnit creates a new test
   * instance for each test, so each test gets its own activity.
   */
  private final MainActivity activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));

  /**
   * An 8 by 8 solid red PNG as a data URI. It serves as both the logo and the UPI QR code, so any
   * red pixel in those areas comes from one of them.
   */
  private static String redPng() {
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
  }

  private static JSONObject request(int items, JSONObject item) throws Exception {
    JSONArray list = new JSONArray();
    // Each item is copied through toString, so adding a description changes only the copy and
    // never the shared template. Every description is long enough to wrap onto a second line,
    // which makes each row two lines tall.
    for (int i = 0; i < items; i++) list.put(new JSONObject(item.toString()).put("description", "Item " + i + " with a description long enough to wrap onto a second line"));
    // The totals are fixed numbers, not computed from the items. One item of 2 × 120.5 gives 241,
    // which matches the subtotal.
    return new JSONObject()
        .put("company", new JSONObject().put("name", "Acme Traders").put("gstin", "29ABCDE1234F1Z5").put("logo_data", redPng())
            .put("upi_id", "acme@upi").put("upi_qr_data", redPng()).put("bank_details", "Bank 1234"))
        .put("client", new JSONObject().put("name", "Ravi"))
        .put("document", new JSONObject().put("invoice_number", "INV-1").put("quote_number", "Q-1").put("sale_type", "counter")
            .put("date", "2026-12-16").put("items", list).put("subtotal", 241).put("total", 241).put("paid_amount", 100).put("balance", 141));
  }

  private static JSONObject item() throws Exception {
    return new JSONObject().put("quantity", 2).put("unit_name", "box").put("unit_price", 120.5).put("tax_rate", 12).put("total", 241);
  }

  /** Shares the request and reads the PDF back through the shared URI. */
  private PDDocument shared(JSONObject request) throws Exception {
    // Each test has its own data dir, while FileProvider keeps the paths it found first.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity.share(request);
    // The started activity is the chooser. Its EXTRA_INTENT carries the ACTION_SEND intent that
    // share built.
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("application/pdf", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading the file back through the URI exercises the FileProvider path as well as the file
    // itself. The caller owns the returned PDDocument and closes it with try-with-resources.
    try (InputStream in = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
      return Loader.loadPDF(in.readAllBytes());
    }
  }

  @Test
  public void sharesAnInvoiceWithItsLogo() throws Exception {
    JSONObject request = request(1, item());
    // Adds the optional return, refund, credit, notes and terms fields, so they are drawn and the
    // invoice must still fit on one page.
    request.getJSONObject("document").put("returned_amount", 41).put("refunded_amount", 10).put("credit_balance", 5)
        .put("notes", "Thanks").put("terms", "Net 7");
    try (PDDocument pdf = shared(request)) {
      assertEquals(1, pdf.getNumberOfPages());
      PDResources resources = pdf.getPage(0).getResources();
      // Takes the first XObject on the page. With the shadow, that is the whole page rendered as
      // one image, not the logo itself.
      BufferedImage page = ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next())).getImage();
      // The logo fills the 58 pt square at the top left; the page image is drawn at twice the size.
      assertEquals(0xffff0000, page.getRGB(2 * 60, 2 * 60));
    }
  }

  @Test
  public void aLongInvoiceBreaksAcrossPages() throws Exception {
    // Twenty-five items, each two lines tall, are more than one page holds. The test only checks
    // that the PDF has more than one page, not how many.
    try (PDDocument pdf = shared(request(25, item()))) {
      assertTrue(pdf.getNumberOfPages() > 1);
    }
  }

  @Test
  public void sharesAQuotation() throws Exception {
    try (PDDocument pdf = shared(request(1, item()).put("quotation", true))) {
      assertEquals(1, pdf.getNumberOfPages());
    }
  }

  @Test
  public void sharesAPharmacyInvoiceWithoutQuantities() throws Exception {
    // Gives the item the print_ fields that pharmacy layouts use, such as batch, expiry and MRP.
    // The ordinary quantity, unit and price fields are kept too.
    JSONObject item = item().put("batch_number", "B12").put("expiry_date", "2027-06").put("mrp", 130)
        .put("print_name", "Paracetamol 500").put("print_details", new JSONArray().put("Strip of 10"))
        .put("print_lots", "B12 · 06/27").put("print_mrp", "130.00");
    // showQuantity set to false exercises the layout without a quantity column. The test checks
    // only that the result still fits on one page.
    JSONObject pharmacy = new JSONObject().put("enabled", true).put("showQuantity", false).put("seller", "DL-20B-1")
        .put("buyer", "DL-21B-2").put("dispatch", new JSONArray().put("Van 7").put("LR 55"))
        .put("taxLines", new JSONArray().put("CGST 6%: 14.46").put("SGST 6%: 14.46"));
    try (PDDocument pdf = shared(request(1, item).put("pharmacy", pharmacy))) {
      assertEquals(1, pdf.getNumberOfPages());
    }
  }
}
