package com.veldeza.marketplace;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jsoup.parser.Parser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the marketplace drivers: tolerant reads from org.json objects, date
 * conversions, XML fragments, HTTP message reading, product code checks and exchange file
 * transfer.
 */
public class MpUtils {

	private static final Logger logger = LoggerFactory.getLogger(MpUtils.class);

	// ---------------------------------------------------------------- JSON reads

	/**
	 * True for Java null and for JSONObject.NULL.
	 */
	public static boolean isNull(Object o) {
		return o == null || JSONObject.NULL.equals(o);
	}

	/**
	 * A null object, null key, missing key and JSON null all give null, so callers test a single
	 * case.
	 */
	private static Object getIfSet(JSONObject obj, String key) {
		if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) {
			return null;
		}
		return obj.get(key);
	}

	/**
	 * The value as text; missing or null gives "".
	 */
	public static String getStringIfSet(JSONObject obj, String key) {
		return getStringIfSet(obj, key, "");
	}

	public static String getStringIfSet(JSONObject obj, String key, String defaultValue) {
		Object value = getIfSet(obj, key);
		// Non-string values give their text, e.g. the number 12 gives "12".
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * The value when it is a JSON object; otherwise an empty object, so calls can be chained.
	 */
	public static JSONObject getObjIfSet(JSONObject obj, String key) {
		return getObjIfSet(obj, key, new JSONObject());
	}

	public static JSONObject getObjIfSet(JSONObject obj, String key, JSONObject defaultValue) {
		Object value = getIfSet(obj, key);
		// A value of another type, such as a string, also gives the default rather than an error.
		return value instanceof JSONObject ? (JSONObject) value : defaultValue;
	}

	/**
	 * The value when it is a JSON array; otherwise an empty array.
	 */
	public static JSONArray getArrayIfSet(JSONObject obj, String key) {
		Object value = getIfSet(obj, key);
		return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
	}

	/**
	 * An array is returned as is, a single object is wrapped in a one-element array, anything else
	 * gives an empty array.
	 */
	public static JSONArray getObjAsArrayIfSet(JSONObject obj, String key) {
		Object value = getIfSet(obj, key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		JSONArray ret = new JSONArray();
		if (value instanceof JSONObject) {
			// Strings and numbers are not wrapped here, unlike getJSONArray(Object).
			ret.put(value);
		}
		return ret;
	}

	/**
	 * A non-array value is wrapped in a one-element array, so a single JSON value and a list read
	 * alike (XML converted to JSON gives an object for one element, an array for more).
	 */
	public static JSONArray getJSONArray(Object input) {
		if (input instanceof JSONArray) {
			return (JSONArray) input;
		}
		JSONArray ret = new JSONArray();
		ret.put(input);
		return ret;
	}

	/**
	 * A missing key gives an empty array, never null.
	 */
	public static JSONArray getJSONArray(JSONObject input, String key) {
		// JSON null is treated like a missing key here.
		if (input == null || !input.has(key) || input.isNull(key)) {
			return new JSONArray();
		}
		return getJSONArray(input.get(key));
	}

	/**
	 * Numbers and numeric text are read; missing, null, blank or non-numeric values give 0.0.
	 */
	public static Double getDoubleIfSet(JSONObject obj, String key) {
		return getDoubleIfSet(obj, key, 0.0);
	}

	public static Double getDoubleIfSet(JSONObject obj, String key, Double defaultValue) {
		Object value = getIfSet(obj, key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value != null) {
			try {
				// Text is trimmed first: " 3.5 " gives 3.5, while "abc" gives the default.
				return Double.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static Integer getIntIfSet(JSONObject obj, String key) {
		return getIntIfSet(obj, key, 0);
	}

	public static Integer getIntIfSet(JSONObject obj, String key, Integer defaultValue) {
		Double value = getDoubleIfSet(obj, key, null);
		// The fraction is cut toward zero, so 2.9 gives 2 and -2.9 gives -2. Values past the int
		// range saturate at Integer.MAX_VALUE or MIN_VALUE.
		return value == null ? defaultValue : Integer.valueOf(value.intValue());
	}

	public static Long getLongIfSet(JSONObject obj, String key) {
		return getLongIfSet(obj, key, 0L);
	}

	public static Long getLongIfSet(JSONObject obj, String key, Long defaultValue) {
		Object value = getIfSet(obj, key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value != null) {
			try {
				// Plain integer text is parsed as a long first, keeping digits a double would lose
				// above 2^53.
				return Long.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				// Decimal text such as "12.7" falls back to the double read and is truncated to
				// 12.
				Double d = getDoubleIfSet(obj, key, null);
				return d == null ? defaultValue : Long.valueOf(d.longValue());
			}
		}
		return defaultValue;
	}

	/**
	 * true, "true" (any case) and non-zero numbers count as true; missing or null give false.
	 */
	public static Boolean getBooleanIfSet(JSONObject obj, String key) {
		return getBooleanIfSet(obj, key, false);
	}

	public static Boolean getBooleanIfSet(JSONObject obj, String key, Boolean defaultValue) {
		Object value = getIfSet(obj, key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = value.toString().trim();
		// Numeric text counts by value, so "0" and "0.0" are false and "2" is true. Text such as
		// "+1" or ".5" does not match and goes to parseBoolean, which gives false.
		if (s.matches("-?\\d+(\\.\\d+)?")) {
			return Double.parseDouble(s) != 0;
		}
		// Only "true" in any case is true here; "yes" or "1.0e2" give false.
		return Boolean.parseBoolean(s);
	}

	/**
	 * The value read with string2Date; missing, null or blank give null.
	 */
	public static Date getDateIfSet(JSONObject obj, String key) {
		return getDateIfSet(obj, key, null);
	}

	public static Date getDateIfSet(JSONObject obj, String key, Date defaultValue) {
		String value = getStringIfSet(obj, key, "").trim();
		if (value.isEmpty()) {
			return defaultValue;
		}
		// Unreadable text throws IllegalArgumentException instead of giving the default.
		return string2Date(value);
	}

	/**
	 * The domain must end in a dot and at least two ASCII letters.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/**
	 * The value when it is a well-formed e-mail address, otherwise "".
	 */
	public static String getEmailIfSet(JSONObject obj, String key) {
		return getEmailIfValid(getStringIfSet(obj, key));
	}

	public static String getEmailIfValid(String email) {
		if (email == null) {
			return "";
		}
		String s = email.trim();
		return EMAIL.matcher(s).matches() ? s : "";
	}

	/**
	 * Jackson bean serialization of the object, read back as a JSONObject.
	 */
	public static JSONObject obj2Json(Object input) {
		try {
			return new JSONObject(new ObjectMapper().writeValueAsString(input));
		} catch (IOException e) {
			// Objects Jackson cannot serialize end up here as an unchecked exception.
			throw new RuntimeException("unable to convert " + input.getClass().getName() + " to json", e);
		}
	}

	// ---------------------------------------------------------------- dates

	private static final String[] DATE_PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ssXXX",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm",
			"yyyy-MM-dd",
	};

	/**
	 * Reads ISO 8601 / MySQL style dates ("2020-01-31T10:00:00Z", "2020-01-31T10:00:00.000+02:00",
	 * "2020-01-31 10:00:00", "2020-01-31"). Text with a zone is read in that zone, text without one
	 * in the JVM zone. Null or blank gives null; any other unreadable text throws.
	 */
	public static Date string2Date(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		String value = s.trim();
		// fractions longer than milliseconds are cut to three digits
		value = value.replaceAll("(\\.\\d{3})\\d+", "$1");
		for (String pattern : DATE_PATTERNS) {
			// A new formatter per attempt, since SimpleDateFormat is not thread-safe and this
			// method is static.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects 2020-02-30 instead of rolling it into March.
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(value, pos);
			// The whole text must be used, so "2020-01-31junk" cannot pass as a bare date. XXX
			// reads Z or +02:00; Z reads +0200.
			if (d != null && pos.getIndex() == value.length()) {
				return d;
			}
		}
		throw new IllegalArgumentException("Unparseable date: \"" + s + "\"", new ParseException(s, 0));
	}

	/**
	 * UTC ISO 8601 without milliseconds, e.g. 2020-01-31T09:00:00Z.
	 */
	public static String date2iso(Date input) {
		// The literal 'Z' is right only because the zone is set to UTC on the next line.
		// Milliseconds are dropped.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(input);
	}

	/**
	 * MySQL datetime text in the JVM zone, e.g. 2020-01-31 10:00:00.
	 */
	public static String datetime2mysql(Date input) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(input);
	}

	/**
	 * MySQL date text in the JVM zone, e.g. 2020-01-31.
	 */
	public static String date2mysql(Date input) {
		return new SimpleDateFormat("yyyy-MM-dd").format(input);
	}

	/**
	 * The date moved by the given number of days (negative goes back); a null date means now.
	 */
	public static Date dateAddDay(Date date, int days) {
		// Days are added on the calendar in the JVM zone: Jan 31 + 1 gives Feb 1. Wall-clock time
		// is kept across DST changes, so one day may be 23 or 25 hours.
		Calendar c = Calendar.getInstance();
		c.setTime(date == null ? new Date() : date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public static XMLGregorianCalendar date2XMLGregorianCalendar(Date date) {
		// The JVM default zone and its offset are carried into the XML value.
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(date);
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------- XML fragments

	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		// & is replaced first, otherwise the entities added by later replaces would be escaped
		// again ("<" would become "&amp;lt;").
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String xmlAttributes(String[] attributeNames, String[] attributeValues) {
		StringBuilder ret = new StringBuilder();
		// Names are written as given and only values are escaped. The values array must be at
		// least as long as the names array.
		for (int i = 0; i < attributeNames.length; i++) {
			ret.append(' ').append(attributeNames[i]).append("=\"").append(escapeXml(attributeValues[i])).append('"');
		}
		return ret.toString();
	}

	public static String getOpenXmlParam(String name) {
		return "<" + name + ">";
	}

	public static String getOpenXmlParam(String name, String attributeName, String attributeValue) {
		return getOpenXmlParam(name, new String[] { attributeName }, new String[] { attributeValue });
	}

	public static String getOpenXmlParam(String name, String[] attributeNames, String[] attributeValues) {
		return "<" + name + xmlAttributes(attributeNames, attributeValues) + ">";
	}

	public static String getCloseXmlParam(String name) {
		return "</" + name + ">";
	}

	/**
	 * One element with the value XML-escaped; null is written as an empty element.
	 */
	public static String getXmlParam(String name, String value) {
		return getOpenXmlParam(name) + escapeXml(value) + getCloseXmlParam(name);
	}

	public static String getXmlParam(String name, String value, String attributeName, String attributeValue) {
		return getOpenXmlParam(name, attributeName, attributeValue) + escapeXml(value) + getCloseXmlParam(name);
	}

	public static String getXmlParam(String name, String value, String[] attributeNames, String[] attributeValues) {
		return getOpenXmlParam(name, attributeNames, attributeValues) + escapeXml(value) + getCloseXmlParam(name);
	}

	/**
	 * One element with the value unescaped inside a CDATA section.
	 */
	public static String getXmlParamCData(String name, String value) {
		// "]]>" would close the section early, so it is split across two sections: "a]]>b" becomes
		// <![CDATA[a]]]]><![CDATA[>b]]>.
		String v = value == null ? "" : value.replace("]]>", "]]]]><![CDATA[>");
		return getOpenXmlParam(name) + "<![CDATA[" + v + "]]>" + getCloseXmlParam(name);
	}

	// ---------------------------------------------------------------- text and codes

	private static final Pattern HTML_BREAK = Pattern.compile("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>|</h[1-6]\\s*>|</tr\\s*>");
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	/**
	 * Removes tags and decodes entities; breaks, paragraphs and list items become new lines.
	 */
	public static String stripHtml(String html) {
		return stripHtml(html, false);
	}

	/**
	 * @param singleLine true to also fold every run of white space, new lines included, into one
	 *                   space (for one-line fields such as CSV columns and titles)
	 */
	public static String stripHtml(String html, boolean singleLine) {
		if (html == null) {
			return "";
		}
		// Breaks and block ends turn into new lines before tags are removed, so the text keeps its
		// line structure.
		String ret = HTML_BREAK.matcher(html).replaceAll("\n");
		ret = HTML_TAG.matcher(ret).replaceAll("");
		// Entities are decoded after tag removal, so an encoded "&lt;b&gt;" stays as visible text.
		// No-break spaces become plain spaces so the folding below catches them.
		ret = Parser.unescapeEntities(ret, false).replace('\u00a0', ' ');
		if (singleLine) {
			ret = ret.replaceAll("\\s+", " ");
		} else {
			// Horizontal runs shrink to one space, spaces around new lines go, and at most one
			// blank line remains.
			ret = ret.replaceAll("[ \\t\\x0B\\f]+", " ").replaceAll(" *\\n *", "\n").replaceAll("\\n{3,}", "\n\n");
		}
		return ret.trim();
	}

	/**
	 * Trimmed, with spaces percent-encoded; null gives "".
	 */
	public static String normalizeImageUrl(String url) {
		if (url == null) {
			return "";
		}
		// Only spaces are encoded; every other character is kept.
		return url.trim().replace(" ", "%20");
	}

	/**
	 * Lower case ASCII words joined by "-": "Scarpe Città 2024!" gives "scarpe-citta-2024".
	 */
	public static String slugify(String input) {
		if (input == null) {
			return "";
		}
		// NFD splits "à" into "a" plus a combining mark, and the mark is removed. Letters with no
		// such split, like "ß", are dropped and act as separators.
		String ret = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		ret = ret.toLowerCase().replaceAll("[^a-z0-9]+", "-");
		// Input made only of symbols gives "".
		return ret.replaceAll("^-+|-+$", "");
	}

	/**
	 * Numeric codes shorter than 13 digits (UPC, EAN-8) are left-padded with zeros to 13; other
	 * values are only trimmed.
	 */
	public static String padEAN(String ean) {
		if (ean == null) {
			return "";
		}
		String ret = ean.trim();
		// For example the 12-digit UPC 012345678905 becomes 0012345678905. Codes of 13 or 14
		// digits, "" and non-numeric text are unchanged.
		if (ret.matches("\\d{1,12}")) {
			ret = "0".repeat(13 - ret.length()) + ret;
		}
		return ret;
	}

	/**
	 * Empty counts as valid (no code); otherwise 8 to 14 digits with a correct GTIN check digit.
	 */
	public static boolean checkEAN(String ean) {
		// Text is not trimmed, so " " fails the digit check.
		if (ean == null || ean.isEmpty()) {
			return true;
		}
		if (!ean.matches("\\d{8,14}")) {
			return false;
		}
		int sum = 0;
		int len = ean.length();
		// Weights run from the digit left of the check digit: 3, 1, 3... For 96385074,
		// 7·3+0+5·3+8+3·3+6+9·3 = 86, and the check is (10-6)%10 = 4, which matches.
		for (int i = 0; i < len - 1; i++) {
			int digit = ean.charAt(len - 2 - i) - '0';
			sum += (i % 2 == 0) ? digit * 3 : digit;
		}
		// The outer % 10 gives 0, not 10, when the sum is a multiple of 10.
		int check = (10 - sum % 10) % 10;
		return check == ean.charAt(len - 1) - '0';
	}

	// ---------------------------------------------------------------- HTTP

	/**
	 * Status, headers and, for status 400 or higher, the error body. The connection is always
	 * disconnected; read failures are returned as text.
	 */
	public static String getHttpErrorMessage(HttpURLConnection conn) {
		return getHttpErrorMessage(conn, null, null);
	}

	/**
	 * As getHttpErrorMessage(conn), also listing the request headers captured before sending.
	 */
	public static String getHttpErrorMessage(HttpURLConnection conn, Map<String, List<String>> requestHeaders) {
		return getHttpErrorMessage(conn, null, requestHeaders);
	}

	/**
	 * As getHttpErrorMessage(conn), also showing the request payload and headers when not null.
	 */
	public static String getHttpErrorMessage(HttpURLConnection conn, JSONObject payload, Map<String, List<String>> requestHeaders) {
		try {
			String message = "Failed : HTTP error code : " + conn.getResponseCode();
			message += " - " + conn.getResponseMessage() + "\n\nheaders:";
			// Some implementations return the status line at index 0 with a null key.
			for (int i = 0; i < conn.getHeaderFields().size(); i++)
				message += "\n" + conn.getHeaderFieldKey(i) + " : " + conn.getHeaderField(i);
			if (requestHeaders != null) {
				message += "\n\nrequest headers:";
				for (Map.Entry<String, List<String>> e : requestHeaders.entrySet())
					message += "\n" + e.getKey() + " : " + e.getValue();
			}
			if (payload != null) {
				message += "\n\npayload:\n" + payload.toString();
			}
			// getErrorStream is null when the server sent no body.
			if (conn.getResponseCode() >= 400 && conn.getErrorStream() != null) {
				message += "\n\n";
				try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = br.readLine()) != null) {
						message += line + "\n";
					}
				}
			}
			return message;
		} catch (Exception ex) {
			return "Error during reading of httpErrorMessage:" + ex.getMessage();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The trimmed response body; the connection is disconnected in every case.
	 */
	public static String getHttpResponseMessage(HttpURLConnection conn) throws IOException {
		// For status 400 and up, getInputStream throws, and the finally has already disconnected
		// before the caller could read the error body.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
			return readAll(br);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The trimmed text of the stream, read as UTF-8; the caller closes the stream.
	 */
	public static String getHttpResponseMessage(InputStream is) {
		try {
			// The reader is not closed, so the caller's stream stays open.
			return readAll(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
		} catch (IOException ioe) {
			throw new RuntimeException("error during reading of getHttpResponseMessage", ioe);
		}
	}

	/**
	 * The trimmed error body, "" when there is none; the connection is disconnected in every case.
	 */
	public static String getHttpResponseError(HttpURLConnection conn) {
		try (InputStream es = conn.getErrorStream()) {
			if (es == null)
				return "";
			try (BufferedReader br = new BufferedReader(new InputStreamReader(es, StandardCharsets.UTF_8))) {
				return readAll(br);
			}
		} catch (IOException ioe) {
			throw new RuntimeException("error during reading of getHttpResponseError", ioe);
		} finally {
			conn.disconnect();
		}
	}

	private static String readAll(BufferedReader br) throws IOException {
		StringBuilder message = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			message.append(line).append("\n");
		}
		// Lines are joined with \n, so CRLF bodies come back with \n. Outer white space, the last
		// new line included, is trimmed.
		return message.toString().trim();
	}

	// ---------------------------------------------------------------- exchange file

	/**
	 * Stores the file at filePath in the exchange location systemBundle.exchangeFile.local, under
	 * the local name (or the file's own name when that is empty).
	 */
	public static Boolean storeExchangeFile(SystemBundle systemBundle, String filePath) {
		// The file's own name is the default, e.g. /tmp/out/feed.xml is stored as feed.xml.
		return storeExchangeFile(systemBundle, filePath, new File(filePath).getName());
	}

	/**
	 * "ftp" uploads to local.server/local.path in binary passive mode; any other protocol copies
	 * into the folder local.path. The stored name is local.name, or fileLocalName when that is
	 * empty. Failures are logged and give false.
	 */
	public static Boolean storeExchangeFile(SystemBundle systemBundle, String filePath, String fileLocalName) {
		SystemBundle.URIData local = systemBundle.getExchangeFile().getLocal();
		// A configured local.name wins, so every store then writes the same exchange file.
		String name = isBlank(local.getName()) ? fileLocalName : local.getName();
		try {
			if ("ftp".equalsIgnoreCase(local.getProtocol())) {
				FTPClient ftp = connectFtp(local);
				try (InputStream is = new FileInputStream(filePath)) {
					// A refused upload returns false without a log entry.
					return ftp.storeFile(name, is);
				} finally {
					closeFtp(ftp);
				}
			}
			Path dest = Paths.get(local.getPath(), name);
			// Missing folders are created, and an existing file of the same name is replaced.
			Files.createDirectories(dest.getParent());
			Files.copy(Paths.get(filePath), dest, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			// As the last argument, the exception is logged with its stack trace.
			logger.error("unable to store exchange file {} as {} on {}", filePath, name, local, e);
			return false;
		}
	}

	/**
	 * Copies the exchange file named local.name from the local exchange location to filePath.
	 * A missing file or any failure gives false.
	 */
	public static Boolean retrieveExchangeFile(SystemBundle systemBundle, String filePath) {
		SystemBundle.URIData local = systemBundle.getExchangeFile().getLocal();
		try {
			if ("ftp".equalsIgnoreCase(local.getProtocol())) {
				FTPClient ftp = connectFtp(local);
				boolean ret;
				try (OutputStream os = new FileOutputStream(filePath)) {
					ret = ftp.retrieveFile(local.getName(), os);
				} finally {
					closeFtp(ftp);
				}
				// The output file exists once opened, so a failed download deletes it after the
				// stream is closed; false then leaves no file behind.
				if (!ret) {
					new File(filePath).delete();
				}
				return ret;
			}
			Path src = Paths.get(local.getPath(), local.getName());
			// A missing source file gives false without a log entry.
			if (!Files.isRegularFile(src)) {
				return false;
			}
			Files.copy(src, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			logger.error("unable to retrieve exchange file {} from {}", local.getName(), local, e);
			return false;
		}
	}

	private static FTPClient connectFtp(SystemBundle.URIData local) throws IOException {
		FTPClient ftp = new FTPClient();
		// Port 0 means unset and falls back to the FTP default, 21.
		ftp.connect(local.getServer(), local.getPort() != 0 ? local.getPort() : FTP.DEFAULT_PORT);
		if (!ftp.login(local.getUsername(), local.getPassword())) {
			// The client is closed here because the caller never receives it.
			closeFtp(ftp);
			throw new IOException("ftp login refused for " + local.getUsername() + " on " + local.getServer());
		}
		// In passive mode the client opens the data connection, which works from behind a
		// client-side firewall or NAT.
		ftp.enterLocalPassiveMode();
		// Binary mode keeps the bytes unchanged; the FTP default ASCII mode may convert line
		// endings.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		// A blank path stays in the login directory.
		if (!isBlank(local.getPath()) && !ftp.changeWorkingDirectory(local.getPath())) {
			closeFtp(ftp);
			throw new IOException("unable to change ftp directory to " + local.getPath());
		}
		return ftp;
	}

	private static void closeFtp(FTPClient ftp) {
		try {
			if (ftp.isConnected()) {
				// Close errors are only logged, so cleanup never replaces the transfer's own
				// result or exception.
				ftp.logout();
				ftp.disconnect();
			}
		} catch (IOException e) {
			logger.warn("error closing ftp connection", e);
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
