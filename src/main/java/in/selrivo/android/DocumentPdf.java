/*
 * Draws an invoice, quotation or counter-sale document from a JSON request onto numbered 595 by
 * 842 point pages of an Android PdfDocument, then writes it to a file. write builds the renderer,
 * and render walks down the page in a fixed order: company header, bill-to box, optional dispatch
 * note, item table, totals, notes and terms, payment details, then signatory. Every drawing helper
 * shares one TextPaint, the current page and canvas, and a vertical cursor y. ensure, newPage and
 * finishPage handle page breaks, and finishPage stamps the footer on each page.
 */
package in.selrivo.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders an invoice or quotation onto A4 pages of a {@link PdfDocument}.
 */
final class DocumentPdf implements AutoCloseable {
    /**
     * Margins in PDF points. The usable width RIGHT - LEFT is 523, and BOTTOM leaves room below
     * for the footer rule at 801 and footer text at 807.
     */
    private static final int LEFT = 36, RIGHT = 559, TOP = 36, BOTTOM = 784;
    private static final int INK = Color.rgb(23, 32, 51), MUTED = Color.rgb(82, 96, 120);
    /**
     * Both width tables sum to 523, so the table spans exactly LEFT to RIGHT. The QTY column is
     * index 1 here and index 2 in the pharmacy layout, which visibleCells and tableWidths rely on.
     */
    private static final int[] WIDTHS = { 190, 50, 80, 50, 45, 108 };
    private static final String[] HEADERS = { "DESCRIPTION", "QTY", "RATE", "DISC.", "TAX", "AMOUNT" };
    private static final int[] PHARMACY_WIDTHS = { 137, 94, 40, 54, 56, 37, 34, 71 };
    private static final String[] PHARMACY_HEADERS = { "ITEM", "BATCH / EXPIRY", "QTY", "MRP*", "RATE", "DISC.", "TAX", "AMOUNT" };

    private final PdfDocument pdf = new PdfDocument();
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Formats amounts with the en-IN locale's grouping, fixed to two decimals by the constructor.
     * money prefixes the currency symbol.
     */
    private final NumberFormat amount = NumberFormat.getNumberInstance(new Locale("en", "IN"));
    private final JSONObject data, company, pharmacy, client;
    private final boolean quotation, pharmacyLayout;
    /**
     * Drawing state shared by all helpers. page is null between pages, y is the top of the next
     * thing drawn, and pageNumber counts pages started.
     */
    private PdfDocument.Page page; private Canvas canvas; private float y; private int pageNumber;

    /**
     * document and company must be present because getJSONObject throws otherwise. pharmacy and
     * client fall back to empty objects, so later lookups yield "" or their defaults.
     */
    private DocumentPdf(JSONObject request) throws JSONException {
        data = request.getJSONObject("document");
        company = request.getJSONObject("company");
        quotation = request.optBoolean("quotation");
        pharmacy = request.optJSONObject("pharmacy") == null ? new JSONObject() : request.getJSONObject("pharmacy");
        pharmacyLayout = pharmacy.optBoolean("enabled");
        client = request.optJSONObject("client") == null ? new JSONObject() : request.getJSONObject("client");
        amount.setMinimumFractionDigits(2); amount.setMaximumFractionDigits(2);
    }

    /**
     * Closing the resource finishes any open page and closes the PdfDocument before the catch
     * runs. Any failure then deletes the partly written destination and rethrows.
     */
    static void write(File destination, JSONObject request) throws Exception {
        try (DocumentPdf document = new DocumentPdf(request)) {
            document.render();
            try (FileOutputStream output = new FileOutputStream(destination)) { document.pdf.writeTo(output); }
        } catch (Exception error) { destination.delete(); throw error; }
    }

    /**
     * Missing keys and JSON null both give "", so callers only ever test for emptiness.
     */
    private String value(JSONObject object, String key) { return object.isNull(key) ? "" : object.optString(key, ""); }
    /**
     * Reads the client object first, then the document's prefixed copy. For example,
     * contact("email") falls back to data.client_email.
     */
    private String contact(String field) { String value = value(client, field); return value.isEmpty() ? value(data, "client_" + field) : value; }
    /**
     * A negated zero discount arrives as -0.0, which equals 0 and is replaced by 0D, so it prints
     * as "₹ 0.00" rather than with a minus sign.
     */
    private String money(double value) {
        return company.optString("currency_symbol", "₹") + " "
                + amount.format(value == 0 ? 0D : value);
    }

    /**
     * Resets every paint property on each call, so alignment or colour from an earlier draw cannot
     * leak into the next one.
     */
    private void font(float size, boolean bold, int color) {
        paint.setTextSize(size); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setColor(color); paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Wraps with the same paint metrics used for drawing, so the lines fit their column when
     * drawn. Line ends include the newline, which is stripped. Empty text yields zero lines, so it
     * adds no height anywhere.
     */
    private String[] lines(String text, float maxWidth, float size, boolean bold) {
        if (text.isEmpty()) return new String[0]; font(size, bold, INK);
        StaticLayout block = StaticLayout.Builder.obtain(text, 0, text.length(), paint, (int)maxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build();
        String[] result = new String[block.getLineCount()];
        for (int i = 0; i < result.length; i++) result[i] = text.substring(block.getLineStart(i), block.getLineEnd(i)).replaceAll("[\\r\\n]+$", "");
        return result;
    }

    /**
     * top is the top of the text line. ascent is negative, so the baseline lands one ascent below
     * top and callers can position by top edge.
     */
    private void text(String value, float x, float top, float size, boolean bold, int color, boolean rightAlign) {
        font(size, bold, color); paint.setTextAlign(rightAlign ? Paint.Align.RIGHT : Paint.Align.LEFT);
        canvas.drawText(value, x, top - paint.ascent(), paint);
    }

    private void rule(float atY) { paint.setColor(Color.rgb(223, 228, 236)); paint.setStrokeWidth(.6f); canvas.drawLine(LEFT, atY, RIGHT, atY, paint); }

    /**
     * Returns early when no page is open, so calling it a second time does nothing. Only the first
     * wrapped line of the footer, within 425 points, is printed.
     */
    private void finishPage() {
        if (page == null) return; rule(801); String footer = value(company, "invoice_footer");
        String[] lines = lines(footer.isEmpty() ? "Thank you for your business!" : footer, 425, 7, false);
        if (lines.length > 0) text(lines[0], LEFT, 807, 7, false, MUTED, false);
        text("Page " + pageNumber, RIGHT, 807, 7, false, MUTED, true); pdf.finishPage(page); page = null;
    }

    /**
     * Closes the previous page with its footer first. The pre-increment numbers the first page 1.
     */
    private void newPage() {
        finishPage(); PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create();
        page = pdf.startPage(info); canvas = page.getCanvas(); y = TOP;
    }

    /**
     * Breaks only when the block would cross BOTTOM. A block taller than a whole page still starts
     * on a fresh page and overflows it.
     */
    private void ensure(float height) { if (y + height > BOTTOM) newPage(); }

    /**
     * Draws at an explicit top with no page-break check and returns the top for the next line,
     * advancing size + 3 per line. It is used only in the first-page header.
     */
    private float block(String value, float x, float top, float width, float size, boolean bold, int color) {
        for (String chunk : lines(value, width, size, bold)) { text(chunk, x, top, size, bold, color, false); top += size + 3; }
        return top;
    }

    /**
     * Unlike block, moves the shared y and checks space before every line, so long text flows
     * across pages.
     */
    private void paragraph(String value, float x, float width, float size, int color) {
        for (String chunk : lines(value, width, size, false)) { ensure(size + 3); text(chunk, x, y, size, false, color, false); y += size + 3; }
    }

    /**
     * Drops empty parts, so ("Pune", "", "411001") becomes "Pune, 411001".
     */
    private String join(String... parts) {
        return String.join(", ", Arrays.stream(parts).filter(part -> !part.isEmpty()).toArray(String[]::new));
    }

    /**
     * A null array gives "". Non-string elements are joined as their string forms.
     */
    private String listed(JSONArray values, String delimiter) {
        if (values == null) return ""; ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) items.add(values.optString(i)); return String.join(delimiter, items);
    }

    /**
     * Only base64 data URIs for the four listed types pass, and anything else returns false so the
     * caller lays out without an image. Bad base64 throws IllegalArgumentException, which also
     * returns false.
     */
    private boolean image(String dataUri, float x, float top, float maxSide) {
        if (!dataUri.matches("^data:image/(png|jpeg|webp|gif);base64,[A-Za-z0-9+/=\\s]+$")) return false;
        Bitmap picture = null;
        try {
            byte[] bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // The first decode only reads dimensions. Zero or negative sizes mean the bytes could
            // not be decoded.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            // Downsample large images so the longest side stays near 1024 px.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) options.inSampleSize *= 2;
            // The loop above doubles the sample size until the longest side divided by it is at
            // most 1024. For example, 3000 px steps through 1, 2 and 4, and is decoded at 750 px.
            picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (picture == null) return false;
            // Fits the picture inside a maxSide square while keeping its aspect ratio. For
            // example, 200x100 with maxSide 58 gives a scale of 0.29 and draws at 58x29.
            float scale = Math.min(maxSide / picture.getWidth(), maxSide / picture.getHeight());
            canvas.drawBitmap(picture, null, new RectF(x, top, x + picture.getWidth() * scale, top + picture.getHeight() * scale), null);
            return true;
        } catch (IllegalArgumentException invalid) { return false;
        } finally { if (picture != null) picture.recycle(); }
    }

    /**
     * showQuantity defaults to true. When false, the QTY entry is removed, so cells must arrive in
     * full-layout order.
     */
    private String[] visibleCells(String[] cells) {
        if (pharmacy.optBoolean("showQuantity", true)) return cells;
        int removed = pharmacyLayout ? 2 : 1; String[] result = new String[cells.length - 1];
        for (int source = 0, target = 0; source < cells.length; source++) if (source != removed) result[target++] = cells[source];
        return result;
    }

    /**
     * Removes the same QTY column and adds its width to the first column so the total stays 523.
     * For example, the standard layout's first column becomes 190 + 50 = 240.
     */
    private int[] tableWidths() {
        int[] base = pharmacyLayout ? PHARMACY_WIDTHS : WIDTHS;
        if (pharmacy.optBoolean("showQuantity", true)) return base;
        int removed = pharmacyLayout ? 2 : 1; int[] result = new int[base.length - 1];
        for (int source = 0, target = 0; source < base.length; source++) if (source != removed) result[target++] = base[source];
        result[0] += base[removed]; return result;
    }

    /**
     * Draws a 25-point shaded band and advances y past it without checking space, so callers must
     * ensure room first. Only the first column, or the first two in the pharmacy layout, is
     * left-aligned.
     */
    private void tableHeader() {
        paint.setColor(Color.rgb(237, 241, 246)); canvas.drawRect(LEFT, y, RIGHT, y + 25, paint);
        int[] widths = tableWidths(); String[] headers = visibleCells(pharmacyLayout ? PHARMACY_HEADERS : HEADERS); int x = LEFT;
        for (int i = 0; i < widths.length; i++) {
            boolean right = i > (pharmacyLayout ? 1 : 0);
            text(headers[i], right ? x + widths[i] - 5 : x + 5, y + 8, 7, true, MUTED, right); x += widths[i];
        }
        y += 25;
    }

    /**
     * Builds the standard six cells first. The pharmacy layout then replaces them with eight cells
     * that reuse quantity, discount and tax, and prints rate and amount without the currency
     * symbol.
     */
    private void row(JSONObject item, int index) {
        String description = value(item, "description"); description = description.isEmpty() ? "-" : description;
        if (!value(item, "batch_number").isEmpty()) description += "\nBatch " + value(item, "batch_number")
                + (value(item, "expiry_date").isEmpty() ? "" : " · Expiry " + value(item, "expiry_date"))
                + " · MRP " + money(item.optDouble("mrp", 0));
        // Percentages are doubles concatenated directly, so 5 prints as "5.0%".
        String[] cells = { description, value(item, "quantity") + (value(item, "unit_name").isEmpty() ? "" : " " + value(item, "unit_name")),
                money(item.optDouble("unit_price", 0)), item.optDouble("discount_percent", 0) + "%",
                item.optDouble("tax_rate", 0) + "%", money(item.optDouble("total", 0)) };
        int[] widths = tableWidths();
        if (pharmacyLayout) {
            String name = value(item, "print_name");
            String details = listed(item.optJSONArray("print_details"), "\n");
            String batches = value(item, "print_lots");
            cells = new String[] { (name.isEmpty() ? "-" : name) + (details.isEmpty() ? "" : "\n" + details),
                    batches.isEmpty() ? "-" : batches, cells[1], value(item, "print_mrp").isEmpty() ? "-" : value(item, "print_mrp"),
                    amount.format(item.optDouble("unit_price", 0)), cells[3], cells[4], amount.format(item.optDouble("total", 0)) };
        }
        cells = visibleCells(cells);
        // Each column wraps to its width minus 5 points of padding per side. The tallest column
        // sets maxLines and so the row height.
        String[][] wrapped = new String[widths.length][]; int maxLines = 0;
        for (int i = 0; i < widths.length; i++) { wrapped[i] = lines(cells[i], widths[i] - 10, 8.5f, false); maxLines = Math.max(maxLines, wrapped[i].length); }
        int firstLine = 0; final float lineHeight = 12;
        // Rows that do not fit the remaining space are continued on the next page below a repeated header.
        while (maxLines > 0) {
            // A slice needs 12 points per line plus 14 of padding. Because && binds tighter than
            // ||, a row that fits on an empty page (at most 723 points) moves whole to a new page,
            // and any row breaks when under 26 points remain. Taller rows start where they are and
            // split.
            float required = maxLines * lineHeight + 14;
            if (required <= BOTTOM - 61 && y + required > BOTTOM || BOTTOM - y < 26) { newPage(); tableHeader(); }
            // At least one line is always drawn. For example, at y = 700 there is room for (784 -
            // 700 - 14) / 12 = 5 lines.
            int availableLines = Math.max(1, Math.min(maxLines, (int) ((BOTTOM - y - 14) / lineHeight)));
            float rowHeight = availableLines * lineHeight + 14;
            // Odd-indexed items are shaded, and each slice of a split row is shaded separately.
            if (index % 2 == 1) { paint.setColor(Color.rgb(248, 250, 253)); canvas.drawRect(LEFT, y, RIGHT, y + rowHeight, paint); }
            int x = LEFT;
            for (int column = 0; column < widths.length; column++) {
                boolean right = column > (pharmacyLayout ? 1 : 0);
                // firstLine skips lines already printed in earlier slices. Shorter columns simply
                // stop once their lines run out.
                for (int line = 0; line < availableLines && firstLine + line < wrapped[column].length; line++)
                    text(wrapped[column][firstLine + line], right ? x + widths[column] - 5 : x + 5, y + 7 + line * lineHeight, 8.5f, false, INK, right);
                x += widths[column];
            }
            y += rowHeight; rule(y); maxLines -= availableLines; firstLine += availableLines;
            // The remaining lines continue on a fresh page below a repeated header.
            if (maxLines > 0) { newPage(); tableHeader(); }
        }
    }

    /**
     * Each line takes 23 points, matching the space render reserves. Emphasized lines get a rule
     * above and larger bold text.
     */
    private void total(String label, double value, boolean emphasized) {
        if (emphasized) rule(y);
        text(label, 424, y + 5, emphasized ? 10 : 9, emphasized, MUTED, true);
        text(money(value), RIGHT, y + 5, emphasized ? 10 : 9, emphasized, INK, true); y += 23;
    }

    private void render() throws Exception {
        // The logo is drawn in at most a 58-point square, and the company text shifts right by 72
        // points when a logo was drawn.
        newPage(); boolean logo = image(value(company, "logo_data"), LEFT, y, 58);
        float left = LEFT + (logo ? 72 : 0);
        float companyY = block(value(company, "name").isEmpty() ? "My business" : value(company, "name"), left, y, 285 - (logo ? 72 : 0), 17, true, INK) + 5;
        ArrayList<String> details = new ArrayList<>(Arrays.asList(
                value(company, "address"), join(value(company, "city"), value(company, "state"), value(company, "pincode")),
                value(company, "email"), value(company, "phone")));
        for (String key : new String[] { "gstin", "pan", "shop_license" }) {
            // A shopLicence key in pharmacy overrides the company's shop_license. Other keys are
            // labelled by upper-casing them, such as "GSTIN".
            String number = key.equals("shop_license") && pharmacy.has("shopLicence") ? value(pharmacy, "shopLicence") : value(company, key);
            if (!number.isEmpty()) details.add((key.equals("shop_license") ? "Shop License" : key.toUpperCase(Locale.ROOT)) + ": " + number);
        }
        if (!value(pharmacy, "seller").isEmpty()) details.add("Drug licence no.: " + value(pharmacy, "seller"));
        for (String line : details) if (!line.isEmpty()) companyY = block(line, left, companyY, 285 - (logo ? 72 : 0), 8.5f, false, MUTED);
        text(quotation ? "QUOTATION" : (value(data, "sale_type").equals("counter") ? "COUNTER SALE" : "INVOICE"), RIGHT, y, 22, true, INK, true);
        float metaY = y + 32;
        for (String line : lines(value(data, quotation ? "quote_number" : "invoice_number"), 190, 10, false)) { text(line, RIGHT, metaY, 10, false, MUTED, true); metaY += 13; }
        // Moves y 20 points below whichever is lower, the company column or the number and status
        // column.
        text(value(data, "status").toUpperCase(Locale.ROOT), RIGHT, metaY + 5, 8, true, MUTED, true); y = Math.max(companyY, metaY + 25) + 20;

        ArrayList<String> billTo = new ArrayList<>(); billTo.add(contact("name").isEmpty() ? "Walk-in customer" : contact("name"));
        billTo.addAll(Arrays.asList(contact("company"), contact("email"), contact("phone"), contact("address"), join(contact("city"), contact("state"), contact("pincode"))));
        if (!contact("gstin").isEmpty()) billTo.add("GSTIN: " + contact("gstin"));
        if (!value(pharmacy, "buyer").isEmpty()) billTo.add("Drug licence no.: " + value(pharmacy, "buyer"));
        // Estimates the box at 30 points plus 12 per wrapped line. Empty entries wrap to no lines
        // and add nothing.
        float billHeight = 30; for (String line : billTo) billHeight += lines(line, 285, 9, false).length * 12;
        // The 90-point minimum keeps the three date rows at +15, +35 and +55 inside the box.
        ensure(Math.max(90, billHeight) + 20); float boxTop = y;
        paint.setColor(Color.rgb(243, 245, 248)); canvas.drawRect(LEFT, y, RIGHT, y + Math.max(90, billHeight), paint);
        text(quotation ? "PREPARED FOR" : "BILL TO", LEFT + 12, y + 10, 7, true, MUTED, false); y += 25;
        // The first entry is the name and is drawn bold. Empty entries are skipped.
        for (int i = 0; i < billTo.size(); i++) if (!billTo.get(i).isEmpty()) y = block(billTo.get(i), LEFT + 12, y, 285, 9, i == 0, INK);
        float datesLeft = 365; text(quotation ? "Quote date" : "Invoice date", datesLeft, boxTop + 15, 8, false, MUTED, false); text(value(data, "date"), RIGHT - 12, boxTop + 15, 8, true, INK, true);
        text(quotation ? "Valid until" : "Due date", datesLeft, boxTop + 35, 8, false, MUTED, false); text(value(data, quotation ? "valid_until" : "due_date"), RIGHT - 12, boxTop + 35, 8, true, INK, true);
        if (!quotation) { text("Payment terms", datesLeft, boxTop + 55, 8, false, MUTED, false); text(value(data, "payment_terms"), RIGHT - 12, boxTop + 55, 8, true, INK, true); }
        // y goes to the box bottom plus 18, whatever height the bill-to text actually used.
        y = boxTop + Math.max(90, billHeight) + 18; String dispatch = listed(pharmacy.optJSONArray("dispatch"), "  |  ");
        if (!dispatch.isEmpty()) { ensure(32); text("SUPPLY & DISPATCH", LEFT, y, 8, true, INK, false); y += 13; paragraph(dispatch, LEFT, RIGHT - LEFT, 8.5f, MUTED); y += 10; }

        // Reserves 52 points so the header is not stranded at a page bottom. Items are numbered
        // from 0, which drives the row shading.
        ensure(52); tableHeader(); JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) row(items.getJSONObject(i), i);
        if (pharmacyLayout) {
            y += 10; paragraph("Amounts in " + company.optString("currency_code", "INR") + ". * MRP is per base unit where recorded.", LEFT, RIGHT - LEFT, 8, MUTED);
            JSONArray taxLines = pharmacy.optJSONArray("taxLines");
            if (taxLines != null) for (int i = 0; i < taxLines.length(); i++) paragraph(taxLines.getString(i), LEFT, RIGHT - LEFT, 8, INK);
        }

        // Counts the total lines to keep together. Because + binds tighter than ?:, invoices get 6
        // base lines plus 2 for returns, 2 for refunds and 1 for credit, while quotations get 4.
        int rows = quotation ? 4 : 6 + (data.optDouble("returned_amount", 0) > 0 ? 2 : 0)
                + (data.optDouble("refunded_amount", 0) > 0 ? 2 : 0) + (data.optDouble("credit_balance", 0) > 0 ? 1 : 0);
        // Reserves all total lines plus 8 points, so the totals block is not split across pages.
        y += 14; ensure(rows * 23 + 8); total("Subtotal", data.optDouble("subtotal", 0), false); total("Discount", -data.optDouble("discount", 0), false);
        total("Tax", data.optDouble("tax_amount", 0), false); total("Total", data.optDouble("total", 0), true);
        if (!quotation) {
            // Net total is floored at zero. For example, a total of 500 with 700 returned prints
            // 0.
            if (data.optDouble("returned_amount", 0) > 0) { total("Returns", -data.optDouble("returned_amount"), false); total("Net total", Math.max(0, data.optDouble("total") - data.optDouble("returned_amount")), true); }
            total("Paid", data.optDouble("paid_amount", 0), false);
            // Payment retained is paid minus refunded and is not floored.
            if (data.optDouble("refunded_amount", 0) > 0) { total("Refunded", data.optDouble("refunded_amount"), false); total("Payment retained", data.optDouble("paid_amount") - data.optDouble("refunded_amount"), false); }
            if (data.optDouble("credit_balance", 0) > 0) total("Customer credit", data.optDouble("credit_balance"), false);
            total("Balance due", data.optDouble("balance", 0), true);
        }
        // Notes are drawn before terms, each with a 9-point heading and a flowing paragraph.
        for (String field : new String[] { "notes", "terms" }) if (!value(data, field).isEmpty()) {
            y += 16; ensure(30); text(field.equals("notes") ? "Notes" : "Terms", LEFT, y, 9, true, INK, false); y += 16;
            paragraph(value(data, field), LEFT, RIGHT - LEFT, 9, MUTED);
        }
        String bank = value(company, "bank_details"); String upi = value(company, "upi_id"); String qr = value(company, "upi_qr_data");
        if (!bank.isEmpty() || !upi.isEmpty() || !qr.isEmpty()) {
            // When a QR code is drawn at 68 points, the text shifts 82 points right and y ends no
            // higher than the bottom of the QR image.
            y += 18; ensure(90); rule(y); y += 10; boolean hasQr = image(qr, LEFT, y, 68); float paymentLeft = LEFT + (hasQr ? 82 : 0); float paymentTop = y;
            text(hasQr ? "Scan to pay by UPI" : "Payment details", paymentLeft, y, 9, true, INK, false); y += 17;
            if (!upi.isEmpty()) paragraph("UPI: " + upi, paymentLeft, RIGHT - paymentLeft, 9, MUTED);
            if (!bank.isEmpty()) paragraph(bank, paymentLeft, RIGHT - paymentLeft, 9, MUTED); y = Math.max(y, paymentTop + (hasQr ? 68 : 0));
        }
        // The signatory line appears only on pharmacy-layout invoices and ends flush at RIGHT.
        if (pharmacyLayout && !quotation) { y += 12; ensure(42); paint.setColor(Color.rgb(223, 228, 236)); canvas.drawLine(RIGHT - 185, y + 23, RIGHT, y + 23, paint); text("Authorised signatory", RIGHT, y + 28, 8, true, INK, true); }
        // Stamps the footer on the last page and leaves page null, so close does not finish it
        // again.
        finishPage();
    }

    /**
     * On an error path, a page still open is finished without a footer before the document is
     * closed.
     */
    @Override public void close() { if (page != null) pdf.finishPage(page); page = null; pdf.close(); }
}
