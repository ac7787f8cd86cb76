/*
 * Draws a nested list of report rows into an A4 PDF table with three columns and returns the saved
 * bytes. init fills the shared column map with a header text, width, data key, value function and
 * optional alignment for each column, and both printHead and printRow walk that map to draw their
 * cells. generatePdf opens the document and the first page's content stream. printData then walks
 * the rows depth first, and printRow swaps in a new page and stream whenever a row would not fit.
 * The document, stream and fonts are fields set by generatePdf, so the drawing methods depend on
 * it having run first.
 */
package com.veldeza.company.ws.view;

import com.veldeza.common.exception.BaseException;
import com.veldeza.company.ws.listing.report.CredentialReport;
import com.veldeza.company.ws.listing.report.ListingReport;
import com.veldeza.webcommon.WebCommonUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class InsertionReportPrint {
	
	private static final Logger logger = LoggerFactory.getLogger(InsertionReportPrint.class.getName());
	@Autowired
	private WebCommonUtils commonUtils;

	/**
	 * Content stream of the current page. printRow closes it and replaces it at each page break,
	 * so every drawing step must read the field and not keep its own copy.
	 */
	private PDPageContentStream contents = null;
	private PDDocument document = null;
	private int fontSize = 9;
	private PDFont boldFont = null;
	private PDFont font = null;
	
	/**
	 * Column definitions keyed 0, 1 and 2. Each holds "text", "width", "data" and "f", and the
	 * count columns also hold "align". The widths 340 + 100 + 100 add up to 540, which matches the
	 * table frame from x 30 to x 570.
	 */
	private HashMap<Integer, HashMap<String, Object>> map = new HashMap<>();
	/**
	 * Resets the fonts and rebuilds the column map. Putting the same three keys again replaces the
	 * earlier entries, so repeated calls never add columns.
	 */
	private void init() throws IOException {

		this.fontSize = 9;
		this.boldFont = PDType1Font.HELVETICA_BOLD;
		this.font = PDType1Font.HELVETICA;
		
		HashMap<String, Object> col1 = new HashMap<>();
		col1.put("text", commonUtils.translate("Marketplace - Credential » Shop » Catalog", "sr_company_client"));
		col1.put("width", 340);
		col1.put("data", "label");
		Function<ListingReport, String> getLabel = (r) -> {
			return r.getLabel();
		};
		col1.put("f", getLabel);
		map.put(0, col1);
		
		HashMap<String, Object> col2 = new HashMap<>();
		col2.put("text", commonUtils.translate("N° of Insertions"));
		col2.put("width", 100);
		col2.put("data", "insertions");
		// Calls toString on the count, so a null count throws, and generatePdf turns that into a
		// BaseException.
		Function<ListingReport, String> getInsertion = (r) -> r.getInsertions().toString();
		col2.put("f", getInsertion);
		col2.put("align", "center");
		map.put(1, col2);
		
		HashMap<String, Object> col3 = new HashMap<>();
		col3.put("text", commonUtils.translate("N° of Errors"));
		col3.put("width", 100);
		col3.put("data", "errors");
		Function<ListingReport, String> getErrors = (r) -> r.getErrors().toString();
		col3.put("f", getErrors);
		col3.put("align", "center");
		map.put(2, col3);
	}

	/**
	 * Draws the header on page one, then every row, and saves to a byte array only after closing
	 * the content stream. Any exception is rethrown as a BaseException with code
	 * PRINT_INSERTION_REPORT, and the finally block closes the buffer and the document on every
	 * path.
	 */
	public byte[] generatePdf(List<CredentialReport> data) throws BaseException {
		
		ByteArrayOutputStream baos = null;
		try {
			init();
			this.document = new PDDocument();
			PDPage page = new PDPage(PDRectangle.A4);
			contents = new PDPageContentStream(document, page);
			
			document.addPage(page);
			// On the 842-point-high A4 page, 810 leaves about 32 points of top margin, and the
			// header then spans 800 down to 780.
			int bottom = 810; 
			bottom = printHead(bottom);
			bottom = printData(bottom, data, 0);
			
			// The stream must be closed before save so that its drawing operations end up in the
			// page.
			contents.close();		

			baos = new ByteArrayOutputStream();
			document.save(baos);
			document.close();

			return baos.toByteArray();
			
		} catch (Exception e) {
			throw new BaseException("PRINT_INSERTION_REPORT", "sr_company_ws.error.orders",
			e.getLocalizedMessage(), e);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					logger.warn("Unable to close ByteArrayOutputStream: " + e.getLocalizedMessage());
				}
			}
			if (document != null) {
				try {
					document.close();
				} catch (IOException e) {
					logger.warn("Unable to close PDF Document: " + e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Draws a filled blue band with a black outline between bottom-10 and bottom-30, then each
	 * column label in bold. For bottom 810 the text baseline is 787, and the method returns 790 as
	 * the starting point for the first data row.
	 */
	private int printHead(int bottom) throws Exception {
		contents.addRect(30,	bottom - 30,			540,	20);		
		contents.setNonStrokingColor(new Color(72,186,233));		
		contents.fill();
		contents.closeAndStroke();
		contents.setStrokingColor(new Color(0,0,0));
		contents.setNonStrokingColor(new Color(0,0,0));
		contents.setLineWidth(0.5F);		
		contents.moveTo(30,				bottom - 10);
		contents.lineTo(570,			bottom - 10);
		contents.lineTo(570,			bottom - 30);
		contents.lineTo(30,				bottom - 30);
		contents.lineTo(30,				bottom - 10);		
		contents.closeAndStroke();
		
		int y = bottom - 23;
		int x = 30;
		int i = 0;
		// Columns are drawn in the order the map's key set yields them. A separator is drawn at
		// the left edge of each column after the first, because the outer frame already covers the
		// first.
		for(Integer key : map.keySet()) {
			if ( i > 0 ) {
				contents.moveTo(x,				bottom - 10);
				contents.lineTo(x,				bottom - 30);
				contents.closeAndStroke();
			}
			HashMap<String, Object> column = map.get(key);
			float labelWidth = commonUtils.getPdfStringWidth(column.get("text")+"", boldFont, fontSize);
			String label = (String)column.get("text");			
			int w = (int)column.get("width");

			contents.beginText();
			contents.setFont(boldFont, fontSize);
			
			int left = x + 5; // 5 px . pixel offset di padding
			x += w;
			
			// A label wider than its column is cut. The loop counts the prefixes, starting with
			// the empty one, whose width stays below w-10, and that count, capped at the label
			// length, is the number of characters shown.
			if ( labelWidth > w ) {
				contents.newLineAtOffset(left, y);
				int maxLength = 0;
				for(int k = 0; k <= label.length(); k++) {
					if (commonUtils.getPdfStringWidth(label.substring(0, k), boldFont, fontSize) >= (w-10)) break;
					maxLength++;
				}
				String subString = label.substring(0, Math.min(maxLength, label.length()) );
				contents.showText(subString);
			}
			else {
				contents.newLineAtOffset(left, y);
				contents.showText(label);
			}
			contents.endText();
			i++;
		}
		return y + 3;
	}
	
	/**
	 * Prints each row and then, recursively, its children. Each nesting level indents the first
	 * column by another 20 points, and the returned y is passed on so rows stack continuously,
	 * including across pages.
	 */
	private int printData(int bottom, List<? extends ListingReport> data, int leftOffset) throws Exception {
		
		int y = bottom;
		for(ListingReport d :data) {			
			y = printRow(y, d, leftOffset);
			List<? extends ListingReport> children = d.getChildren();
			if ( children != null && children.size() > 0 ) {
				y = printData(y, children, leftOffset + 20);
			}
		}
		return y;
	}
	
	/**
	 * Each row is 20 points tall, from bottom-10 down to bottom-30, and the method returns
	 * bottom-20 for the next row. When bottom drops below 60, the stream is closed, a new A4 page
	 * and stream are created and the header is reprinted, so the row starts at 790.
	 */
	private int printRow(int bottom, ListingReport d, int leftOffset) throws Exception {

		// start a new page when the row would not fit
		if ( bottom - 30 < 30 ) { 
			contents.close();
			
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			contents = new PDPageContentStream(document, page);
			
			bottom = 810;
			bottom = printHead(bottom);
		}
		
		int y = bottom - 23;
		int x = 30;
		int i = 0;
		
		for(Integer key : map.keySet()) {			
			HashMap<String, Object> column = map.get(key);			
			String index = (String) column.get("data");
			Function<ListingReport, String> f = (Function<ListingReport,String>)column.get("f");
			String align = (String)column.get("align");
			String label = f.apply(d);			
			float labelWidth = commonUtils.getPdfStringWidth(label, font, fontSize);
			int w = (int)column.get("width");
			// The errors cell gets its fill before its text: light red when the count is above
			// zero, light green otherwise. Both colors are then reset to black for the text and
			// the lines that follow.
			if ( index.equalsIgnoreCase("errors") ) {
			    int errors = d.getErrors().intValue();
				contents.addRect(x,	bottom - 30,	w,	20);
				if ( errors > 0 ) {
					contents.setNonStrokingColor(new Color(255,145,145));
				}
				else {
					contents.setNonStrokingColor(new Color(169,248,182));
				}
				contents.fill();
				contents.closeAndFillAndStroke();
				contents.setStrokingColor(new Color(0,0,0));
				contents.setNonStrokingColor(new Color(0,0,0));
			}
				
			if ( i > 0 ) {
				contents.moveTo(x,				bottom - 10);
				contents.lineTo(x,				bottom - 30);
				contents.closeAndStroke();
			}
		
			contents.beginText();
			contents.setFont(font, fontSize);

			// 5 px offset di padding
			int left = x+5; 
			// Only the first column takes leftOffset, so nesting indents the label while the
			// counts stay aligned.
			if ( i == 0 ) {
				left += leftOffset;
			}
			
			x += w;
			
			// Here the cut starts as soon as the text exceeds w-10, the width left after 5 points
			// of padding on each side.
			if ( labelWidth > (w-10) ) {
				contents.newLineAtOffset(	left, y);
				int maxLength = 0;
				for(int k = 0; k <= label.length(); k++) {
					if (commonUtils.getPdfStringWidth(label.substring(0, k), font, fontSize) >= w-10) break;
					maxLength++;
				}
				String subString = label.substring(0, Math.min(maxLength, label.length()));
				contents.showText(subString);
			}
			else {
				int offset = 0;
				if ( align != null && "center".equalsIgnoreCase(align) ) {
					// Centers the label within the padded width. For w 100 and a label 20 points
					// wide, the offset is floor((90 - 20) / 2) = 35, so the text starts at x + 40.
					offset = (int)(Math.floor(((float)(w-10) - labelWidth) / 2.0f));
				}
				contents.newLineAtOffset( left + offset, y);
				contents.showText(label);
			}
			contents.endText();
			i++;
		}
		// Draws the right, bottom and left edges of the row. The top edge is the bottom line of
		// the header or of the previous row.
		contents.setLineWidth(0.5F);		
		contents.moveTo(570,			bottom - 10);
		contents.lineTo(570,			bottom - 30);
		contents.lineTo(30,				bottom - 30);
		contents.lineTo(30,				bottom - 10);		
		contents.closeAndStroke();

		return y+3;			
	}
}
