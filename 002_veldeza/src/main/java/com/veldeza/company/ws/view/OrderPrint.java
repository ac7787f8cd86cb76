/*
 * Renders orders as PDF documents with PDFBox and returns each finished file as a byte array. It
 * can produce three layouts: a landscape table of many orders, a grid of sticker labels laid out
 * from a Sticker model, or a detailed portrait sheet per order with customer, destination, product
 * rows and totals. Each public print method first sets the date format and fonts, then loads
 * OrderView records through OrderDAO and draws them through a shared stack of helpers. printData
 * and printDataWrap place, truncate or wrap text, getLines splits it at spaces, and cleanText
 * swaps out characters the standard fonts cannot encode. Column widths, font size, line height and
 * cached translations live in instance fields, so init must run before any drawing helper is used.
 */
package com.veldeza.company.ws.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.translation.TranslationKey;
import com.veldeza.common.translation.TranslationSource;
import com.veldeza.company.ws.dao.Company_courierDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.model.Sticker;
import com.veldeza.company.ws.model.StickerField;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.utils.dao.UtilsDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * A Spring bean scoped to one HTTP request through a class proxy, so each request gets its own
 * instance. The mutable drawing state below (column map, date format, font size, translation
 * cache, locale) is shared only by the calls made within that request. A value changed by one
 * print call, such as fontSize raised by printStickers, stays in place until the next call runs
 * init again.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OrderPrint {

    private static final Logger logger = LoggerFactory.getLogger(OrderPrint.class.getName());

    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private CommonUtils _commonUtils;

    @Autowired
    private OrderDAO orderDAO;

    @Autowired
    private UtilsDAO utilsDao;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private Company_courierDAO companyCourierDAO;

    /**
     * Column catalogue for the orders table. Each key is an OrderView property name and maps to a
     * relative width weight and an alignment of left, right or center. It stays empty until init
     * is called with initMap true, which only printOrders does; getColumnMap later scales the
     * weights into point widths.
     */
    private HashMap<String, HashMap<String, Object>> map = new HashMap<>();
    /**
     * Built at the start of each public print method from the translated DATE_FORMAT_STRING, with
     * yyyy-MM-dd as the fallback. All date columns and date fields are formatted through it.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Baseline-to-baseline spacing in points. It is null until init sets it to 13, and every
     * helper that reads it unboxes it.
     */
    private Integer lineHeight = null;
    /**
     * Default font size in points. init resets it to 9, and printStickers may raise it to 11 or 14
     * for taller labels. The printData overloads without an explicit size read this value.
     */
    private int fontSize = 9;
    /**
     * Standard Helvetica fonts assigned in init. Labels use the bold one when boldLabel is set,
     * while content text always uses the regular one.
     */
    private PDFont boldFont = null;
    private PDFont font = null;
    private static final float POINTS_PER_INCH = 72;
    /**
     * Points per millimetre, 72 divided by 25.4. Sticker dimensions are multiplied by 10 before
     * this factor, so a value of 7 becomes 70 mm, about 198.4 points.
     */
    private static final float POINTS_PER_MM = 2.8346457f;

    /**
     * Resets the line height, font size and fonts that every drawing helper depends on. When
     * initMap is true it also fills the column catalogue used by the orders table; running it
     * again only overwrites the same keys with the same values.
     */
    private void init(PDDocument document, boolean initMap) throws IOException {
        lineHeight = 13;
        fontSize = 9;

        boldFont = PDType1Font.HELVETICA_BOLD;
        font = PDType1Font.HELVETICA;

        if (initMap) {
            // Widths are weights, not points. Only their ratio to the sum of the selected columns
            // matters once getColumnMap scales them to the table width.
            HashMap<String, Object> id = new HashMap<>();
            map.put("id", id);
            id.put("width", 1.29);
            id.put("align", "right");

            HashMap<String, Object> status = new HashMap<>();
            map.put("status", status);
            status.put("width", 1.19);
            status.put("align", "center");

            HashMap<String, Object> status_message = new HashMap<>();
            map.put("status_message", status_message);
            status_message.put("width", 1.98);
            status_message.put("align", "left");

            HashMap<String, Object> problem_description = new HashMap<>();
            map.put("problem_description", problem_description);
            problem_description.put("width", 1.98);
            problem_description.put("align", "left");

            // Largest weight in the catalogue. The products cell holds one line per product, as
            // built in printOrderRow.
            HashMap<String, Object> products = new HashMap<>();
            map.put("products", products);
            products.put("width", 4.97);
            products.put("align", "left");

            HashMap<String, Object> buyer = new HashMap<>();
            map.put("buyer", buyer);
            buyer.put("width", 3.97);
            buyer.put("align", "left");

            HashMap<String, Object> alternative_destination = new HashMap<>();
            map.put("alternative_destination", alternative_destination);
            alternative_destination.put("width", 3.97);
            alternative_destination.put("align", "left");

            HashMap<String, Object> marketplace_code = new HashMap<>();
            map.put("marketplace_code", marketplace_code);
            marketplace_code.put("width", 3.97);
            marketplace_code.put("align", "left");

            HashMap<String, Object> marketplace_fee = new HashMap<>();
            map.put("marketplace_fee", marketplace_fee);
            marketplace_fee.put("width", 1.98);
            marketplace_fee.put("align", "right");

            HashMap<String, Object> paypal_fee = new HashMap<>();
            map.put("paypal_fee", paypal_fee);
            paypal_fee.put("width", 1.98);
            paypal_fee.put("align", "right");

            HashMap<String, Object> price_discount_markup = new HashMap<>();
            map.put("price_discount_markup", price_discount_markup);
            price_discount_markup.put("width", 1.98);
            price_discount_markup.put("align", "right");

            HashMap<String, Object> tags = new HashMap<>();
            map.put("tags", tags);
            tags.put("width", 3.97);
            tags.put("align", "left");

            HashMap<String, Object> price = new HashMap<>();
            map.put("price", price);
            price.put("width", 1.98);
            price.put("align", "right");

            HashMap<String, Object> currency = new HashMap<>();
            map.put("currency", currency);
            currency.put("width", 0.99);
            currency.put("align", "left");

            HashMap<String, Object> date_order = new HashMap<>();
            map.put("date_order", date_order);
            date_order.put("width", 3.97);
            date_order.put("align", "right");

            HashMap<String, Object> date_payment = new HashMap<>();
            map.put("date_payment", date_payment);
            date_payment.put("width", 3.97);
            date_payment.put("align", "right");

            HashMap<String, Object> paypal_transaction_id = new HashMap<>();
            map.put("paypal_transaction_id", paypal_transaction_id);
            paypal_transaction_id.put("width", 1.98);
            paypal_transaction_id.put("align", "left");

            HashMap<String, Object> billed = new HashMap<>();
            map.put("billed", billed);
            billed.put("width", 0.99);
            billed.put("align", "center");

            HashMap<String, Object> paid = new HashMap<>();
            map.put("paid", paid);
            paid.put("width", 0.99);
            paid.put("align", "center");

            HashMap<String, Object> payment_note = new HashMap<>();
            map.put("payment_note", payment_note);
            payment_note.put("width", 1.98);
            payment_note.put("align", "left");

            HashMap<String, Object> code = new HashMap<>();
            map.put("code", code);
            code.put("width", 1.98);
            code.put("align", "left");

            HashMap<String, Object> code_number = new HashMap<>();
            map.put("code_number", code_number);
            code_number.put("width", 1.98);
            code_number.put("align", "left");

            HashMap<String, Object> channel_code = new HashMap<>();
            map.put("channel_code", channel_code);
            channel_code.put("width", 1.98);
            channel_code.put("align", "left");

            HashMap<String, Object> courier_code = new HashMap<>();
            map.put("courier_code", courier_code);
            courier_code.put("width", 1.98);
            courier_code.put("align", "left");

            HashMap<String, Object> date_shipping = new HashMap<>();
            map.put("date_shipping", date_shipping);
            date_shipping.put("width", 3.97);
            date_shipping.put("align", "right");

            HashMap<String, Object> shipping_code = new HashMap<>();
            map.put("shipping_code", shipping_code);
            shipping_code.put("width", 1.98);
            shipping_code.put("align", "left");

            HashMap<String, Object> shipping_price = new HashMap<>();
            map.put("shipping_price", shipping_price);
            shipping_price.put("width", 1.98);
            shipping_price.put("align", "right");

            HashMap<String, Object> shipping_insurance_price = new HashMap<>();
            map.put("shipping_insurance_price", shipping_insurance_price);
            shipping_insurance_price.put("width", 1.98);
            shipping_insurance_price.put("align", "right");

            HashMap<String, Object> shipped_by_marketplace = new HashMap<>();
            map.put("shipped_by_marketplace", shipped_by_marketplace);
            shipped_by_marketplace.put("width", 1.98);
            shipped_by_marketplace.put("align", "center");

            HashMap<String, Object> weight = new HashMap<>();
            map.put("weight", weight);
            weight.put("width", 1.98);
            weight.put("align", "right");

            HashMap<String, Object> content_type = new HashMap<>();
            map.put("content_type", content_type);
            content_type.put("width", 1.98);
            content_type.put("align", "left");

            HashMap<String, Object> tracking = new HashMap<>();
            map.put("tracking", tracking);
            tracking.put("width", 1.98);
            tracking.put("align", "left");

            HashMap<String, Object> insurance_code = new HashMap<>();
            map.put("insurance_code", insurance_code);
            insurance_code.put("width", 1.98);
            insurance_code.put("align", "left");

            HashMap<String, Object> payment_code = new HashMap<>();
            map.put("payment_code", payment_code);
            payment_code.put("width", 1.98);
            payment_code.put("align", "left");

            HashMap<String, Object> supplier_code = new HashMap<>();
            map.put("supplier_code", supplier_code);
            supplier_code.put("width", 1.98);
            supplier_code.put("align", "left");

            HashMap<String, Object> merchant_id = new HashMap<>();
            map.put("merchant_id", merchant_id);
            merchant_id.put("width", 1.98);
            merchant_id.put("align", "left");

            HashMap<String, Object> reference1 = new HashMap<>();
            map.put("reference1", reference1);
            reference1.put("width", 1.98);
            reference1.put("align", "left");

            HashMap<String, Object> reference2 = new HashMap<>();
            map.put("reference2", reference2);
            reference2.put("width", 1.98);
            reference2.put("align", "left");

            HashMap<String, Object> cod_cash_only = new HashMap<>();
            map.put("cod_cash_only", cod_cash_only);
            cod_cash_only.put("width", 1.98);
            cod_cash_only.put("align", "center");

            HashMap<String, Object> cod_option = new HashMap<>();
            map.put("cod_option", cod_option);
            cod_option.put("width", 1.98);
            cod_option.put("align", "left");

            HashMap<String, Object> cod_price = new HashMap<>();
            map.put("cod_price", cod_price);
            cod_price.put("width", 1.98);
            cod_price.put("align", "right");

            HashMap<String, Object> note = new HashMap<>();
            map.put("note", note);
            note.put("width", 1.98);
            note.put("align", "left");
        }
    }

    /**
     * Adds a landscape A4 page to the document and returns its content stream, ready for drawing
     * in landscape coordinates.
     */
    private PDPageContentStream addOrdersPage(PDDocument document) throws IOException {
        // PDRectangle.A4 is portrait, about 595 by 842 points. The 90 degree page rotation makes
        // viewers show it as landscape.
        PDPage page = new PDPage(PDRectangle.A4);
        page.setRotation(90);
        document.addPage(page);
        PDRectangle mediaBox = page.getMediaBox();
        float pageWidth = mediaBox.getWidth();
        PDPageContentStream contents = new PDPageContentStream(document, page);
        // Rotates the drawing coordinates a quarter turn and shifts them by the page width. x then
        // runs along the long edge from 0 to about 842, and y along the short edge from 0 to about
        // 595. The table code relies on this space, with its 30 to 810 horizontal span and its 580
        // starting height.
        contents.transform(new Matrix(0, 1, -1, 0, pageWidth, 0));
        return contents;
    }

    /**
     * Prints the order list as a landscape A4 table that continues on further pages as needed. The columns come from the caller, or
     * from the global default list when none are given.
     */
    public byte[] printOrders(Pagination pagination, List<String> columns, List<Long> ids) throws BaseException {
        PDDocument document = null;
        try {
            // The (HashMap) null cast selects the map-argument overload of translate. A bare null
            // would be ambiguous between the Object[] and HashMap versions and would not compile.
            String dateFormatString = translate("DATE_FORMAT_STRING", "sr_company_ws.order_print", (HashMap<String, Object>) null, "yyyy-MM-dd");
            this.dateFormat = new SimpleDateFormat(dateFormatString);
            document = new PDDocument();
            this.init(document, true);
            // A null list is replaced by an empty one because getColumnMap appends the configured
            // default columns into this same list. The head and row printers below then iterate
            // that filled list.
            if (columns == null) {
                columns = new ArrayList<>();
            }
            // Widths are scaled so the selected columns together fill 780 points, the span from x
            // 30 to 810 used by the header and row borders. This local map shadows the catalogue
            // field of the same name.
            HashMap<String, HashMap<String, Object>> map = getColumnMap(columns, 780);

            PDPageContentStream contents = addOrdersPage(document);

            // Text positions count down from the top, and 580 sits just under the top of the
            // landscape page. printOrdersHead returns the header's text baseline (557 here), and
            // the extra 3 points give 560 as the reference for the first row.
            int bottom = 580;
            bottom = printOrdersHead(contents, bottom, columns, map);
            bottom = bottom + 3;
            // Passes the caller's pagination and ids with no projection list, unlike printOrder,
            // which names the properties it reads.
            List<OrderView> orders = orderDAO.getOrders(pagination, null, ids);
            int maxHeight = 0;
            int i = 0;
            for (OrderView order : orders) {
                // Starts a new page when the space left under the current row reference is less
                // than the tallest row seen so far plus one line. Example: bottom 60, tallest row
                // 47 and line height 13 give 60 - 47 - 13 = 0, so the row is still printed; at
                // bottom 59 the page breaks. The current stream is closed before the next page's
                // stream is opened.
                if (bottom - maxHeight - lineHeight < 0) {
                    contents.close();
                    contents = addOrdersPage(document);
                    bottom = printOrdersHead(contents, 580, columns, map);
                    bottom = bottom + 3;
                }
                // printOrderRow returns the points the row used, lines times 13 plus 8, so a
                // one-line row moves bottom down by 21.
                int height = printOrderRow(contents, bottom, columns, map, order);
                if (height > maxHeight) {
                    maxHeight = height;
                }
                bottom = bottom - height;

                i++;
            }

            // The last page's stream is closed before saving. save writes the whole document into
            // the in-memory buffer as PDF bytes.
            contents.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            document.save(baos);
            document.close();
            return baos.toByteArray();
        } catch (Exception e) {
            // Any failure, including DAO and drawing errors, is wrapped in one BaseException with
            // the PRINT_ORDER_ERROR code and the original message.
            throw new BaseException("PRINT_ORDER_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
        } finally {
            // Closes the document on the error path as well; on success it was already closed
            // right after saving.
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    logger.warn("Unable to close PDF Document", e);
                }
            }
        }
    }

    /**
     * Lays out one sticker per order in a grid of equal cells, filling each row left to right and
     * each page top to bottom. For each order it draws only the model fields whose names appear in
     * inclusions. Cell size, margin and field offsets come from the Sticker model in centimetres
     * and are converted to points. Fields are printed as text, labels or Code 128 barcodes. A new
     * page starts when the grid is full, when an order's row would fall below the page, or when a
     * field asks for one.
     */
    public byte[] printStickers(Sticker model, Pagination pagination, List<Long> ids, List<String> inclusions) throws BaseException {
        try (PDDocument document = new PDDocument()) {
            // Shared translation context for the date format and the phone label. args stays null,
            // so these translations are filled with no arguments.
            String context = "sr_company_ws.order_print";
            HashMap<String, Object> args = null;
            String dateFormatString = translate("DATE_FORMAT_STRING", context, args, "yyyy-MM-dd");
            this.dateFormat = new SimpleDateFormat(dateFormatString);
            this.init(document, false);
            // With fit-to-size on, each page is exactly one sticker (width and height times 10
            // times points per mm). Otherwise the stickers are laid out on A4.
            PDRectangle rect = Boolean.TRUE.equals(model.getFitPageToSize()) ? new PDRectangle(model.getWidth() * 10 * POINTS_PER_MM, model.getHeight() * 10 * POINTS_PER_MM) : PDRectangle.A4;

            PDPage page = new PDPage(rect);
            PDPageContentStream contents = new PDPageContentStream(document, page);
            PDRectangle mediaBox = page.getMediaBox();
            Float pageWidth = mediaBox.getWidth();
            Float pageHeight = mediaBox.getHeight();
            // Horizontal orientation rotates the page and the coordinate system as in
            // addOrdersPage. It then swaps the width and height used for layout, so the grid is
            // computed with the long side horizontal. The model's orientation must be non-null,
            // because equalsIgnoreCase is called on it.
            if (model.getPageOrientation().equalsIgnoreCase("horizontal")) {
                page.setRotation(90);
                contents.transform(new Matrix(0, 1, -1, 0, pageWidth, 0));
                float tmp = pageHeight;
                pageHeight = pageWidth;
                pageWidth = tmp;
            }
            document.addPage(page);

            Double modelWidth = model.getWidth() * 10.0 * POINTS_PER_MM;
            Double modelHeight = model.getHeight() * 10.0 * POINTS_PER_MM;
            // Number of columns and rows of stickers, each rounded to the nearest whole count.
            // Example: A4 portrait is 595.28 points wide and a 7 cm sticker is 198.43 points,
            // giving 3 columns. For the height, 841.89 / 104.88 (a 3.7 cm sticker) gives 8 rows,
            // so 24 stickers per page.
            long hItems = Math.round(pageWidth / modelWidth);
            long vItems = Math.round(pageHeight / modelHeight);

            // Colours and line width are set before the grid pass. The loops move the path to each
            // column boundary at x = i times the sticker width, and to each row boundary at y =
            // page height minus i times the sticker height, before closeAndStroke.
            contents.setStrokingColor(new Color(0, 0, 0));
            contents.setNonStrokingColor(new Color(0, 0, 0));
            contents.setLineWidth(.5f);
            for (int i = 1; i <= hItems; i++) {
                int x = (int) Math.round(i * modelWidth);
                contents.moveTo(x, 0);
            }
            for (int i = 1; i <= vItems; i++) {
                int y = (int) Math.round(pageHeight - i * modelHeight);
                contents.moveTo(0, y);
            }
            contents.closeAndStroke();

            // Taller stickers get a larger default font: a height of 4.8 or more selects 14
            // points, 3.4 up to 4.8 selects 11, and lower heights keep the 9 set by init. Example:
            // a height of 3.7 gives 11.
            if (model.getHeight() >= 4.8) {
                fontSize = 14;
            } else if (model.getHeight() >= 3.4) {
                fontSize = 11;
            }

            // n is the slot index on the current page. It is reset to 0 for each new page and maps
            // to a column through n % hItems and to a row through n / hItems.
            int n = 0;
            List<OrderView> orders = orderDAO.getOrders(pagination, null, ids);
            logger.debug("Sticker Print: {} orders -> hItems: {} - vItems: {}", orders.size(), hItems, vItems);
            // Margin inside each sticker, in points, applied on all sides. The drawable width w
            // below is the sticker width less two margins.
            Float margin = model.getMargin() * 10 * POINTS_PER_MM;
            // A sticker wider than the page plus 10 points of tolerance cannot be placed. In that
            // case only an error line is printed near the top of the first page, and no orders are
            // drawn.
            if (modelWidth > pageWidth + 10) {// page properties not set correctly
                printData(contents, null, "cfg error: check page dimensions", null, null, 10, pageHeight.intValue() - 20, pageWidth.intValue(), 0);
            } else {
                int length = orders.size();
                // An index loop is used instead of for-each because the branches that move to
                // another slot or page decrement index. That makes the loop retry the same order
                // at the new position.
                for (int index = 0; index < length; index++) {
                    OrderView order = orders.get(index);
                    logger.trace("index: {}", index);
                    // Example with 3 columns, stickers of 198.43 by 104.88 points and an
                    // 841.89-point-high page: slot n = 4 is column 1, row 1. That gives left =
                    // round(198.43) = 198 and bottom = round(841.89 - 2 * 104.88) = 632. n /
                    // hItems is whole-number division, so floor does not change it.
                    int left = (int) Math.round((n % hItems) * modelWidth);
                    int bottom = (int) Math.round(pageHeight - (Math.floor(n / hItems) + 1) * modelHeight);
                    // A slot whose right edge passes the page width by more than 10 points is
                    // skipped: the loop moves to the next n and retries the same order. The n >
                    // orders.size() check ends the loop with an error message instead of skipping
                    // slots without end.
                    if (left + modelWidth > pageWidth + 10) {
                        logger.debug("New Line due to width");
                        n++;
                        index--;
                        if (n > orders.size()) {
                            printData(contents, null, "cfg error: check page dimensions", null, null, left, bottom + 20, pageWidth.intValue(), 0);
                            break;
                        }
                    } else {
                        // A row whose bottom falls more than 10 points below the page edge means
                        // the page is full. A new page is started, n restarts at 0, and the same
                        // order is retried in the first slot.
                        if (bottom < -10) {
                            n = 0;
                            logger.debug("New Page due to height");
                            contents.close();
                            contents = newStickerPage(model, document, modelWidth, modelHeight, hItems, vItems);
                            index--;
                        } else {
                            logger.trace("left: {} - bottom: {}", left, bottom);
                            // Text width available inside the sticker, used for every text field
                            // of this order whatever its horizontal offset. Barcodes instead
                            // subtract their offset from the cell's left edge.
                            int w = (int) Math.round(modelWidth - 2 * margin);
                            for (StickerField field : model.getFields()) {
                                // Fields are drawn in the model's order, and a field is skipped
                                // unless its name is in inclusions, which must therefore be
                                // non-null.
                                if (inclusions.contains(field.getName())) {
                                    // A field flagged newPage closes the current page and opens a
                                    // fresh one before it is drawn, with the slot counter set back
                                    // to 0.
                                    if (Boolean.TRUE.equals(field.getNewPage())) {
                                        n = 0;
                                        contents.close();
                                        contents = newStickerPage(model, document, modelWidth, modelHeight, hItems, vItems);
                                    }
                                    int sizeFont = fontSize;
                                    int lineHeight = this.lineHeight;
                                    // Only these five field keys honour a per-field font size, and
                                    // only when it is positive. The line height is scaled in
                                    // integer arithmetic and then rounded after adding 0.5.
                                    // Example: size 18 against a default of 9 gives 18 * 13 / 9 =
                                    // 26, and round(26.5) = 27.
                                    if (("products".equalsIgnoreCase(field.getField()) || 
                                            "skus".equalsIgnoreCase(field.getField()) || 
                                            "tracking".equalsIgnoreCase(field.getField()) || 
                                            "courier_area".equalsIgnoreCase(field.getField()) || 
                                            "courier_branch".equalsIgnoreCase(field.getField())) && 
                                            field.getSizeFont() != null && field.getSizeFont() > 0) {
                                        sizeFont = field.getSizeFont();
                                        lineHeight = (int) Math.round(sizeFont * this.lineHeight / fontSize + .5);
                                    }
                                    
                                    // Field offsets are in the model's centimetres, measured from
                                    // the sticker's top-left corner inside the margin. y is the
                                    // text baseline: the sticker top (bottom + height) minus the
                                    // margin and the field's top offset, then one line height
                                    // lower so the first line sits fully inside.
                                    int x = Math.round(left + margin + field.getLeft() * 10 * POINTS_PER_MM);
                                    int y = (int) Math.round(bottom + modelHeight - margin - field.getTop() * 10 * POINTS_PER_MM) - lineHeight;
                                    logger.trace("x: {} + {} : {}", left, margin, margin + field.getLeft() * 10 * POINTS_PER_MM, x);
                                    logger.trace("y: {} + {} - {} - {} - 23 : {}", bottom, modelHeight, margin, field.getTop() * 10 * POINTS_PER_MM, y);
                                    // name and property are reused by the field and barcode
                                    // branches. separator joins multi-part values with #CR#, which
                                    // printData turns into separate lines.
                                    String name = "";
                                    String separator = "";
                                    PropertyDescriptor property = null;
                                    switch (field.getType()) {
                                        // A field whose key names an OrderView bean property is
                                        // read by reflection through its getter. Keys without such
                                        // a property go to the composite cases below: buyer,
                                        // alternative destination, phone, courier area and courier
                                        // branch.
                                        case "field":
                                            name = field.getField();
                                            property = BeanUtils.getPropertyDescriptor(OrderView.class, name);
                                            if (property != null) {
                                                try {
                                                    // A null value prints nothing. Any reflection or
                                                    // formatting error is caught below and logged, and
                                                    // only this field is left blank.
                                                    Object value = property.getReadMethod().invoke(order);
                                                    String v = "";
                                                    if (value != null) {
                                                        switch (field.getField()) {
                                                            case "date_order":
                                                            case "date_payment":
                                                            case "date_shipping":
                                                                // Applies the translated date pattern.
                                                                // SimpleDateFormat accepts a Date or a Number here
                                                                // and throws for other types, which the catch below
                                                                // handles.
                                                                v = dateFormat.format(value);
                                                                break;
                                                            case "products":
                                                                // The products value packs entries separated by $|$,
                                                                // and each entry has three parts separated by #|#.
                                                                // An entry such as 2#|#A1#|#Shirt becomes 2 x [A1]
                                                                // Shirt, and entries are joined with #CR# so each
                                                                // prints on its own line. Entries that do not split
                                                                // into exactly three parts are dropped.
                                                                String[] products = value.toString().split("\\$\\|\\$");
                                                                logger.trace("{} products: {}", products.length, value);
                                                                separator = "";
                                                                for (String product : products) {
                                                                    String[] fields = product.split("\\#\\|\\#");
                                                                    if (fields.length == 3) {
                                                                        logger.trace("product: {} -> {} x [{}] {}", product, fields[0], fields[1], fields[2]);
                                                                        v += separator + fields[0] + " x [" + fields[1] + "] " + fields[2];
                                                                        separator = "#CR#";
                                                                    }
                                                                }
                                                                break;
                                                            case "skus":
                                                                // Built from the same packed products string but
                                                                // printing only the first two parts, so the entry
                                                                // above becomes 2 x A1.
                                                                String[] skus = order.getProducts().split("\\$\\|\\$");
                                                                separator = "";
                                                                for (String sku : skus) {
                                                                    String[] fields = sku.split("\\#\\|\\#");
                                                                    if (fields.length == 3) {
                                                                        v += separator + fields[0] + " x " + fields[1];
                                                                        separator = "#CR#";
                                                                    }
                                                                }
                                                                break;
                                                            case "paid":
                                                                v = order.getDate_shipping() != null ? "x" : "";
                                                                break;

                                                            case "billed":
                                                            case "shipped_by_marketplace":
                                                            case "cod_cash_only":
                                                                // These flags print an x only when the stored
                                                                // value's text is 1; any other value prints an empty
                                                                // string.
                                                                Boolean bv = value.toString().equalsIgnoreCase("1");
                                                                v = bv ? "x" : "";
                                                                break;
                                                            case "status":
                                                                // Shows the first two characters in upper case. A
                                                                // status shorter than two characters throws, and the
                                                                // catch turns that into a logged warning and a blank
                                                                // field.
                                                                v = value.toString().substring(0, 2).toUpperCase();
                                                                break;
                                                            default:
                                                                v = value.toString();
                                                                break;
                                                        }
                                                        // Drawn with the field's own alignment, wrapping,
                                                        // line cap and bold flag, plus the font size and
                                                        // line height, which may have been overridden above.
                                                        printData(contents, null, v, null,
                                                                field.getContentAlign(), x, y, w, 0, field.isMultiline(),
                                                                field.getMaxLines(), field.isBoldLabel(), sizeFont, lineHeight);
                                                    }
                                                } catch (Exception e) {
                                                    logger.warn("Unable to print {} for Order {}", field.getLabel(), order.getId(), e);
                                                }
                                            } else {
                                                // Composite fields that have no single OrderView
                                                // property; any other key without a property prints
                                                // nothing.
                                                switch (field.getField()) {
                                                    case "buyer":
                                                        // Prints the buyer block downward. First comes the
                                                        // name, then the address with address2 appended
                                                        // after a dash and wrapped to at most 3 lines, then
                                                        // one line of zip - city (province) - country. y
                                                        // moves down by the printed line count, so each part
                                                        // starts below the previous one.
                                                        printData(contents, null, order.getBuyer_name(), null, field.getContentAlign(), x, y, w, 0);
                                                        y = y - lineHeight;
                                                        String address = order.getBuyer_address1();
                                                        if (!order.getBuyer_address2().equalsIgnoreCase("")) {
                                                            address += " - " + order.getBuyer_address2();
                                                        }
                                                        y = y - lineHeight * printData(contents, null, address, null, field.getContentAlign(), x, y, w, 0, true, 3, field.isBoldLabel());
                                                        String line = "";
                                                        line += order.getBuyer_zip();
                                                        // The dash between zip and city is added only when
                                                        // the zip is non-empty, and an empty province or
                                                        // country is left out.
                                                        if (!order.getBuyer_city().equalsIgnoreCase("")) {
                                                            line += (order.getBuyer_zip().equalsIgnoreCase("") ? "" : " - ") + order.getBuyer_city();
                                                        }
                                                        if (!order.getBuyer_province().equalsIgnoreCase("")) {
                                                            line += " (" + order.getBuyer_province() + ")";
                                                        }
                                                        if (!order.getBuyer_country().equalsIgnoreCase("")) {
                                                            line += " - " + order.getBuyer_country();
                                                        }
                                                        printData(contents, null, line, null, field.getContentAlign(), x, y, w, 0);
                                                        break;

                                                    case "alternative_destination":
                                                        String country = "";
                                                        // A non-blank alternative first address line means a
                                                        // separate delivery address exists. In that case
                                                        // every part comes from the _dd fields, falling back
                                                        // to the buyer name when the _dd name is blank.
                                                        // Otherwise the buyer's own address is printed in
                                                        // the same layout. Every part is upper-cased when
                                                        // the field asks for it.
                                                        if (!StringUtils.isBlank(order.getBuyer_address1_dd())) {
                                                            String name_dd = StringUtils.isBlank(order.getBuyer_name_dd()) ? order.getBuyer_name() : order.getBuyer_name_dd();
                                                            int printedLines = printData(contents, null, name_dd, null, field.getContentAlign(), x, y, w, 0, false, null, true, fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                            y = y - lineHeight * printedLines;
                                                            String address_dd = order.getBuyer_address1_dd();
                                                            int printedLines1 = printData(contents, null, address_dd, null, field.getContentAlign(), x, y, w, 0, true, 3, field.isBoldLabel(), fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                            y = y - lineHeight * printedLines1;
                                                            if (!StringUtils.isBlank(order.getBuyer_address2_dd())) {
                                                                String address_dd1 = order.getBuyer_address2_dd();
                                                                int printedLines2 = printData(contents, null, address_dd1, null, field.getContentAlign(), x, y, w, 0, true, 3, field.isBoldLabel(), fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                                y = y - lineHeight * printedLines2;
                                                            }
                                                            String line_dd = "";
                                                            line_dd += order.getBuyer_zip_dd();
                                                            if (!StringUtils.isBlank(order.getBuyer_city_dd())) {
                                                                // A space separates zip and city only when something
                                                                // is already on the line, and the province is
                                                                // wrapped in parentheses.
                                                                line_dd += (StringUtils.isBlank(line_dd) ? "" : " ") + order.getBuyer_city_dd();
                                                            }
                                                            if (!StringUtils.isBlank(order.getBuyer_province_dd())) {
                                                                line_dd += " (" + order.getBuyer_province_dd() + ")";
                                                            }
                                                            int printedLines2 = printData(contents, null, line_dd, null, field.getContentAlign(), x, y, w, 0, false, null, true, fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                            y = y - lineHeight * printedLines2;
                                                            country = order.getBuyer_country_dd();
                                                        } else {
                                                            printData(contents, null, order.getBuyer_name(), null, field.getContentAlign(), x, y, w, 0, false, null, true, fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                            y = y - lineHeight;
                                                            String address_dd = order.getBuyer_address1();
                                                            if (!StringUtils.isBlank(order.getBuyer_address2())) {
                                                                address_dd += " - " + order.getBuyer_address2();
                                                            }
                                                            y = y - lineHeight * printData(contents, null, address_dd, null, field.getContentAlign(), x, y, w, 0, true, 3, field.isBoldLabel(), fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                            String line_dd = "";
                                                            line_dd += order.getBuyer_zip();
                                                            if (!StringUtils.isBlank(order.getBuyer_city())) {
                                                                line_dd += (StringUtils.isBlank(line_dd) ? "" : " ") + order.getBuyer_city();
                                                            }
                                                            if (!StringUtils.isBlank(order.getBuyer_province())) {
                                                                line_dd += " (" + order.getBuyer_province() + ")";
                                                            }
                                                            y = y - lineHeight * printData(contents, null, line_dd, null, field.getContentAlign(), x, y, w, 0, false, null, true, fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                            country = order.getBuyer_country();
                                                        }
                                                        // The stored country is matched, ignoring case,
                                                        // against the code column of the country code list
                                                        // and replaced by that entry's name. With no match,
                                                        // the raw value is printed.
                                                        if (!StringUtils.isBlank(country)) {
                                                            List<Map<String, Object>> countries = utilsDao.getCodes("country");
                                                            for (Map<String, Object> c : countries) {
                                                                if (c.containsKey("code") && country.equalsIgnoreCase(c.get("code").toString())) {
                                                                    country = c.get("name").toString();
                                                                    break;
                                                                }
                                                            }
                                                            y = y - lineHeight * printData(contents, null, country, null, field.getContentAlign(), x, y, w, 0, false, null, true, fontSize, lineHeight, Boolean.TRUE.equals(field.getUpperCase()));
                                                        }
                                                        break;
                                                        
                                                    case "phone":
                                                        // The label defaults to the translated TEL key, Tel.
                                                        // when untranslated, unless the field defines its
                                                        // own label; a space follows it.
                                                        String label = (StringUtils.isNotBlank(field.getLabel()) ? field.getLabel() : translate("TEL", context, args,"Tel.")) + " ";
                                                        String value = "";
                                                        // Uses the same address choice as
                                                        // alternative_destination. Without a delivery
                                                        // address the buyer's mobile is preferred, then the
                                                        // landline; with one, the _dd mobile and then the
                                                        // _dd phone. When both are empty, only the label is
                                                        // printed.
                                                        if (StringUtils.isBlank(order.getBuyer_address1_dd())) {
                                                            if (!order.getBuyer_mobile().equalsIgnoreCase("")) {
                                                                value = order.getBuyer_mobile();
                                                            } else if (!order.getBuyer_phone().equalsIgnoreCase("")) {
                                                                value = order.getBuyer_phone();
                                                            }
                                                        } else {
                                                            if (!order.getBuyer_mobile_dd().equalsIgnoreCase("")) {
                                                                value = order.getBuyer_mobile_dd();
                                                            } else if (!order.getBuyer_phone_dd().equalsIgnoreCase("")) {
                                                                value = order.getBuyer_phone_dd();
                                                            }
                                                        }
                                                        printData(contents, label, value, null, field.getContentAlign(), x, y, w, 0, false, 1, field.isBoldLabel(), sizeFont, lineHeight);
                                                        break;

                                                    case "courier_area":
                                                        // Looks up index 1 of the courier's zip code setting
                                                        // row for this order's zip; courier_branch below
                                                        // reads index 2.
                                                        String area = getCourierInfo(order, 1);
                                                        printData(contents, field.getLabel(), area, null, field.getContentAlign(), x, y, w, 0, false, 1, field.isBoldLabel(), sizeFont, lineHeight);
                                                        break;

                                                    case "courier_branch":
                                                        String branch = getCourierInfo(order, 2);
                                                        printData(contents, field.getLabel(), branch, null, field.getContentAlign(), x, y, w, 0, false, 1, field.isBoldLabel(), sizeFont, lineHeight);
                                                        break;
                                                }

                                            }
                                            break;
                                        case "label":
                                            // A label field prints the translation of its label
                                            // key, taken from the sticker translations context, as
                                            // a one-line label using the label alignment.
                                            printData(contents, translate(field.getLabel(), "sr_company_ws.order_stickers",  args), null, field.getLabelAlign(), null, x, y, w, 0, false, 1, field.isBoldLabel());
                                            break;
                                        case "barcode":
                                            try {
                                                // The barcode content is the field's OrderView
                                                // property when one exists and holds a String.
                                                // Otherwise the field key itself is encoded as fixed
                                                // text. A non-String property value leaves the
                                                // content empty.
                                                name = field.getField();
                                                property = BeanUtils.getPropertyDescriptor(OrderView.class, name);
                                                String content = "";
                                                if (property != null) {
                                                    Object value = property.getReadMethod().invoke(order);
                                                    if (value instanceof String) {
                                                        content = (String) value;
                                                    }
                                                } else {
                                                    content = field.getField();
                                                }
                                                // Empty content is reported in the sticker as the
                                                // field name followed by not available, in place of
                                                // a barcode.
                                                if (Strings.isNullOrEmpty(content)) {
                                                    printData(contents, name + " not available", null, field.getLabelAlign(), null, x, y, w, 0, false, 1, field.isBoldLabel());
                                                } else {
                                                    // maxLines sets the barcode height in units of the
                                                    // base line height, so 3 gives 39 points. The image
                                                    // is placed below the baseline and clamped at y 0.
                                                    // Its width is w reduced by the distance from the
                                                    // cell's left edge to x.
                                                    int height = field.getMaxLines() * this.lineHeight;
                                                    int posY = Math.max(y - height, 0);
                                                    printBarCode(document, contents, null, content, field.getLabelAlign(), null, x, posY, w - (x - left), height);
                                                }
                                            } catch (Exception e) {
                                                // Encoding or property errors print the exception
                                                // message in the sticker and are logged, so one bad
                                                // barcode does not stop the rest of the print.
                                                printData(contents, e.getMessage(), null, field.getLabelAlign(), null, x, y, w, 0, false, 1, field.isBoldLabel());
                                                logger.error("error generating barcode", e);
                                            }
                                            break;
                                    }
                                }
                            }
                            // Moves to the next slot. When all hItems * vItems slots are used and
                            // orders remain, a fresh page is opened; the index check avoids
                            // opening a page after the last order.
                            n++;
                            if (n == hItems * vItems && index < orders.size() - 1) {
                                n = 0;
                                contents.close();
                                contents = newStickerPage(model, document, modelWidth, modelHeight, hItems, vItems);
                            }
                        }
                    }
                }
            }
            // Closes the stream of whichever page is current before saving. The try-with-resources
            // on the document closes it once the bytes are taken.
            contents.close();
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                document.save(baos);
                return baos.toByteArray();
            }
        } catch (Exception e) {
            throw new BaseException("PRINT_ORDER_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
        }
    }

    private Locale locale = null;
    /**
     * Reads the locale from the session once and keeps it for the rest of this request-scoped
     * instance.
     */
    private Locale getLocale() {
        if (locale == null) {
            locale = sessionManager.getLocale();
        }
        return locale;
    }
    /**
     * Cache of translation sources keyed by a TranslationKey built from key, context, locale and
     * default message. Each distinct key is resolved through CommonUtils only once per request.
     */
    private Map<TranslationKey, TranslationSource> mapTranslate = new HashMap<>();
    /**
     * Overloads that take positional Object[] arguments. Without a default message, null is passed
     * on.
     */
    private String translate(String key, String context) {
        return translate(key, context, new Object[0]);
    }
    private String translate(String key, String context, Object[] objects) {
        return translate(key, context, objects, null);
    }
    /**
     * computeIfAbsent stores the source on first use, so labels repeated on every page, such as
     * column headings, cost one lookup each.
     */
    private String translate(String key, String context, Object[] args, String defaultMessage) {
        Locale locale = getLocale();
        TranslationKey translationKey = _commonUtils.buildTranslationKey(key, context, locale, defaultMessage);
        TranslationSource toTranslate = mapTranslate.computeIfAbsent(
            translationKey,
            k -> _commonUtils.getTranslationSource(k)
        );
        return toTranslate.translate(args);
    }

    /**
     * The same cached lookup, but filling the translation from a named-argument map. Callers pass
     * a cast null to pick this family when there are no arguments.
     */
    private String translate(String key, String context, HashMap<String, Object> args) {
        return translate(key, context, args, null);
    }
    private String translate(String key, String context, HashMap<String, Object> args, String defaultMessage) {
        Locale locale = getLocale();
        TranslationKey translationKey = _commonUtils.buildTranslationKey(key, context, locale, defaultMessage);
        TranslationSource toTranslate = mapTranslate.computeIfAbsent(
            translationKey,
            k -> _commonUtils.getTranslationSource(k)
        );
        return toTranslate.translate(args);
    }
    /**
     * Reads the courier's permitted-zip-codes setting and returns one column of the row keyed by
     * the order's zip code. Rows are separated by commas, real line breaks, or the two-character
     * sequences backslash-n and backslash-r. Each row holds semicolon-separated values, and its
     * first value is the zip. Example: 10100;A1;B1 maps key 10100 to [10100, A1, B1], so fieldPos
     * 1 returns A1 and fieldPos 2 returns B1.
     */
    private String getCourierInfo(OrderView order, int fieldPos) {
        String ret = "";
        // A missing setting becomes an empty string, and double quotes are removed before parsing.
        String settingValue = Strings.nullToEmpty(companyCourierDAO.getCourierSettingValue(order.getCourier(), "permitted-zip-codes")).trim();
        settingValue = settingValue.replaceAll("\"", "");
        // Single quotes are doubled and every line break form becomes a comma, so each row ends up
        // as one comma-separated item.
        List<String> zipCodes = Strings.isNullOrEmpty(settingValue) ? Collections.emptyList() : //courier without zip code configuration
                Arrays.asList(settingValue.replace("'", "''")
                                .replace("\r", ",")
                                .replace("\n", ",")
                                .replace("\\n", ",")
                                .replace("\\r", ",")
                                .split(","));

        Map<String, List<String>> permittedZipCodes = new HashMap<>();
        for(String courierInfo: zipCodes) {
            String[] splittedInfo = courierInfo.split(";");
            // Rows are keyed by their trimmed first value and keep all their trimmed values,
            // including the zip at index 0. A later row with the same zip replaces the earlier
            // one. Rows that split into no values at all, such as one made only of semicolons, are
            // skipped.
            if (splittedInfo.length >= 1) {
                permittedZipCodes.put(splittedInfo[0].trim(), Arrays.stream(splittedInfo).map(String::trim).collect(Collectors.toList()));
            }
        }
        // The result strings tell the cases apart. error cfg means the courier has no usable rows,
        // unknown means the order has no zip, not found means the zip's row is too short for
        // fieldPos, and an empty string means the zip has no row.
        if (permittedZipCodes.size() == 0) {
            ret = "error cfg";
        } else {
            String zipCode = "";
            // The delivery zip takes precedence over the buyer zip when present, matching the
            // address chosen by the alternative destination field. The lookup is an exact,
            // case-sensitive key match.
            if (!StringUtils.isBlank(order.getBuyer_zip_dd())) {
                zipCode = order.getBuyer_zip_dd();
            } else {
                zipCode = order.getBuyer_zip();
            }
            if (!StringUtils.isBlank(zipCode)) {
                if (permittedZipCodes.containsKey(zipCode)) {
                    List<String> courierInfo = permittedZipCodes.get(zipCode);
                    if (fieldPos >= 0 && fieldPos < courierInfo.size()) {
                        ret = courierInfo.get(fieldPos);
                    } else {
                        ret = "not found";
                    }
                }
            } else {
                ret = "unknown";
            }
        }
        return ret;
    }

    /**
     * Opens the next sticker page with the same size, orientation handling and grid pass as the
     * first page in printStickers, and returns its content stream. The caller must already have
     * closed the previous stream. modelWidth and modelHeight are in points, and hItems and vItems
     * are the counts computed once, so every page shares one layout.
     */
    private PDPageContentStream newStickerPage(Sticker model, PDDocument document, Double modelWidth, Double modelHeight, long hItems, long vItems) throws IOException {
        logger.trace("New Page");
        PDRectangle rect = Boolean.TRUE.equals(model.getFitPageToSize()) ? new PDRectangle(model.getWidth() * 10 * POINTS_PER_MM, model.getHeight() * 10 * POINTS_PER_MM) : PDRectangle.A4;
        PDPage page = new PDPage(rect);
        PDPageContentStream contents = new PDPageContentStream(document, page);
        PDRectangle mediaBox = page.getMediaBox();
        Float pageWidth = mediaBox.getWidth();
        Float pageHeight = mediaBox.getHeight();
        if (model.getPageOrientation().equalsIgnoreCase("horizontal")) {
            page.setRotation(90);
            contents.transform(new Matrix(0, 1, -1, 0, pageWidth, 0));
            float tmp = pageHeight;
            pageHeight = pageWidth;
            pageWidth = tmp;
        }
        document.addPage(page);

        contents.setStrokingColor(new Color(0, 0, 0));
        contents.setNonStrokingColor(new Color(0, 0, 0));
        contents.setLineWidth(.5f);
        for (int i = 1; i <= hItems; i++) {
            int x = (int) Math.round(i * modelWidth);
            contents.moveTo(x, 0);
        }
        for (int i = 1; i <= vItems; i++) {
            int y = (int) Math.round(pageHeight - i * modelHeight);
            contents.moveTo(0, y);
        }
        contents.closeAndStroke();

        return contents;
    }

    /**
     * Turns the selected column names into point widths and alignments. Width weights are summed
     * over the known columns, and each column is scaled by weight / sum * maxWidth. Example: id
     * 1.29, status 1.19 and products 4.97 sum to 7.45, so at 780 points they get about 135.1,
     * 124.6 and 520.4. Names missing from the catalogue are left out here; the printers log and
     * skip them.
     */
    private HashMap<String, HashMap<String, Object>> getColumnMap(List<String> columns, int maxWidth) {
        HashMap<String, HashMap<String, Object>> map = new HashMap<>();
        if (columns == null || columns.isEmpty()) {
            // With no selection, the label of each entry in the global default columns setting is
            // appended to the caller's list. That is why columns must be non-null and why
            // printOrders sees the defaults afterwards. The setting must be a JSON array.
            ArrayNode cs = (ArrayNode) commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-orders-columns-form");
            for (JsonNode column : cs) {
                columns.add(column.get("label").asText());
            }
        }
        Double sum = 0.0;
        for (String column : columns) {
            HashMap<String, Object> cfg = this.map.get(column);
            if (cfg != null) {
                Double w = Double.valueOf(cfg.get("width").toString());
                if (w != null) {
                    sum += w;
                } else {
                    logger.warn("Order Pring colum Map not updated: {} not found", column);
                }
            }
        }
        // Second pass over the same list, so sum already covers every known column. A column
        // listed twice adds its weight twice and is printed twice by the head and row printers, so
        // the total still fills maxWidth.
        for (String column : columns) {
            HashMap<String, Object> cfg = this.map.get(column);
            if (cfg != null) {
                HashMap<String, Object> cmap = new HashMap<>();
                cmap.put("align", cfg.get("align"));
                Double w = Double.valueOf(cfg.get("width").toString());
                if (w != null) {
                    cmap.put("width", w / sum * maxWidth);
                }
                map.put(column, cmap);
            }
        }
        logger.debug("Column map: {}", map);

        return map;
    }

    /**
     * Builds one portrait A4 sheet per id, in the order the ids are given. Each sheet has an
     * optional company logo and a general-information box beside the customer and alternative
     * destination boxes. Below them come a product table that spills onto new pages as needed, and
     * boxes for notes and price totals. Orders are loaded once with a fixed projection and then
     * taken from a map by id.
     */
    public byte[] printOrder(List<Long> ids) throws BaseException {
        PDDocument document = null;
        try {
            String dateFormatString = translate("DATE_FORMAT_STRING", "sr_company_ws.order_print", (HashMap<String, Object>) null, "yyyy-MM-dd");
            this.dateFormat = new SimpleDateFormat(dateFormatString);
            // The logo setting is optional. When it holds a data entry, that entry is read as a
            // data URI whose Base64 payload follows the first comma.
            JsonNode logoData = commonUtils.getPropertyValueByKey("company", "post-sales-print-logo");
            document = new PDDocument();
            this.init(document, false);

            Pagination _pagination = new Pagination();
            _pagination.setPage(-1);
            _pagination.setLimit(-1);
            List<String> projections = Arrays.asList("id", "date_order", "code", "marketplace_name", "account", "buyer_email", "buyer_user_id", "payment_code", "date_payment", "shipping_code", "date_shipping",
                    "date_last_delivery", "date_last_ship", "courierCodeName", "courier_name", "tracking", "problem_description",
                    "buyer_name", "buyer_address1", "buyer_address2", "buyer_zip", "buyer_city", "buyer_province", "buyer_country", "buyer_phone", "buyer_mobile",
                    "buyer_name_dd", "buyer_address1_dd", "buyer_address2_dd", "buyer_zip_dd", "buyer_city_dd", "buyer_province_dd", "buyer_country_dd", "buyer_phone_dd", "buyer_mobile_dd",
                    "price", "shipping_price", "shipping_insurance_price", "price_discount_markup", "masterPaymentCod", "cod_price",
                    "is_b2b", "is_prime", "note", "buyer_checkout_message", "shipping_note",
                    "courier_code"
            );
            List<OrderView> orders = orderDAO.getOrders(_pagination, projections, ids);
            // Indexes the loaded orders by id; Collectors.toMap throws if the result holds the
            // same id twice.
            Map<Long, OrderView> ordersMap = orders.stream().collect(Collectors.toMap(o -> o.getId(), Function.identity()));
            for (Long id : ids) {
                PDPageContentStream contents = null;
                // Each order gets its own content stream, which the finally below closes even when
                // drawing fails, before the error reaches the outer handler.
                try {// open and close printer stream for each Order
                    OrderView order = ordersMap.remove(id);

                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    contents = new PDPageContentStream(document, page);
                    if (logoData != null && logoData.get("data") != null) {
                        // Add Company Logo
                        String sourceData = logoData.get("data").asText();
                        // The text after the first comma is decoded as Base64; a value without a
                        // comma throws here and fails the whole print.
                        String imageString = sourceData.split(",")[1];
                        byte[] imageByte = Base64.decodeBase64(imageString);
                        PDImageXObject pdImage = PDImageXObject.createFromByteArray(document, imageByte, "");
                        int w = pdImage.getWidth();
                        int h = pdImage.getHeight();
                        int ws = 0;
                        int hs = 0;
                        // Wide logos are fitted to 500 points across and then capped at 100 points
                        // high; other logos are set to 100 high. Example: a 1000 by 300 image
                        // gives 500 by 150, which exceeds the cap, so it becomes 333 by 100 after
                        // integer division.
                        if (w > h) {
                            ws = 500;
                            hs = (int) Math.floor(h * ws / w);
                            if (hs > 100) {
                                hs = 100;
                                ws = (int) Math.floor(w * hs / h);
                            }
                        } else {
                            hs = 100;
                            ws = (int) Math.floor(w * hs / h);
                        }
                        contents.drawImage(pdImage, 40, 740, ws, hs);
                    }

                    // Filled heading band across the full box width, x 40 to 550, between y 700
                    // and 720. The colours are then reset to black for text and lines.
                    contents.addRect(40, 700, 510, 20);
                    contents.setNonStrokingColor(new Color(72, 186, 233));
                    contents.fill();
                    contents.closeAndStroke();
                    contents.setStrokingColor(new Color(0, 0, 0));
                    contents.setNonStrokingColor(new Color(0, 0, 0));
                    contents.setLineWidth(.5f);
                    // Section titles are centred in the two halves, 40 to 295 and 295 to 550.
                    int leftY = 707;
                    printData(contents, translate("GENERAL_INFO", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, 40, leftY, 255, 0);
                    printData(contents, translate("CUSTOMER", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, 295, leftY, 255, 0);

                    // Left column: labels are bold and values are right-aligned to the column edge
                    // when they fit. leftY moves down one line per entry, or by the returned line
                    // count for entries printed with printDataWrap.
                    leftY = 685;
                    printData(contents, translate("INTERNAL_REF", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getId().toString(), "left", "right", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    printData(contents, translate("DATE_OF_SALE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", this.dateFormat.format(order.getDate_order()), "left", "right", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    printData(contents, translate("WEB_REF", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getCode(), "left", "right", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    printData(contents, translate("MARKETPLACE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getMarketplace_name(), "left", "right", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    printData(contents, translate("VENDOR_ID", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getAccount(), "left", "right", 50, leftY, 235, 0);
                    String customerId = "";
                    if (order.getBuyer_email() != null) {
                        customerId = order.getBuyer_email();
                    }
                    if (!(order.getBuyer_user_id() == null || order.getBuyer_user_id().equals(""))) {
                        customerId += (customerId.equals("") ? "" : " - ") + order.getBuyer_user_id();
                    }
                    leftY -= lineHeight;
                    // printDataWrap breaks a long value at character boundaries onto further lines
                    // and returns how many it used, so the next entry starts below it.
                    int lines = printDataWrap(contents, translate("CUSTOMER_ID", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", customerId, "left", "right", 50, leftY, 235, 0, false, null, true);
                    leftY -= lines * lineHeight;
                    lines = printDataWrap(contents, translate("PAYMENT", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getPayment_code(), "left", "right", 50, leftY, 235, 0, false, null, true);

                    String paymentDate = "";
                    if (order.getDate_payment() != null) {
                        paymentDate = this.dateFormat.format(order.getDate_payment());
                    }
                    leftY -= lines * lineHeight;
                    printData(contents, translate("PAYMENT_DATE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", paymentDate, "left", "right", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    lines = printDataWrap(contents, translate("SHIPPING", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getShipping_code(), "left", "right", 50, leftY, 235, 0, false, null, true);

                    String shippingDate = "";
                    if (order.getDate_shipping() != null) {
                        shippingDate = this.dateFormat.format(order.getDate_shipping());
                    }
                    leftY -= lines * lineHeight;
                    printData(contents, translate("SHIPPING_DATE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", shippingDate, "left", "right", 50, leftY, 235, 0);
                    // The optional last delivery and last ship dates take space only when they are
                    // present.
                    if (order.getDate_last_delivery() != null) {
                        leftY -= lines * lineHeight;
                        printData(contents, translate("DELIVERY_LAST_DATE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", this.dateFormat.format(order.getDate_last_delivery()), "left", "right", 50, leftY, 235, 0);
                    }
                    if (order.getDate_last_ship() != null) {
                        leftY -= lines * lineHeight;
                        printData(contents, translate("SHIPPING_LAST_DATE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", this.dateFormat.format(order.getDate_last_ship()), "left", "right", 50, leftY, 235, 0);
                    }

                    String[] values = {order.getCourierCodeName(), order.getCourier_name(), order.getCourier_code()};
                    // Shows the first non-blank value among courier code name, courier name and
                    // courier code, or nothing when all are blank.
                    String courier = Arrays.stream(values).filter(StringUtils::isNotBlank).findFirst().orElse("");
                    leftY -= lineHeight;
                    printData(contents, translate("CORRIERE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", courier, "left", "right", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    printData(contents, translate("TRACKING_CODE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getTracking(), "left", "right", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    printData(contents, translate("PROBLEM_DESCRIPTION", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", null, "left", "left", 50, leftY, 235, 0);
                    leftY -= lineHeight;
                    // The description wraps over as many lines as needed, and leftY drops by all
                    // but the first of them.
                    lines = printData(contents, null, order.getProblem_description(), "left", "left", 50, leftY, 235, 0, true);
                    leftY -= (lines - 1) * lineHeight;
                    // Puts the box bottom 10 points below the left column but never higher than
                    // 510. This keeps room for the customer and alternative destination blocks on
                    // the right.
                    leftY = Math.min(510, leftY - 10);

                    // altDestY is the midpoint between the heading line at 700 and the box bottom.
                    // With leftY 510 it is 700 - 95 = 605, so the alternative destination band
                    // spans 595 to 615.
                    int altDestY = 700 - Math.round((700 - leftY) / 2);
                    // The outer box outline, the vertical divider at 295 and the heading underline
                    // form one path and are stroked together.
                    contents.moveTo(40, 720);
                    contents.lineTo(550, 720);
                    contents.lineTo(550, leftY);
                    contents.lineTo(40, leftY);
                    contents.lineTo(40, 720);

                    contents.moveTo(295, 720);
                    contents.lineTo(295, leftY);

                    contents.moveTo(40, 700);
                    contents.lineTo(550, 700);
                    contents.closeAndStroke();

                    contents.addRect(295, altDestY - 10, 255, 20);
                    contents.setNonStrokingColor(new Color(72, 186, 233));
                    contents.fill();
                    contents.closeAndStroke();
                    contents.setStrokingColor(new Color(0, 0, 0));
                    contents.setNonStrokingColor(new Color(0, 0, 0));
                    contents.setLineWidth(.5f);

                    contents.moveTo(295, altDestY + 10);
                    contents.lineTo(550, altDestY + 10);

                    contents.moveTo(295, altDestY - 10);
                    contents.lineTo(550, altDestY - 10);
                    contents.closeAndStroke();

                    // Right column, upper half: buyer name, then the two address lines joined
                    // without a separator and wrapped. After a blank line come zip, city and
                    // province side by side, and on the next line the country with the phone
                    // numbers.
                    int rightY = 685;
                    printData(contents, null, order.getBuyer_name(), "left", "left", 305, rightY, 235, 0);
                    rightY -= lineHeight;
                    lines = printData(contents, null, order.getBuyer_address1() + order.getBuyer_address2(), "left", "left", 305, rightY, 235, 0, true);
                    rightY -= 2 * lineHeight;// space between address and billcode line
                    printData(contents, null, order.getBuyer_zip(), "left", "left", 305, rightY, 60, 0);
                    printData(contents, null, order.getBuyer_city(), "left", "left", 385, rightY, 130, 0);

                    printData(contents, null, order.getBuyer_province(), "left", "left", 505, rightY, 45, 0);
                    rightY -= lineHeight;
                    printData(contents, null, order.getBuyer_country(), "left", "left", 305, rightY, 65, 0);
                    // Phone and mobile are printed only when non-empty. They must be non-null,
                    // because equalsIgnoreCase is called on them.
                    if (!order.getBuyer_phone().equalsIgnoreCase("")) {
                        printData(contents, translate("TEL", "sr_company_ws.order_print", (HashMap<String, Object>) null, "Tel") + ": ", order.getBuyer_phone(), "left", "left", 370, rightY, 85, 0);
                    }
                    if (!order.getBuyer_mobile().equalsIgnoreCase("")) {
                        printData(contents, translate("MOB", "sr_company_ws.order_print", (HashMap<String, Object>) null, "Mob") + ": ", order.getBuyer_mobile(), "left", "left", 455, rightY, 85, 0);
                    }

                    // The lower half starts 3 points under the band's centre so the title sits
                    // inside the band. The _dd block follows the same layout as the buyer block
                    // above.
                    rightY = 700 - Math.round((700 - leftY) / 2) - 3;
                    printData(contents, translate("ALTERNATIVE_DESTINATION", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, 295, rightY, 255, 0);
                    rightY -= 22;
                    printData(contents, null, order.getBuyer_name_dd(), "left", "left", 305, rightY, 235, 0);
                    rightY -= lineHeight;
                    lines = printData(contents, null, order.getBuyer_address1_dd() + order.getBuyer_address2_dd(), "left", "left", 305, rightY, 235, 0, true);
                    rightY -= 2 * lineHeight;// space between address and billcode line
                    printData(contents, null, order.getBuyer_zip_dd(), "left", "left", 305, rightY, 60, 0);
                    printData(contents, null, order.getBuyer_city_dd(), "left", "left", 385, rightY, 130, 0);
                    printData(contents, null, order.getBuyer_province_dd(), "left", "left", 505, rightY, 45, 0);
                    rightY -= lineHeight;
                    printData(contents, null, order.getBuyer_country_dd(), "left", "left", 305, rightY, 65, 0);
                    if (!order.getBuyer_phone_dd().equalsIgnoreCase("")) {
                        printData(contents, translate("TEL", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getBuyer_phone_dd(), "left", "left", 370, rightY, 85, 0);
                    }
                    if (!order.getBuyer_mobile_dd().equalsIgnoreCase("")) {
                        printData(contents, translate("MOB", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getBuyer_mobile_dd(), "left", "left", 455, rightY, 85, 0);
                    }

                    // Product table columns as left edges and widths: id, image, title, SKU,
                    // barcode, quantity and price. Text starts 5 points inside each column.
                    int[] columnWidths = {50, 50, 130, 90, 80, 30, 60};
                    int[] columnPos = {40, 100, 160, 290, 380, 460, 500};
                    // The heading band sits 10 to 30 points below the boxes. The first row's
                    // baseline is 22 points under the heading text, which puts it 45 points below
                    // leftY.
                    int productY = printProductHead(contents, leftY, columnWidths, columnPos);
                    productY -= 22;
                    Pagination pagination = new Pagination();
                    pagination.setLimit(-1);
                    pagination.setStart(-1L);
                    List<Order_row> products = orderDAO.getOrderRows(order.getId(), pagination, null);
                    int maxLines = 1;
                    int margin = 5;
                    for (Order_row product : products) {
                        OrderRowProduct orp = new OrderRowProduct(product.getProduct_info());
                        // When less than 5 lines (65 points) remain, the table continues on a new
                        // page with its heading at the top. The heading text lands at 777 and rows
                        // restart at 755.
                        if (productY < 5 * lineHeight) {
                            page = new PDPage(PDRectangle.A4);
                            document.addPage(page);

                            contents.close();
                            contents = new PDPageContentStream(document, page);
                            printProductHead(contents, 800, columnWidths, columnPos);
                            productY = 755;
                        }
                        // Each cell may wrap. maxLines keeps the tallest cell in the row, so the
                        // row borders and the next row start below it.
                        int ls = printData(contents, null, product.getProduct_id(), "left", null, columnPos[0] + margin, productY, columnWidths[0], 0, true);
                        if (ls > maxLines) {
                            maxLines = ls;
                        }
                        ls = printData(contents, null, product.getTitle(), "left", null, columnPos[2] + margin, productY, columnWidths[2], 0, true);
                        if (ls > maxLines) {
                            maxLines = ls;
                        }
                        String skuField = product.getSku();
                        // A condition code from the product info is translated and appended to the
                        // SKU in parentheses.
                        if (!StringUtils.isEmpty(orp.getCondition_code())) {
                            skuField += " (" + translate(orp.getCondition_code(), "sr_company_ws.order_print") + ")";
                        }
                        ls = printData(contents, null, skuField, "left", null, columnPos[3] + margin, productY, columnWidths[3], 0, true);
                        if (ls > maxLines) {
                            maxLines = ls;
                        }

                        // The barcode column shows the ISBN when present, otherwise the row's EAN,
                        // then the EAN from the product info, else nothing.
                        String barcode = "";
                        String isbn = orp.getIsbn();
                        if (!StringUtils.isEmpty(isbn)) {
                            barcode = isbn;
                        } else {
                            String e = product.getEan();
                            if (StringUtils.isEmpty(e)) {
                                e = orp.getEan();
                            }
                            barcode = e == null ? "" : e;
                        }
                        ls = printData(contents, null, barcode, "left", null, columnPos[4] + margin, productY, columnWidths[4], 0, true);
                        if (ls > maxLines) {
                            maxLines = ls;
                        }

                        // Quantity and price are right-aligned within their columns and must be
                        // non-null.
                        ls = printData(contents, null, product.getQuantity().toString(), null, "right", columnPos[5] + margin, productY, columnWidths[5], 0, true);
                        if (ls > maxLines) {
                            maxLines = ls;
                        }
                        ls = printData(contents, null, product.getPrice().toString(), null, "right", columnPos[6] + margin, productY, columnWidths[6], 0, true);
                        if (ls > maxLines) {
                            maxLines = ls;
                        }

                        // ImageCell
                        int imageHeight = 0;
                        if (!(product.getImage_url() == null || product.getImage_url().equals(""))) {
                            String imageUrl = product.getImage_url();
                            // The image is downloaded to a temp file named after the URL's base
                            // name with any query removed, plus .jpg. The finally block deletes it
                            // whether or not drawing worked.
                            File tmp = new File(FileUtils.getTempDirectory().toString() + File.separator + FilenameUtils.getBaseName(imageUrl.replaceAll("\\?.*?$", "")) + ".jpg");
                            try {
                                // openImageConnection checks the scheme and host before each
                                // request and returns a connection that is no longer being
                                // redirected.
                                URLConnection con = openImageConnection(imageUrl);
                                try (InputStream stream = con.getInputStream()) {
                                    FileUtils.copyInputStreamToFile(stream, tmp);
                                }
                                PDImageXObject pdImage = PDImageXObject.createFromFile(tmp.toString(), document);
                                int w = pdImage.getWidth();
                                int h = pdImage.getHeight();
                                int ws = 0;
                                int hs = 0;
                                // The longer side is scaled to the 50-point image column, so a 400
                                // by 200 image becomes 50 by 25. imageHeight then feeds into the
                                // row height.
                                if (w > h) {
                                    ws = columnWidths[1];
                                    hs = (int) Math.floor(h * ws / w);
                                } else {
                                    hs = columnWidths[1];
                                    ws = (int) Math.floor(w * hs / h);
                                }
                                imageHeight = hs;
                                // The image's top edge ends 6 points above the text baseline (13 -
                                // 7), and the image extends downward by its height.
                                contents.drawImage(pdImage, columnPos[1] + margin, productY + lineHeight - imageHeight - 7, ws, hs);
                            } catch (Exception e) {
                                logger.warn("Unable to print Image {} on PDF", imageUrl, e);
                            } finally {
                                if (tmp.exists()) {
                                    try {
                                        tmp.delete();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        // Row borders run from 15 points above the baseline down past the taller
                        // of the wrapped text and the image. Example: two text lines and a
                        // 50-point image give bottom = productY - max(13, 50) - 7 = productY - 57.
                        // The next row's baseline is 15 points lower still.
                        int top = productY + 15;
                        int bottom = productY - Math.max((maxLines - 1) * lineHeight, imageHeight) - 7;
                        contents.moveTo(columnPos[1], top); // draw vertical line for Image Cell
                        contents.lineTo(columnPos[1], bottom);
                        contents.moveTo(columnPos[2], top); // draw vertical line for Title Cell
                        contents.lineTo(columnPos[2], bottom);
                        contents.moveTo(columnPos[3], top);
                        contents.lineTo(columnPos[3], bottom);
                        contents.moveTo(columnPos[4], top);
                        contents.lineTo(columnPos[4], bottom);
                        contents.moveTo(columnPos[5], top);
                        contents.lineTo(columnPos[5], bottom);
                        contents.moveTo(columnPos[6], top);
                        contents.lineTo(columnPos[6], bottom);
                        contents.moveTo(columnPos[0], top);// draw a margin line
                        contents.lineTo(columnPos[0], bottom);
                        contents.lineTo(550, bottom);// draw a margin line
                        contents.lineTo(550, top);// draw a margin line
                        productY = bottom - 15;
                        logger.debug("NewLine: {}", productY
                        );
                        maxLines = 1;
                        contents.closeAndStroke();
                    }
                    // Strokes any path still open after the product rows.
                    contents.closeAndStroke();

                    // The totals area needs 115 points; if less remains, it moves to a new page
                    // starting at 800.
                    productY = productY + 5;
                    if (productY < 115) {
                        page = new PDPage(PDRectangle.A4);
                        document.addPage(page);

                        contents.close();
                        contents = new PDPageContentStream(document, page);
                        productY = 800;
                    }
                    // Two 115-point boxes side by side: notes from 40 to 340 and totals from 350
                    // to 550. The second outline is stroked by the final closeAndStroke.
                    contents.moveTo(40, productY);
                    contents.lineTo(340, productY);
                    contents.lineTo(340, productY - 115);
                    contents.lineTo(40, productY - 115);
                    contents.lineTo(40, productY);
                    contents.closeAndStroke();

                    contents.moveTo(350, productY);
                    contents.lineTo(550, productY);
                    contents.lineTo(550, productY - 115);
                    contents.lineTo(350, productY - 115);
                    contents.lineTo(350, productY);

                    productY -= 15;
                    printData(contents, translate("NOTES", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "left", null, 50, productY, 280, 0);
                    // Partial is the order price less shipping and insurance, plus the discount or
                    // markup, and less the cash-on-delivery price for COD orders. Example: 100 -
                    // 10 - 2 + (-5) = 83, or 80 for a COD order with a cod_price of 3.
                    Double partial = order.getPrice() - order.getShipping_price() - order.getShipping_insurance_price() + order.getPrice_discount_markup();
                    // An order counts as COD when its payment code or its master payment is cod,
                    // ignoring case.
                    if (order.getPayment_code().equalsIgnoreCase("cod") || (order.getMasterPaymentCod() != null && order.getMasterPaymentCod().equalsIgnoreCase("cod"))) {
                        partial = partial - order.getCod_price();
                    }
                    printData(contents, translate("PARTIAL", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", partial.toString(), "left", "right", 360, productY, 180, 0);
                    productY -= lineHeight;

                    // Business and Prime flags come first, then note, checkout message and
                    // shipping note. Blank items are dropped and the rest are joined with #CR#, so
                    // printData puts each on its own wrapped line.
                    List<String> notes = new ArrayList<>();
                    if (order.getIs_b2b().compareTo(1) == 0) {
                        notes.add("Business");
                    }
                    if (order.getIs_prime().compareTo(1) == 0) {
                        notes.add("Prime");
                    }
                    notes.add(order.getNote());
                    notes.add(order.getBuyer_checkout_message());
                    notes.add(order.getShipping_note());

                    String note = notes.stream()
                            .filter(s -> !StringUtils.isBlank(s))
                            .collect(Collectors.joining("#CR#"));
                    printData(contents, null, note, "left", null, 50, productY, 300, 0, true);
                    // Totals are printed one per line, with bold labels and right-aligned values
                    // in the Double text form.
                    printData(contents, translate("SHIPPING", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getShipping_price().toString(), "left", "right", 360, productY, 180, 0);
                    productY -= lineHeight;
                    printData(contents, translate("INSURANCE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getShipping_insurance_price().toString(), "left", "right", 360, productY, 180, 0);
                    productY -= lineHeight;
                    printData(contents, translate("COD_PRICE", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getCod_price().toString(), "left", "right", 360, productY, 180, 0);
                    productY -= lineHeight;
                    printData(contents, translate("EXTRA_DISCOUNT", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getPrice_discount_markup().toString(), "left", "right", 360, productY, 180, 0);
                    productY -= lineHeight;
                    printData(contents, translate("TOTAL", "sr_company_ws.order_print", (HashMap<String, Object>) null) + ": ", order.getPrice().toString(), "left", "right", 360, productY, 180, 0);
                    contents.closeAndStroke();
                } finally {
                    if (contents != null) {
                        contents.close();
                    }
                }
            }
            // Save the results and ensure that the document is properly closed:
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Saving writes every page. The outer finally closes the document again on both the
            // success and error paths.
            document.save(baos);
            document.close();
            return baos.toByteArray();
        } catch (Exception e) {
            throw new BaseException("PRINT_ORDER_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    logger.warn("Unable to close PDF Document", e);
                }
            }
        }
    }

    /**
     * Opens the HTTP connection used to download a product image, following redirects by hand.
     * Each hop must use http or https, and its host must resolve only to addresses outside these
     * ranges: any-local, loopback, link-local, site-local, multicast and IPv6 fc00::/7. Otherwise
     * an IOException is thrown. The hop limit comes from the http.maxRedirects system property, 20
     * when unset.
     */
    private URLConnection openImageConnection(String imageUrl) throws IOException {
        URL source = new URL(imageUrl);
        int maxRedirects = Integer.getInteger("http.maxRedirects", 20);
        for (int redirects = 0; ; redirects++) {
            String protocol = source.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new IOException("Unsupported image URL scheme: " + protocol);
            }
            // Every address the host resolves to is checked, so a single address in a rejected
            // range rejects the host. The IPv6 test masks the first byte with 0xfe and compares it
            // with 0xfc, which covers fc00::/7.
            for (InetAddress address : InetAddress.getAllByName(source.getHost())) {
                if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress() || address.isMulticastAddress()
                        || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                    throw new IOException("Image host not reachable: " + source.getHost());
                }
            }
            HttpURLConnection con = (HttpURLConnection) source.openConnection();
            // Automatic redirects are off, so each new Location goes through the checks above on
            // the next loop pass. Connect and read each time out after 1000 ms.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            // Reading the response code sends the request. A 3xx with a Location header, while
            // under the limit, resolves the Location against the current URL (so relative targets
            // work) and loops. Any other response, including a 3xx past the limit or an error
            // status, is returned to the caller as it is.
            int status = con.getResponseCode();
            String location = con.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < maxRedirects) {
                con.disconnect();
                source = new URL(source, location);
                continue;
            }
            return con;
        }
    }

    /**
     * Draws the product table heading: a filled band from leftY - 30 to leftY - 10 with its
     * outline, then centred titles and a separator at each column's left edge. It returns the
     * titles' baseline, leftY - 23, which the caller uses to place the first row. The barcode
     * column title is fixed text, not translated.
     */
    private int printProductHead(PDPageContentStream contents, int leftY, int[] columnWidths, int[] columnPos) throws Exception {
        contents.addRect(40, leftY - 30, 510, 20);
        contents.setNonStrokingColor(new Color(72, 186, 233));
        contents.fill();
        contents.closeAndStroke();

        contents.setStrokingColor(new Color(0, 0, 0));
        contents.setNonStrokingColor(new Color(0, 0, 0));
        contents.setLineWidth(.5f);
        contents.moveTo(40, leftY - 10);
        contents.lineTo(550, leftY - 10);
        contents.lineTo(550, leftY - 30);
        contents.lineTo(40, leftY - 30);
        contents.lineTo(40, leftY - 10);

        contents.closeAndStroke();
        int productY = leftY - 23;
        printData(contents, translate("PRODUCT_ID", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, columnPos[0], productY, columnWidths[0], 0);

        contents.moveTo(columnPos[1], productY + 13);
        contents.lineTo(columnPos[1], productY - 7);
        printData(contents, translate("IMAGE", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, columnPos[1], productY, columnWidths[1], 0);

        contents.moveTo(columnPos[2], productY + 13);
        contents.lineTo(columnPos[2], productY - 7);
        printData(contents, translate("TITLE", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, columnPos[2], productY, columnWidths[2], 0);

        contents.moveTo(columnPos[3], productY + 13);
        contents.lineTo(columnPos[3], productY - 7);
        printData(contents, translate("SKU", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, columnPos[3], productY, columnWidths[3], 0);

        contents.moveTo(columnPos[4], productY + 13);
        contents.lineTo(columnPos[4], productY - 7);
        printData(contents, "Codice a Barre", null, "center", null, columnPos[4], productY, columnWidths[4], 0);

        contents.moveTo(columnPos[5], productY + 13);
        contents.lineTo(columnPos[5], productY - 7);
        printData(contents, translate("QUANTITY", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, columnPos[5], productY, columnWidths[5], 0);// qty

        contents.moveTo(columnPos[6], productY + 13);
        contents.lineTo(columnPos[6], productY - 7);
        printData(contents, translate("PRICE", "sr_company_ws.order_print", (HashMap<String, Object>) null), null, "center", null, columnPos[6], productY, columnWidths[6], 0);// price

        return productY;
    }

    /**
     * Draws the orders table heading as a filled, outlined band 20 points high spanning x 30 to
     * 810. Each column's translated title is centred in its scaled width, with separators between
     * columns but not after the last. It returns the titles' baseline, bottom - 23. Titles use the
     * orders_print translation context with the column name as the key.
     */
    private int printOrdersHead(PDPageContentStream contents, int bottom, List<String> columns, HashMap<String, HashMap<String, Object>> map) throws Exception {
        contents.addRect(30, bottom - 30, 780, 20);
        contents.setNonStrokingColor(new Color(72, 186, 233));
        contents.fill();
        contents.closeAndStroke();

        contents.setStrokingColor(new Color(0, 0, 0));
        contents.setNonStrokingColor(new Color(0, 0, 0));
        contents.setLineWidth(.5f);
        contents.moveTo(30, bottom - 10);
        contents.lineTo(810, bottom - 10);
        contents.lineTo(810, bottom - 30);
        contents.lineTo(30, bottom - 30);
        contents.lineTo(30, bottom - 10);

        contents.closeAndStroke();
        int y = bottom - 23;
        int x = 30;
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            HashMap<String, Object> cfg = map.get(column);
            if (cfg != null) {
                Double width = Double.valueOf(cfg.get("width").toString());
                if (width != null) {
                    int w = (int) Math.round(width);
                    // x advances by the rounded width, so rounding can leave the last column a
                    // point or two short of 810 or past it.
                    printData(contents, translate(column, "sr_company_ws.orders_print", (HashMap<String, Object>) null), null, "center", null, x, y, w, 0);
                    x += w;
                    if (i < columns.size() - 1) {
                        contents.moveTo(x, y + 13);
                        contents.lineTo(x, y - 7);
                    }
                } else {
                    logger.warn("Unable to print Order Head columns: {}", column);
                }
            } else {
                logger.warn("Unable to print Order Head columns: {}", column);
            }
        }
        contents.closeAndStroke();

        return y;
    }

    /**
     * Prints one order as a table row and returns the height it took, numOfRows * lineHeight + 8.
     * Each column's value is read from the OrderView property of the same name, formatted, and
     * printed 4 points inside the cell. Left-aligned values wrap up to 6 lines, while right- and
     * centre-aligned values stay on one line. The tallest cell sets the height of the row's
     * borders.
     */
    private int printOrderRow(PDPageContentStream contents, int bottom, List<String> columns, HashMap<String, HashMap<String, Object>> map, OrderView order) throws IOException, IntrospectionException {

        // Colours and line width are reset at the start of each row, so the row does not depend on
        // settings left by earlier drawing.
        contents.setStrokingColor(new Color(0, 0, 0));
        contents.setNonStrokingColor(new Color(0, 0, 0));
        contents.setLineWidth(.5f);
        int y = bottom - 23;
        int x = 30;
        int numOfRows = 1;
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            HashMap<String, Object> cfg = map.get(column);
            if (cfg != null) {
                Double width = Double.valueOf(cfg.get("width").toString());
                if (width != null) {
                    int w = (int) Math.round(width);
                    // Columns with no matching property still take their width and leave a blank
                    // cell, so x stays aligned with the header.
                    PropertyDescriptor property = BeanUtils.getPropertyDescriptor(OrderView.class, column);
                    if (property != null) {
                        int rows = 1;
                        try {
                            Object value = property.getReadMethod().invoke(order);
                            String v = "";
                            if (value != null) {
                                switch (column) {
                                    case "date_order":
                                    case "date_payment":
                                    case "date_shipping":
                                        v = this.dateFormat.format(value);
                                        break;
                                    case "products":
                                        String[] products = value.toString().split("\\$\\|\\$");
                                        String separator = "";
                                        for (String product : products) {
                                            // Each entry is split into its parts and all three are
                                            // used; an entry with fewer parts throws, which is
                                            // caught below and leaves the cell blank.
                                            String[] fields = product.split("#\\|#");
                                            v += separator + fields[0] + " x [" + fields[1] + "] " + fields[2];
                                            separator = "#CR#";
                                        }
                                        break;
                                    case "paid":
                                        v = order.getDate_shipping() != null ? "x" : "";
                                        break;

                                    case "billed":
                                    case "shipped_by_marketplace":
                                    case "cod_cash_only":
                                        Boolean bv = value.toString().equalsIgnoreCase("1");
                                        v = bv ? "x" : "";
                                        break;
                                    case "status":
                                        v = value.toString().substring(0, 2).toUpperCase();
                                        break;
                                    default:
                                        v = value.toString();
                                        break;
                                }
                                String align = cfg.get("align").toString();
                                // Only left alignment turns on wrapping. printData then caps the
                                // drawn lines at 6, and the returned count becomes this cell's
                                // height in lines.
                                rows = printData(contents, null, v, null, align, x + 4, y, w - 8, 0, align.equalsIgnoreCase("left"), 6, true);
                            }
                        } catch (Exception e) {
                            logger.error("Unable to print {} for Order {}", column, order.getId(), e);
                        }
                        if (rows > numOfRows) {
                            numOfRows = rows;
                        }
                    }
                    x += w;
                } else {
                    logger.warn("Unable to print Order Head columns: {}", column);
                }
            } else {
                logger.warn("Unable to print Order Head columns: {}", column);
            }
        }

        // Second pass draws the separator after each column except the last, from 10 points below
        // the row reference down to (numOfRows + 1) line heights below it. The outer frame
        // follows. Example: a 2-line row's lines end 39 points below bottom, while the row's
        // returned height is 34.
        x = 30;
        for (int i = 0; i < columns.size() - 1; i++) {
            String column = columns.get(i);
            HashMap<String, Object> cfg = map.get(column);
            if (cfg != null) {
                Double width = Double.valueOf(cfg.get("width").toString());
                if (width != null) {
                    int w = (int) Math.round(width);
                    x += w;
                    contents.moveTo(x, bottom - 10);
                    contents.lineTo(x, bottom - (numOfRows + 1) * lineHeight);
                }
            }
        }

        contents.moveTo(810, bottom - 10);
        contents.lineTo(810, bottom - (numOfRows + 1) * lineHeight);
        contents.lineTo(30, bottom - (numOfRows + 1) * lineHeight);
        contents.lineTo(30, bottom - 10);

        contents.closeAndStroke();

        // Height returned to printOrders: a one-line row is 21 points and a six-line row is 86.
        return numOfRows * lineHeight + 8;
    }

    /**
     * Encodes content as a Code 128 barcode image and draws it at (x, y) with height h. The width
     * is reduced to a whole multiple of 11 times the content length, so w 150 with 6 characters
     * gives scale 2 and a width of 132. When w is under 11 points per character, the scale is 0
     * and the full w is kept. content must be non-empty, since its length is a divisor. The image
     * is JPEG-encoded before embedding, and the method always returns 1.
     */
    private int printBarCode(PDDocument document, PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h) throws Exception {
        int numOfLines = 1;
        int scale = w / (11 * content.length());
        int scaledW = (11 * content.length()) * scale;
        if (scaledW > 0) {
            w = scaledW;
        }
        BitMatrix bitMatrix = new Code128Writer().encode(content, BarcodeFormat.CODE_128, w, h, null);
        BufferedImage buffImg = MatrixToImageWriter.toBufferedImage(bitMatrix);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(buffImg, "jpg", baos);
        baos.flush();
        byte[] imageInByte = baos.toByteArray();
        baos.close();
        PDImageXObject ximage = PDImageXObject.createFromByteArray(document, imageInByte, "");

        contents.drawImage(ximage, x, y, w, h);

        return numOfLines;
    }

    /**
     * Overload chain in which each shorter printData fills in defaults and calls the next. The
     * defaults are single line, no line cap, bold label, the current font size and line height,
     * and no upper-casing.
     */
    private int printData(PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h) throws Exception {
        return printData(contents, label, content, labelAlign, contentAlign, x, y, w, h, false);
    }

    private int printData(PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h, boolean multiline) throws Exception {
        return printData(contents, label, content, labelAlign, contentAlign, x, y, w, h, multiline, null, true);
    }

    private int printData(PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h, boolean multiline,
            Integer maxLines, boolean boldLabel) throws Exception {
        return printData(contents, label, content, labelAlign, contentAlign, x, y, w, h, multiline, maxLines, boldLabel, this.fontSize, this.lineHeight);
    }

    private int printData(PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h, boolean multiline,
            Integer maxLines, boolean boldLabel, int sizeFont, int lineHeight) throws Exception {
        return printData(contents, label, content, labelAlign, contentAlign, x, y, w, h, multiline, maxLines, boldLabel, sizeFont, lineHeight, false);
    }

    /**
     * Draws an optional label at (x, y) and the content right after it, within width w, and
     * returns the number of content lines. A label wider than w is cut at about w - 10 and shifted
     * 5 points right; otherwise it may be centred. Content that contains #CR# or has multiline set
     * is split at #CR#, word-wrapped by getLines to w, and drawn downward one lineHeight per line,
     * up to maxLines. Single-line content wider than the room left after the label is cut at about
     * w - 10; otherwise it may be right-aligned.
     */
    private int printData(PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h, boolean multiline,
                Integer maxLines, boolean boldLabel, int sizeFont, int lineHeight, boolean upperCase) throws Exception {

        int numOfLines = 1;
        PDFont labelFont = boldLabel ? this.boldFont : this.font;
        // Characters the fonts cannot encode are replaced with spaces first, since PDFBox throws
        // when it measures or shows them.
        label = cleanText(labelFont, label);
        if (upperCase) {
            // Upper-casing applies to the content only and requires it to be non-null.
            content = content.toUpperCase();
        }
        content = cleanText(this.font, content);

        float labelWidth = 0;
        if (label != null) {
            contents.beginText();
            contents.setFont(labelFont, sizeFont);
            labelWidth = commonUtils.getPdfStringWidth(label, labelFont, sizeFont);
            int left = x;
            if (labelWidth > w) {
                left += 5;
                contents.newLineAtOffset(left, y);
                int maxLength = 0;
                // Grows the prefix one character at a time until its width reaches w - 10; the
                // character that reaches it is included. The truncation width is measured in the
                // regular font even for a bold label.
                while (maxLength <= label.length()) {
                    if (commonUtils.getPdfStringWidth(label.substring(0, maxLength), this.font, sizeFont) >= w - 10) {
                        break;
                    }
                    maxLength++;
                }
                String subString = label.substring(0, Math.min(maxLength, label.length()));

                contents.showText(subString);
            } else {
                if (labelAlign != null && labelAlign.equalsIgnoreCase("center")) {
                    left = (int) Math.floor((w - labelWidth) / 2) + x;
                }
                contents.newLineAtOffset(left, y);
                contents.showText(label);
            }
            contents.endText();
        }
        if (content != null) {
            contents.setFont(this.font, sizeFont);

            // Content starts one point after the label's measured width, rounded down; with no
            // label it starts at x + 1.
            int left = (int) Math.floor(x + labelWidth + 1);
            if (content.contains("#CR#")) {
                multiline = true;
            }
            if (multiline) {
                numOfLines = 0;
                List<String> contentLines = Arrays.asList(content.split("#CR#"));
                int i = 0;
                for (String contentLine : contentLines) {
                    List<String> lines = getLines(contentLine, this.font, sizeFont, w, null);
                    numOfLines += lines.size();
                    for (String line : lines) {
                        // i counts drawn lines across all #CR# segments, so maxLines caps the
                        // whole value rather than each segment.
                        if (maxLines != null && i >= maxLines) {
                            break;
                        }
                        contents.beginText();
                        logger.trace("Line Position: {} -> {}", y - i * lineHeight, line);
                        contents.newLineAtOffset(left, y - (i++) * lineHeight);
                        contents.showText(line);
                        contents.endText();
                    }
                }
            } else {
                float contentWidth = commonUtils.getPdfStringWidth(content, this.font, sizeFont);
                contents.beginText();
                if (contentWidth > w - labelWidth) {
                    contents.newLineAtOffset(left, y);
                    int maxLength = 0;
                    while (maxLength <= content.length()) {
                        if (commonUtils.getPdfStringWidth(content.substring(0, maxLength), this.font, sizeFont) >= w - 10) {
                            break;
                        }
                        maxLength++;
                    }
                    String subString = content.substring(0, Math.min(maxLength, content.length()));

                    contents.showText(subString);
                } else {
                    if (contentAlign != null && contentAlign.equalsIgnoreCase("right")) {
                        // Right alignment places the end of the text at x + w.
                        left = (int) Math.floor(w - contentWidth) + x;
                    }
                    contents.newLineAtOffset(left, y);
                    contents.showText(content);
                }
                contents.endText();
            }
        }
        return numOfLines;
    }

    /**
     * Variant of printData for label-value pairs whose value may be long. The label is drawn as in
     * printData. A value that does not fit in w minus the label width is broken at character
     * boundaries onto further lines, each starting after the label, and the number of lines is
     * returned. Example: a value about twice as wide as the room left uses two lines and returns
     * 2. In multiline mode each wrapped line can be right-aligned on its own.
     */
    private int printDataWrap(PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h, boolean multiline,
            Integer maxLines, boolean boldLabel) throws Exception {
        return printDataWrap(contents, label, content, labelAlign, contentAlign, x, y, w, h, multiline, maxLines, boldLabel, this.fontSize, this.lineHeight);
    }

    private int printDataWrap(PDPageContentStream contents, String label, String content, String labelAlign, String contentAlign, int x, int y, int w, int h, boolean multiline,
            Integer maxLines, boolean boldLabel, int sizeFont, int lineHeight) throws Exception {

        int numOfLines = 1;
        PDFont labelFont = boldLabel ? this.boldFont : this.font;
        label = cleanText(labelFont, label);
        content = cleanText(this.font, content);

        float labelWidth = 0;
        if (label != null) {
            contents.setFont(labelFont, sizeFont);
            labelWidth = commonUtils.getPdfStringWidth(label, labelFont, sizeFont);
            int left = x;
            if (labelWidth > w) {
                left += 5;
                int maxLength = 0;
                // Here the loop stops at the first prefix wider than w - 10, and the label is
                // measured in the regular font.
                while (maxLength < label.length()) {
                    if (commonUtils.getPdfStringWidth(label.substring(0, maxLength), this.font, sizeFont) > w - 10) {
                        break;
                    }
                    maxLength++;
                }
                String subString = label.substring(0, Math.min(maxLength, label.length()));

                printText(contents, subString, left, y);
            } else {
                if ("center".equalsIgnoreCase(labelAlign)) {
                    left = (int) Math.floor((w - labelWidth) / 2) + x;
                }
                printText(contents, label, left, y);
            }
        }
        if (content != null) {
            contents.setFont(this.font, sizeFont);
            int left = (int) Math.floor(x + labelWidth + 1);
            if (content.contains("#CR#")) {
                multiline = true;
            }
            if (multiline) {
                numOfLines = 0;
                List<String> contentLines = Arrays.asList(content.split("#CR#"));
                int i = 0;
                int availableWidth = w - (int) labelWidth;
                for (String contentLine : contentLines) {
                    List<String> lines = getLines(contentLine, font, sizeFont, availableWidth, null);
                    numOfLines += lines.size();
                    for (String line : lines) {
                        if (maxLines != null && i >= maxLines) {
                            break;
                        }
                        logger.trace("Line Position: {} -> {}", y - i * lineHeight, line);
                        float contentWidth = commonUtils.getPdfStringWidth(line, font, sizeFont);
                        int lOffset = left;
                        if ("right".equalsIgnoreCase(contentAlign)) {
                            lOffset = (int) Math.floor(w - contentWidth) + x;
                        }

                        printText(contents, line, lOffset, y - (i++) * lineHeight);
                    }
                }
            } else {
                String remainingText = content;
                // Each pass prints the longest prefix that fits the space after the label, plus
                // the one character that crosses the limit, then continues with the rest one line
                // lower. y and numOfLines change only while text remains.
                while (!StringUtils.isBlank(remainingText)) {
                    float contentWidth = commonUtils.getPdfStringWidth(remainingText, font, sizeFont);
                    int lOffset = left;
                    float availableWidth = w - labelWidth;
                    if (contentWidth > availableWidth) {
                        int maxLength = 0;
                        while (maxLength < remainingText.length()) {
                            if (commonUtils.getPdfStringWidth(remainingText.substring(0, maxLength), font, sizeFont) > availableWidth) {
                                break;
                            }
                            maxLength++;
                        }
                        String subString = remainingText.substring(0, Math.min(maxLength, remainingText.length()));
                        printText(contents, subString, lOffset, y);
                        remainingText = remainingText.substring(Math.min(maxLength, remainingText.length()), remainingText.length());
                    } else {
                        if ("right".equalsIgnoreCase(contentAlign)) {
                            lOffset = (int) Math.floor(w - contentWidth) + x;
                        }
                        printText(contents, remainingText, lOffset, y);
                        remainingText = null;
                    }
                    if (!StringUtils.isBlank(remainingText)) {
                        numOfLines++;
                        y = y - lineHeight;
                    }
                }
            }
        }
        return numOfLines;
    }

    /**
     * Draws one string with its baseline starting at (x, y), in the font already set on the
     * stream.
     */
    private void printText(PDPageContentStream contents, String text, int x, int y) throws IOException {
        contents.beginText();
        contents.newLineAtOffset(x, y);
        contents.showText(text);
        contents.endText();
    }
    /**
     * Makes text drawable in the given font by measuring it with PDFBox. When measurement fails
     * with an IllegalArgumentException whose message begins with U+ and hex digits, every
     * occurrence of that code point becomes a space and the text is measured again. The loop stops
     * once measurement succeeds or the message has another form, in which case the remaining
     * unencodable characters stay. Null passes through unchanged.
     */
    private String cleanText(PDFont font, String text) throws IOException {
        if (text != null) {
            Pattern pattern = Pattern.compile("U\\+([0-9A-F]+).*");
            Matcher matcher =
            pattern.matcher("");
            while (true) {
                try {
                    float w = font.getStringWidth(text);
                    break;
                } catch (IllegalArgumentException e) {
                    matcher.reset(e.getLocalizedMessage());
                    if (matcher.matches()) {
                        // The \x{hex} regex form matches the code point by its hex value,
                        // including characters outside the basic plane.
                        text = text.replaceAll("\\x{" + matcher.group(1) + "}", " ");
                    } else {
                        break;
                    }
                }
            }
        }

        return text;
    }

    /**
     * Word-wraps one segment of text into lines no wider than width points at the given size.
     * lastSpace marks the end of the longest prefix known to fit, and each pass tries the prefix
     * up to the next space. A fitting prefix extends lastSpace, or ends the work when it is the
     * whole text. An overflowing prefix emits the text up to lastSpace, or the first word alone
     * when nothing fitted yet, then trims and starts over on the rest. Example: one two three four
     * at a width fitting only two words gives one two and three four.
     */
    private List<String> getLines(String text, PDFont pdfFont, int fontSize, int width, Integer maxLines) throws Exception {
        List<String> lines = new ArrayList<>();
        int lastSpace = -1;
        while (text.length() > 0) {
            int spaceIndex = text.indexOf(' ', lastSpace + 1);
            if (spaceIndex < 0) {
                spaceIndex = text.length();
            }
            String subString = text.substring(0, spaceIndex);
            float size = commonUtils.getPdfStringWidth(subString, pdfFont, fontSize);
            logger.trace("'{}' -  {} of {}", subString, size, width);
            if (size > width) {
                // With no later space to break at, the remaining text is cut into character
                // chunks. Each chunk grows until its width reaches width - 5, and each remainder
                // is trimmed.
                if (spaceIndex == text.length()) {
                    while (text.length() > 0) {
                        int maxLength = 0;
                        while (maxLength <= text.length()) {
                            if (commonUtils.getPdfStringWidth(text.substring(0, maxLength), pdfFont, fontSize) >= width - 5) {
                                break;
                            }
                            maxLength++;
                        }
                        subString = text.substring(0, Math.min(maxLength, text.length()));
                        lines.add(subString);
                        text = text.substring(Math.min(maxLength, text.length())).trim();
                    }
                    break;
                } else {
                    // A first word wider than the line is still emitted whole as its own line.
                    if (lastSpace < 0) {
                        lastSpace = spaceIndex;
                    }
                    subString = text.substring(0, lastSpace);
                    lines.add(subString);
                    text = text.substring(lastSpace).trim();
                    logger.trace("'{}' is line", subString);
                    lastSpace = -1;
                }
            } else if (spaceIndex == text.length()) {
                lines.add(text);
                logger.trace("'{}' is line", text);
                text = "";
            } else {
                lastSpace = spaceIndex;
            }
            // With maxLines set, wrapping stops once maxLines - 1 lines exist and a ... line is
            // added, so maxLines 3 gives two text lines and the ellipsis. The callers in this
            // class pass null.
            if (maxLines != null) {
                if (lines.size() >= maxLines - 1) {
                    lines.add("...");
                    break;
                }
            }
        }
        return lines;
    }
}
