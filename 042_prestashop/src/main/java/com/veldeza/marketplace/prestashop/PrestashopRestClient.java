/*
 * Wraps a shop's web service API: each call becomes an HTTP request with Basic auth built from the
 * credential token, and each XML reply is turned into a JSONObject under its "prestashop" root.
 * Public calls enter through the rest overloads, which throttle, retry on socket failures and
 * track consecutive failures across calls; _rest then picks the HTTP method and sends most
 * bodiless GETs through a five-minute cache, while everything else goes straight to
 * _restWithNoCache. Request bodies are JSON turned into XML, where specially encoded keys become
 * XML attributes via addPostXMLAttributes. On top of this sit helpers that follow href links,
 * resolve the shop language id once, read translated fields, map product categories and upload
 * product images as multipart posts.
 */
package com.veldeza.marketplace.prestashop;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.util.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrestashopRestClient {
   private static final Logger logger = LoggerFactory.getLogger(PrestashopRestClient.class);
   /**
    * Supplies the shop base URL (getMerchant_id), the API token and the channel language used
    * throughout.
    */
   private final CredentialBundle credentialBundle;
   private final int connectTimeout;
   private final int communicationTimeout;
   /**
    * Sixty seconds; used only by postImage, as the time to wait for a connection from the
    * HttpClient pool.
    */
   private final int connectionRequestTimeout = 60 * 1000;
   private final String prestashop_lang;
   private Optional<DriverLogger> driverLogger;
   PrestashopRestClient(final CredentialBundle credentialBundle, int connectTimeout, int communicationTimeout,
                               Optional<DriverLogger> driverLogger) {
      this.credentialBundle = credentialBundle;
      this.connectTimeout = connectTimeout;
      this.communicationTimeout = communicationTimeout;
      this.driverLogger = driverLogger;
      logger.debug("Created PrestashopRestClient for credential {} with connectTimeout: {} communicationTimeout: {}"
              ,credentialBundle.getCredential().getId()
              , connectTimeout
              , communicationTimeout);
      // extra_info must parse as a JSON object; a missing prestashop_lang leaves an empty string,
      // which makes getLanguageId fall back to the channel language.
      JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
      prestashop_lang = credentialExtraInfo.optString("prestashop_lang","");
   }



   /**
    * Counts every rest call on this instance; every hundredth call pauses one second before
    * sending.
    */
   private AtomicLong counter = new AtomicLong();
   /**
    * Consecutive socket failures, shared by all calls on this instance and reset to zero by any
    * successful request, so failures from different endpoints add up.
    */
   private AtomicLong socketTimeoutCounter = new AtomicLong();

   /**
    * Calls the API root with no params, payload or method, which resolves to an uncached GET.
    */
   protected JSONObject rest() {
      return rest("", null, null, null);
   }

   @SuppressWarnings("ddd")
   protected JSONObject rest(String endpoint) throws MarketplaceException {
      return rest(endpoint, null, null, null);
   }

   @SuppressWarnings("dd")
   public JSONObject rest(String endpoint, JSONObject params) throws MarketplaceException {
      return rest(endpoint,params,null,null);
   }

   public JSONObject rest(String endpoint, JSONObject params, JSONObject payload) throws MarketplaceException {
      return rest(endpoint,params,payload,null);
   }

   /**
    * Sends one request with throttling and retries; method may be null, in which case _rest picks
    * GET or POST from the payload.
    */
   @SuppressWarnings("deprecation")
   public JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method) throws MarketplaceException {
      long currentCounter = counter.addAndGet(1);
      // Fails fast before sending once more than 20 socket failures in a row have been seen, even
      // by other calls.
      if (socketTimeoutCounter.get() > 20) {
         throw new MarketplaceException("MP_SYS_ERROR","rest", "unable to call Prestashop at " + method + " "+credentialBundle.getCredential().getMerchant_id() +"/api/"+ endpoint+". We get > 20 scoketTimeout on row, so we will give up");
      }
      // Calls 100, 200, 300 and so on each sleep one second first, spacing out long runs of
      // requests.
      if (currentCounter % 100 == 0) {
         try {
            Thread.sleep(1000);
         } catch (InterruptedException ie) {
            throw new RuntimeException("Get an InterruptedException while waiting after 100 calls", ie);
         }
      }
      int tryCount = 0;
      while (true) {
         try {
            tryCount++;
            JSONObject res = _rest(endpoint, params, payload, method);
            // A success clears the shared failure count, so the 20-in-a-row limit only trips on an
            // unbroken streak.
            socketTimeoutCounter.set(0);
            return res;
         } catch (SocketException | SocketTimeoutException se) {
            if (socketTimeoutCounter.incrementAndGet() > 20) {
               throw new MarketplaceException("MP_SYS_ERROR","rest", "unable to call Prestashop at " + method + " "+credentialBundle.getCredential().getMerchant_id()+"/api/"+ endpoint+". We get > 20 scoketTimeout on row, so we will give up ("+se.getLocalizedMessage()+")");
            }
            // tryCount is raised before each attempt, so the sixth consecutive failure (tryCount
            // 6) ends the loop: at most six attempts with one-second pauses between them.
            if (tryCount > 5) {
               throw new MarketplaceException("MP_SYS_ERROR","rest", "unable to call rest for endpoint[" + endpoint + "] and params ["+params+"]", se);
            }
            try {
               logger.info("{} number {} on rest {}:{} with {}",se.getMessage(), tryCount, method, endpoint, params);
               Thread.sleep(1000);
            } catch (InterruptedException ie) {
               throw new RuntimeException("Get an InterruptedException on 1 sec sleep while waiting after 1 sec on SocketException | SocketTimeoutException ", ie);
            }
         }
      }
   }

   /**
    * Resolves the HTTP method and decides whether the reply may come from getRequestCache.
    */
   private JSONObject _rest(String endpoint, JSONObject params, JSONObject payload, String _method) throws  MarketplaceException, SocketException, SocketTimeoutException {

      String method;
      // An explicit method always wins and is upper-cased; otherwise a non-empty payload means
      // POST and no payload means GET.
      if (payload != null && payload.length() > 0) {
         if (_method != null && !_method.isEmpty()) {
            method = _method.toUpperCase();
         } else {
            method = "POST";
         }
      } else {
         if (_method != null && !_method.isEmpty()) {
            method = _method.toUpperCase();
         } else {
            method = "GET";
         }
      }
      // Only bodiless GETs are cached, and orders, products, stock_availables, languages and the
      // API root are always fetched fresh; for example a GET on "categories" with the same params
      // within five minutes of the last access is answered from memory.
      if (method.equals("GET") && (payload == null || payload.length() == 0) && !endpoint.equals("orders") && !endpoint.equals("products")  && !endpoint.equals("stock_availables")&& !endpoint.equals("languages") && !endpoint.equals("")) {
         PrestashopGetRequestKey requestKey = new PrestashopGetRequestKey(endpoint, params);
         try {
            return  getRequestCache.get(requestKey);
         } catch (ExecutionException | UncheckedExecutionException ee) {
            if (ee.getCause() instanceof SocketException) {
               throw (SocketException) ee.getCause();
            } else if (ee.getCause() instanceof SocketTimeoutException) {
               throw (SocketTimeoutException) ee.getCause();
            } else if (ee.getCause() instanceof MarketplaceException) {
               throw (MarketplaceException) ee.getCause();
            } else if (ee.getCause() instanceof RestException) {
               throw (RestException) ee.getCause();
            } else {
               throw new RuntimeException(ee);
            }
         }
      } else {
         return _restWithNoCache(endpoint, params, payload, method);
      }
   }

   /**
    * Keyed by endpoint plus params; entries expire five minutes after their last read, and
    * statistics are recorded for getRequestCacheStats.
    */
   private final LoadingCache<PrestashopGetRequestKey, JSONObject> getRequestCache = CacheBuilder.newBuilder()
           .expireAfterAccess(5, TimeUnit.MINUTES)
           .recordStats()
           .build(
                   new CacheLoader<PrestashopGetRequestKey, JSONObject>() {
                      // A cache miss performs a real GET with no payload; any exception it throws
                      // is not stored, so the next lookup tries again.
                      public JSONObject load(PrestashopGetRequestKey key) throws MarketplaceException
                              , SocketTimeoutException
                              , SocketException {
                         String endpoint = key.getEndpoint();
                         JSONObject params = key.getParams();
                         JSONObject payload = null;
                         String _method = "GET";
                         return _restWithNoCache(endpoint, params, payload, _method);
                      }
                   });

   public String getRequestCacheStats() {
      return getRequestCache.stats().toString();
   }
   /**
    * Prints the XML body that _restWithNoCache would build for a sample product, showing how
    * encoded keys such as language___attribute_name___id___attribute_value___3___attribute_end___
    * turn into language id="3" elements.
    */
   public static void main(String[] args) {
      CredentialBundle cred =new CredentialBundle();
      cred.setCredential(new Credential());
      PrestashopRestClient rc = new PrestashopRestClient(cred,0,0,null);
      String input="{\"product\":{\"associations\":{\"categories\":{\"category\":[{\"id\":\"2\"},{\"id\":\"653\"},{\"id\":\"654\"},{\"id\":\"655\"}]}},\"weight\":5.25,\"ean13\":\"8720286815182\",\"active\":1,\"show_price\":1,\"description\":{\"language___attribute_name___id___attribute_value___3___attribute_end___\":\"Dieser Pflanzkübel aus Holz ist eine ausgezeichnete Wahl, um eine Vielzahl von Blumen oder Pflanzen anzubauen, was ihn zu einer großartigen Ergänzung zu Ihrem Außenbereich macht. Aus massivem Kiefernholz gefertigt, ist dieses Hochbeet langlebig und wetterbeständig und daher für den ganzjährigen Einsatz im Freien bestens geeignet. Der Pflanzkübel ist zudem tief und breit genug, um eine große Menge Erde aufzunehmen und ausreichend Platz für Ihre Pflanzen zu bieten.<br><br><ul><li>Farbe: Schwarz<\\/li><li>Material: Massives Kiefernholz<\\/li><li>Maße: 31 x 31 x 70 cm (L x B x H)<\\/li><li>Zusammenbau erforderlich: Ja<\\/li><\\/ul>\"},\"mpn\":\"810787\",\"id_manufacturer\":\"2721\",\"available_for_order\":1,\"reference\":\"18_810787\",\"minimal_quantity\":1,\"condition\":\"new\",\"description_short\":{\"language___attribute_name___id___attribute_value___3___attribute_end___\":\"\"},\"price\":24,\"wholesale_price\":20,\"name\":{\"language___attribute_name___id___attribute_value___3___attribute_end___\":\"Pflanzkübel Schwarz 31x31x70 cm Massivholz Kiefer\"},\"state\":1,\"id_category_default\":\"655\",\"low_stock_alert\":0,\"link_rewrite\":{\"language___attribute_name___id___attribute_value___3___attribute_end___\":\"pflanzkubel-schwarz-31x31x70-cm-massivholz-kiefer\"}}}";
      JSONObject jsonObject = new JSONObject(input);
      String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?><prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\">"+rc.addPostXMLAttributes(XML.toString(jsonObject)) +"</prestashop>";
      System.out.println(post);
   }
   /**
    * Builds the URL, sends the request and converts the XML reply; socket exceptions are rethrown
    * unchanged so rest() can retry them.
    */
   private JSONObject _restWithNoCache(String endpoint, JSONObject params, JSONObject payload, String method) throws SocketException, SocketTimeoutException{
      String sUrl = "";
      // Absolute URLs, such as href links taken from earlier replies, are used as given, but only
      // when their host matches the shop's base URL host.
      if (endpoint.contains("://")) {
         if (!isShopHostUrl(endpoint)) {
            throw new MarketplaceException("MP_SYS_ERROR","rest", "endpoint[" + endpoint + "] does not belong to the shop host");
         }
         sUrl = endpoint;
      } else {
         // Relative endpoints are appended to the shop base URL under /api/, for example base +
         // "/api/" + "categories".
         sUrl = credentialBundle.getCredential().getMerchant_id() +"/api/"+ endpoint;
      }
      String separator = "?";
      // Each param becomes name=value with the value URL-encoded as UTF-8; the first uses "?" and
      // the rest "&", so display=full and limit=1 give "?display=full&limit=1".
      if (params != null) {
         for (int i = 0; i < params.length(); i++) {

            String paramName = params.names().getString(i);
            Object paramValue = params.get(paramName);

            try {
               sUrl += separator + paramName + "=" + URLEncoder.encode(paramValue.toString(), "UTF-8");
               separator = "&";
            } catch (UnsupportedEncodingException uee) {
               throw new MarketplaceException("MP_SYS_ERROR","rest", "unable to encode param[" + paramValue + "]", uee);
            }
         }
      }

      try {

         URL url = new URL(sUrl);
         HttpURLConnection conn = (HttpURLConnection)url.openConnection();
         if (conn instanceof HttpsURLConnection && PrestashopDriver.trustAllSocketFactory != null) ((HttpsURLConnection) conn).setSSLSocketFactory(PrestashopDriver.trustAllSocketFactory);

         // Basic auth with the token as user name and an empty password, hence the trailing colon
         // before Base64 encoding.
         String authToBytes = credentialBundle.getCredential().getToken() + ":";

         byte[] authBytes = Base64.encodeBase64(authToBytes.getBytes());
         String authBytesString = new String(authBytes);

         conn.setRequestProperty("Authorization", "Basic " + authBytesString);
         conn.setConnectTimeout(connectTimeout);
         conn.setReadTimeout(communicationTimeout);
         conn.setUseCaches(false);
         conn.setDoOutput(true);
         // Redirects are not followed, so a 3xx reply counts as a failure in the status check
         // below.
         conn.setInstanceFollowRedirects(false);
         conn.setRequestMethod(method);

         String requestPayload = null;
         Map<String, List<String>> requestProperties ;
         if (payload != null && payload.length() > 0) {
            // The payload is converted with org.json's XML.toString, its encoded attribute keys
            // are rewritten, and the result is wrapped in a prestashop root that declares the
            // xlink namespace.
            requestPayload = "<?xml version=\"1.0\" encoding=\"utf-8\"?><prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\">"+addPostXMLAttributes(XML.toString(payload)) +"</prestashop>";
            byte[] postData = requestPayload.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Accept", "text/xml; charset=utf-8");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
            // Request headers are read before getOutputStream connects, because HttpURLConnection
            // refuses getRequestProperties once connected; they are kept for the error report.
            requestProperties = conn.getRequestProperties();
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write( postData );
         } else {
            requestProperties = conn.getRequestProperties();
         }
         logger.debug("{} call to {} with params: {}",conn.getRequestMethod(),endpoint, params);
         // getResponseCode sends the request; any status outside 200 to 299 becomes a
         // RestException that carries the connection, body and headers.
         if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
            logger.warn("{} call to {} with params: {} returned: {}",method,endpoint, params, conn.getResponseCode());
            SrHttpError httpError = new SrHttpError(conn,requestPayload,requestProperties,null);
            String msg = "Prestashop "+sUrl+" request failed:\n";
            throw new RestException("Prestashop","Prestashop", msg,httpError);
         }

         logger.debug("returned: {}", conn.getResponseCode());
         String sInput = MpUtils.getHttpResponseMessage(conn);
         JSONObject ret;
         // An empty body, as some writes return, gives an empty JSONObject instead of a parse
         // error.
         if (sInput.isEmpty()) {
            ret = new JSONObject();
         } else {
            // Dropping notFilterable attributes and the xlink: prefix makes link attributes appear
            // as plain "href" keys, which hydrateRelationWithoutRelationKey reads.
            String sInputCleaned = sInput.replace(" notFilterable=\"true\"", "").replace(" xlink:", " ");
            JSONObject jsonObject = XML.toJSONObject(sInputCleaned);
            if (jsonObject.length() == 0) {
               throw new MarketplaceException("MP_SYS_ERROR","PrestashopRestClient.rest", sInput);
            }
            ret = jsonObject.getJSONObject("prestashop");
            // A 2xx reply can still carry an errors element; each error adds a "code: X - message"
            // line and the whole set is thrown as one MarketplaceException.
            if (ret.has("errors")) {
               String message = endpoint + ": ";
               JSONArray errors = MpUtils.getJSONArray(ret.getJSONObject("errors"), "error");
               for (int i = 0; i < errors.length(); i++) {
                  JSONObject error  = errors.getJSONObject(i);
                  message += "code: " + error.get("code").toString() + " - " + error.get("message").toString() + "\n";
               }
               logger.warn("error returned: {}", message);
               throw new MarketplaceException("MP_SYS_ERROR","PrestashopRestClient.rest", message);
            }
         }
         return ret;
      } catch (MarketplaceException me) {
         throw me;
      } catch (SocketException se) {
         throw se;
      } catch (SocketTimeoutException se) {
         throw se;
      } catch (MalformedURLException e) {
         throw new MarketplaceException("MP_SYS_ERROR","rest", "unable to call rest for endpoint[" + endpoint + "]", e);
      } catch (IOException e) {
         throw new MarketplaceException("MP_SYS_ERROR","rest", "unable to call rest for endpoint[" + endpoint + "]", e);
      }
   }



   /**
    * Compares hosts case-insensitively; an empty host or an unparsable address or base URL counts
    * as not matching.
    */
   private boolean isShopHostUrl(String address) {
      try {
         String shopHost = new URL(credentialBundle.getCredential().getMerchant_id()).getHost();
         String host = new URL(address).getHost();
         return host != null && !host.isEmpty() && host.equalsIgnoreCase(shopHost);
      } catch (MalformedURLException e) {
         return false;
      }
   }

   /**
    * Downloads the image to a temp file, posts it as multipart to images/products/{listing_id} and
    * returns the parsed prestashop element; position must be non-null.
    */
   protected JSONObject postImage(String listing_id,String image_url, Integer position) throws Exception {
      String localTmpImgName = saveTmpImage(MpUtils.normalizeImageUrl(image_url));
      if (localTmpImgName.startsWith("Error reading image:")) {
         throw new MarketplaceException("MP_SYS_ERROR", "postImage",localTmpImgName);
      }
      File fileToUpload = new File(localTmpImgName);
      JSONObject jsonObject ;

      URL url = new URL(credentialBundle.getCredential().getMerchant_id() + "/api/images/products/"+listing_id);
      String authToBytes = credentialBundle.getCredential().getToken() + ":";
      byte[] authBytes = Base64.encodeBase64(authToBytes.getBytes());
      String authBytesString = new String(authBytes);
      String mimeType = "image/jpeg";
      try {
         // A URL ending in ".png" or containing ".png?" is sent as PNG and anything else as JPEG;
         // a URL shorter than four characters throws inside the try and stays JPEG.
         if (image_url.substring(image_url.length() - 4).toLowerCase().equals(".png") || image_url.toLowerCase().contains(".png?")) {
            mimeType = "image/png";
         }
      } catch (Exception ignore){}

      RequestConfig config = RequestConfig.custom()
              .setConnectTimeout(connectTimeout)
              .setConnectionRequestTimeout(connectionRequestTimeout)
              .setSocketTimeout(communicationTimeout)
              .build();

      try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {

         HttpPost httpPost = new HttpPost(url.toURI());
         httpPost.setHeader("Authorization", "Basic " + authBytesString);
         if (url.toURI().toString().contains("carusostore")) {
            httpPost.setHeader("User-Agent", "SRO");
         }
         MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
         multipartBuilder.addTextBody("position", position.toString());
         // The image at position 1 is flagged as cover, every other position is not.
         multipartBuilder.addTextBody("cover", position == 1 ? "1" : "0");
         multipartBuilder.addBinaryBody("image", fileToUpload, ContentType.create(mimeType), fileToUpload.getName());
         HttpEntity multipart = multipartBuilder.build();
         httpPost.setEntity(multipart);
         try (CloseableHttpResponse response = client.execute(httpPost)) {
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode >= 200 && statusCode <= 299) {
               try (Reader reader = new InputStreamReader(response.getEntity().getContent(), Charsets.UTF_8)) {
                  String result = CharStreams.toString(reader);
                  JSONObject parsed = XML.toJSONObject(result);
                  jsonObject = parsed.getJSONObject("prestashop");
               }
            }
            else {
               // Angle brackets in the error report are replaced with entities so the returned
               // body text cannot be read as markup where the message is shown.
               throw new MarketplaceException("MP_SYS_ERROR", "rest", getHttpErrorMessageFromHttpClient(httpPost, response).replace("<", "&lt;").replace(">", "&gt;"));
            }

         }
      } finally {
         try {
            // The downloaded temp file is removed whether or not the upload succeeded.
            fileToUpload.delete();
         } catch (Exception ignore) {}
      }

      return jsonObject;
   }



   /**
    * Builds a report of URL, status line, all response headers and, for status 400 or above, the
    * body; read failures are appended to the text instead of thrown.
    */
   public String getHttpErrorMessageFromHttpClient(HttpRequestBase conn, CloseableHttpResponse response) throws Exception {
      StringBuilder sb = new StringBuilder();
      try {
         sb.append("URL: ").append(conn.getURI()).append("\n");
         StatusLine statusLine = response.getStatusLine();
         sb.append("Failed : HTTP error code : ").append(statusLine.getStatusCode()).append(" - ").append(statusLine.getReasonPhrase()).append("\n\n");
         sb.append("headers:");

         for (Header h : response.getAllHeaders()) {
            sb.append("\n").append(h.getName()).append(" : ").append(h.getValue());
         }
         if (statusLine.getStatusCode() >= 400) {
            try (Reader es = new InputStreamReader(response.getEntity().getContent(), Charsets.UTF_8)) {
               sb.append("\n\n");
               sb.append(CharStreams.toString(es)).append("\n");
            }
         }
      } catch (Exception ex) {
         sb.append(" - Error reading error message form remote host. Exception: ").append(ex.getMessage());
      }

      return sb.toString();
   }

   /**
    * Streams the image into a new temp file and returns its path, leaving deletion to the caller;
    * an empty URL returns an empty string without downloading.
    */
   protected String saveTmpImage(String imageUrl) throws IOException {
      if (imageUrl.isEmpty()) {
         return "";
      }
      URL url = new URL(imageUrl);
      URLConnection ucon = url.openConnection();
      ucon.setConnectTimeout(connectTimeout);
      ucon.setReadTimeout(communicationTimeout);
      ucon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
      try (InputStream is = ucon.getInputStream()) {
         String ext = ".jpg";

         try {
            // Uses the same PNG test as postImage, so the file extension agrees with the MIME type
            // sent later.
            if (imageUrl.substring(imageUrl.length() - 4).toLowerCase().equals(".png") || imageUrl.toLowerCase().contains(".png?")) {
               ext = ".png";
            }
         } catch (Exception ignore){}

         Path tempFile = Files.createTempFile("tmpImage", ext);
         try (OutputStream fos = new FileOutputStream(tempFile.toFile())) {
            ByteStreams.copy(is, fos);
         }
         return tempFile.toString();
      }
   }


   /**
    * Rewrites tags whose names carry the ___attribute_name___, ___attribute_value___ and
    * ___attribute_end___ markers into real attributes, since org.json cannot express XML
    * attributes.
    */
   private String addPostXMLAttributes(String postXML) {
      String ret ="";
      // XML.toString escapes "<" inside text, so splitting on "<" yields one tag per piece; the
      // empty piece before the first "<" is skipped.
      String []items = postXML.split("<");
      for(int i=0; i<items.length    ; i++) {
         String item=items[i];
         if (!item.isEmpty()) {
            if (item.contains("___attribute_name___")) {
               // Opening tag:
               // "language___attribute_name___id___attribute_value___3___attribute_end___>Text"
               // becomes "language id=\"3\">Text".
               if (!item.substring(0,1).equals("/")) {
                  item = item.replace("___attribute_name___", " ");
                  item = item.replace("___attribute_value___", "=\"");
                  item = item.replace("___attribute_end___", "\"");
               } else {
                  // Closing tag: everything from the first marker on is cut, so
                  // "/language___attribute_name___..." becomes "/language>".
                  item = item.split("___attribute_name___")[0]+">";
               }
            }
            ret += "<"+item;
         }
      }
      return ret;
   }

   /**
    * Strips a leading "id_" to name the field in the linked reply, so "id_manufacturer" looks for
    * "manufacturer"; relationKey must be at least three characters.
    */
   public JSONObject hydrateRelation(JSONObject relation, String relationKey) {
      String fkName = relationKey.substring(0,3).equals("id_") ? relationKey.substring(3) : relationKey;
      return hydrateRelation(relation, relationKey, fkName);
   }

   /**
    * A missing key or a value that is not a JSON object gives an empty JSONObject rather than an
    * error.
    */
   public JSONObject hydrateRelation(JSONObject relation, String relationKey, String fkName) throws MarketplaceException {
      if (!relation.has(relationKey)) {
         return new JSONObject();
      }
      try {
         JSONObject relationValue = relation.getJSONObject(relationKey);
         return hydrateRelationWithoutRelationKey(relationValue,fkName);
      } catch (JSONException jsonException) {
         return new JSONObject();
      }
   }


   /**
    * Replies fetched by href, kept for the life of this client with no expiry or size limit, so
    * repeated links cost one request each.
    */
   private LoadingCache<String, JSONObject> hrefCache;
   {
      CacheLoader<String, JSONObject> loader;
      loader = new CacheLoader<String, JSONObject>() {
         @Override
         public JSONObject load(String href) {
            // The href is absolute, so rest() sends it through the shop-host check in
            // _restWithNoCache.
            return rest(href);
         }
      };
      hrefCache = CacheBuilder.newBuilder().build(loader);
   }
   public JSONObject restByHref(String href) {
      try {
         return hrefCache.getUnchecked(href);
      } catch (UncheckedExecutionException uncheckedExecutionException) {
         // Marketplace errors raised while loading are unwrapped so callers see them directly.
         if (uncheckedExecutionException.getCause() instanceof MarketplaceException me) {
            throw me;
         } else {
            throw uncheckedExecutionException;
         }
      }
   }
   /**
    * Follows the href of a relation via hrefCache and returns the fkName object from that reply; a
    * missing or empty href or a missing fkName gives an empty object.
    */
   public JSONObject hydrateRelationWithoutRelationKey(JSONObject relationValue, String fkName) throws MarketplaceException {
      String href = null;
      try {
         href = relationValue.getString("href");
         if (href == null || href.isEmpty()) {
            return new JSONObject();
         }
         JSONObject relationResult =  hrefCache.getUnchecked(href);
         JSONObject fkValue = relationResult.getJSONObject(fkName);
         if (fkValue != null) {
            return fkValue;
         }
         return new JSONObject();
      } catch (JSONException jsonException) {
         return new JSONObject();
      } catch (UncheckedExecutionException uncheckedExecutionException) {
         if (uncheckedExecutionException.getCause() instanceof MarketplaceException me) {
            throw me;
         } else {
            throw uncheckedExecutionException;
         }
      }
   }


   /**
    * Returns the content of the language entry whose id equals the shop language id, or an empty
    * string when no entry matches.
    */
   public String getTranslation(JSONObject obj, String key) throws MarketplaceException {
      String ret = "";

      String language_id = getLanguageId();

      JSONArray languages = MpUtils.getJSONArray(MpUtils.getObjIfSet(obj, key), "language");
      for (int i = 0; i < languages.length(); i++ ) {
         if (MpUtils.getStringIfSet(languages.getJSONObject(i),"id").equals(language_id)) {
            ret = MpUtils.getStringIfSet(languages.getJSONObject(i),"content");
            break;
         }
      }
      return ret;
   }


   /**
    * Resolved once per client and then reused; volatile so the unlocked read in getLanguageId sees
    * a value set by another thread.
    */
   private volatile String languageId = null;
   public String getLanguageId() throws MarketplaceException {
      if (languageId != null) {
         return languageId;
      }

      //synchronized block to avoid to make concurrent rest call to obtain lang
      synchronized (this) {
         // Checked again under the lock so only the first thread queries the languages endpoint
         // and the others reuse its result.
         if (languageId != null) {
            return languageId;
         }
         try {
            JSONObject response = rest("languages", new JSONObject().put("display", "full"));
            JSONArray mpLanguageList = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "languages"), "language");
            String lang ;
            // extra_info.prestashop_lang takes precedence over the channel language when set.
            if (Strings.isNullOrEmpty(prestashop_lang)) {
               lang = credentialBundle.getChannel().getLang();
               driverLogger.ifPresent( dl -> dl.info("language is from channel {}",languageId,lang));
            } else {
               lang = prestashop_lang;
               driverLogger.ifPresent( dl -> dl.info("language is from extra_info.prestashop_lang {}",languageId,lang));
            }
            for (int i = 0; i < mpLanguageList.length(); i++) {
               JSONObject mpLanguage = mpLanguageList.getJSONObject(i);
               // The language's iso_code is compared case-insensitively, so "DE" matches "de".
               if (mpLanguage.get("iso_code").toString().equalsIgnoreCase(lang)) {
                  languageId = mpLanguage.get("id").toString();
                  driverLogger.ifPresent( dl -> dl.info("language id is {} find via lang {}",languageId,lang));
                  return languageId;
               }
            }
            // With no matching iso_code the id falls back to "1", and that fallback is cached like
            // a real match.
            languageId = "1";
            driverLogger.ifPresent( dl -> dl.info("language id is {} as default",languageId));
            return languageId;
         } catch (RuntimeException re) {
            logger.error("error during getLanguageId", re);
            // Any runtime failure while resolving also stores "1", so later calls never retry the
            // lookup.
            languageId = "1";
            driverLogger.ifPresent( dl -> dl.info("language id is {} cause exception",languageId, re));
            return languageId;
         }
      }
   }

   /**
    * Reads the PS_LOCALE_COUNTRY configuration value; returns null when the shop has no such
    * entry.
    */
   public String getPsLocaleCountryConfig( ) {
      JSONObject params = new JSONObject();
      params.put("filter[name]","PS_LOCALE_COUNTRY");
      params.put("display","full");
      params.put("limit",1);
      JSONObject responseConfiguration = rest("configurations", params);
      JSONArray confCountry = MpUtils.getJSONArray(MpUtils.getObjIfSet(responseConfiguration, "configurations"), "configuration");

      if (confCountry.length() == 0) {
         return null;
      }
      String PS_LOCALE_COUNTRY  = confCountry.getJSONObject(0).get("value").toString();
      return PS_LOCALE_COUNTRY;
   }


   /**
    * Memoized map from category id to names keyed by language id, loaded with one request on first
    * use.
    */
   Supplier<Map<Long,PrestashopCategory>> mapShopCategories = Suppliers.memoize(
           ()->{
              Map<Long,PrestashopCategory> res = new HashMap<>();
              JSONObject params = new JSONObject();
              params.put("display","[id,name]");
              JSONObject result = rest("categories/",params,null,"GET");
              JSONArray categories = result.getJSONObject("categories").getJSONArray("category");
              for (int i = 0; i < categories.length(); i++) {
                 JSONObject category = categories.getJSONObject(i);
                 Map<Long, String> nameTranslationMap = new HashMap<Long, String>() ;
                 JSONArray languages = CommonUtils.getJSONArray(category.getJSONObject("name"),"language");
                 for (int j = 0; j < languages.length(); j++) {
                    JSONObject language = languages.getJSONObject(j);
                    nameTranslationMap.put(language.getLong("id"),language.getString("content"));
                 }
                 PrestashopCategory prestashopCategory = new PrestashopCategory(category.getLong("id") , nameTranslationMap);
                 res.put(prestashopCategory.id, prestashopCategory);
              }
              return res;
           });

   public record PrestashopCategory(Long id, Map<Long, String> nameTranslationMap){}


   /**
    * Returns the product's category names in the shop language plus the id of its last category;
    * associations, categories and category must all exist.
    */
   public ShopCategoryInfo extractShopCategories(JSONObject mpListing) throws MarketplaceException {
      JSONObject associations = mpListing.optJSONObject("associations");
      if (associations == null) {
         throw new MarketplaceException("MP_SYS_ERROR",
                 "extractShopCategories",
                 "Unable to lookup associations from " + mpListing);
      }
      JSONObject categories = associations.optJSONObject("categories");
      if (categories == null) {
         throw new MarketplaceException("MP_SYS_ERROR",
                 "extractShopCategories",
                 "Unable to lookup categories from " + mpListing);
      }
      JSONArray categoryArray = categories.optJSONArray("category");
      // A single category arrives as an object rather than an array after XML conversion, so it is
      // wrapped into a one-element array.
      if (categoryArray == null) {
         JSONObject _category = categories.optJSONObject("category");
         if (null == _category) {
            throw new MarketplaceException("MP_SYS_ERROR",
                    "extractShopCategories",
                    "Unable to lookup category arrays from " + mpListing);
         }
         categoryArray = new JSONArray();
         categoryArray.put(_category);
      }
      try {
         List<String> shopCategoryList = new ArrayList<>();
         String shopCategoryId = null;
         for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject mpCategory = categoryArray.getJSONObject(i);
            long mpCategoryId = mpCategory.getLong("id");
            // Ids 1 and 2 are skipped; for example [2, 653, 654, 655] yields names for 653, 654
            // and 655 and id "655".
            if (mpCategoryId > 2) {
               PrestashopCategory mpCategoryDetail = mapShopCategories.get().get(mpCategory.getLong("id"));
               if (mpCategoryDetail == null) {
                  throw new MarketplaceException("MP_SYS_ERROR",
                          "extractShopCategories",
                          "Unable to lookup category detail for " + mpCategory);
               }
               // shopCategoryId is set only when the last element has an id above 2; if the last
               // id is 2 or lower it stays null.
               if (i == categoryArray.length()-1) { //L'ultima categoria è quella corretta nel caso abbiamo mappature differenti
                  shopCategoryId = "" + mpCategoryId;
               }
               // The name is null when the category has no translation for the resolved language
               // id.
               shopCategoryList.add(mpCategoryDetail.nameTranslationMap.get(Long.valueOf(getLanguageId())));
            }
         }
         return new ShopCategoryInfo(shopCategoryId, shopCategoryList);
      }catch (MarketplaceException e ) {
         throw e;
      }
      catch (RuntimeException e) {
         // Runtime exceptions whose cause is a MarketplaceException are unwrapped so callers get
         // the marketplace error itself.
         if ( e.getCause() instanceof MarketplaceException )  {
            throw (MarketplaceException) e.getCause();
         } else {
            throw e;
         }
      }
   }

   /**
    * Builds a {key: text} object whose key encodes the language id as an id attribute, for
    * addPostXMLAttributes to rewrite into language id="N".
    */
   public JSONObject getTranslationPostObject(String string) {
      String language_id = getLanguageId();

      JSONObject ret = new JSONObject();
      ret.put("language___attribute_name___id___attribute_value___" + language_id + "___attribute_end___",string);
      return ret;
   }


   /**
    * Turns an XML error body into "[Code X] - message" lines under a header; a body without
    * prestashop/errors gives an empty string.
    */
   SrHttpError.FormatErrorsCustom<String> fxFormatErrors = (response) -> {
      try {
         String errorMessage = "";
         JSONObject jsonResponse = XML.toJSONObject(response);
         if (jsonResponse.has("prestashop") && jsonResponse.getJSONObject("prestashop").has("errors")) {
            errorMessage += "Error - request failed:\n";
            JSONArray errors = MpUtils.getJSONArray( jsonResponse.getJSONObject("prestashop").getJSONObject("errors"),"error");
            for(int i = 0; i < errors.length(); i++ ) {
               JSONObject error  = errors.getJSONObject(i);
               errorMessage += "[Code " + error.get("code").toString() + "] - " + error.get("message").toString() + "\n";
            }
         }
         return errorMessage;
      } catch (Exception ex) {
         throw new MarketplaceException("MP_SYS_ERROR","something wrong on formatting marketplace error string: " + ex.getMessage()) ;
      }
   };

}
