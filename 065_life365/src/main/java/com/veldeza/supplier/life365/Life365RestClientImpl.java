/*
 * Talks to the Life365 order API over HTTP: each public operation builds a URL on the base
 * address, sends it through one of the GET, POST, PUT or DELETE helpers, and all of them end in
 * callEndpoint, which turns the JSON reply into the requested type with Jackson. Every URL except
 * the login one carries a JWT as a query parameter, obtained lazily on first use and kept in a
 * field. Cart changes all PUT to the same cart URL with a body of a type tag and a value. The
 * country list and the per-country city lists are fetched once and cached in fields, under the
 * object's lock.
 */
package com.veldeza.supplier.life365;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.origin.OriginUnauthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class Life365RestClientImpl implements Life365RestClient {

   /**
    * Values are milliseconds: 60000 is 60 seconds to connect or lease a pooled connection, and 15
    * * 60000 = 900000 is 15 minutes of socket read inactivity.
    */
   private int connectTimeout = 60000;
   private int connectionRequestTimeout = 60000;
   private int socketTimeout = 15 * 60000;

   private final String baseUrl;

   private final String username;
   private final String password;
   /**
    * Filled by getJwtToken on the first request and reused for every later one.
    */
   private String jwtToken = null;

   /**
    * Stays null until the first getMapCountryToId call; the city maps are keyed by country id and
    * filled one country at a time.
    */
   private Map<String, Integer> mapCountryToId = null;
   private Map<Integer, Map<String, Integer>> mapCountryIdToMapCities = new HashMap<>();

   /**
    * Credentials and server come from the exchange file's remote section; a null or empty server
    * falls back to the public Life365 host.
    */
   public Life365RestClientImpl(SystemBundleSupplier systemBundle) {
      username = systemBundle.getExchangeFile().getRemote().getUsername();
      password = systemBundle.getExchangeFile().getRemote().getPassword();
      if (Strings.isNullOrEmpty(systemBundle.getExchangeFile().getRemote().getServer())) {
         baseUrl = "https://www.life365.eu";
      } else {
         baseUrl = systemBundle.getExchangeFile().getRemote().getServer();
      }

   }

   /**
    * Synchronized so that concurrent first callers trigger a single login.
    */
   private synchronized String getJwtToken() {
      if (jwtToken != null) {
         return jwtToken;
      }

      jwtToken = createJwtToken();

      return jwtToken;
   }

   /**
    * Sends login and password as query parameters of a GET; calling it directly returns a fresh
    * token without replacing the cached one.
    */
   public String createJwtToken() {
      URI url = buildUrl("/api/auth/", Map.of("login", username, "password", password));
      Life365LoginResponse res = callGetEndpoint(url, "jwt token creation", Life365LoginResponse.class);
      return res.jwt();
   }

   /**
    * Example: path "/api/order/cart/42" with an empty map yields the base URL plus
    * "/api/order/cart/42?jwt=" followed by the token.
    */
   private URI buildUrl(String path, Map<String, String> map) {

      try {
         URIBuilder uriBuilder = new URIBuilder(baseUrl + path);
         map.forEach((k, v) -> uriBuilder.addParameter(k, v));
         // every call except the authentication one carries the jwt token
         if (!path.contains("/api/auth/")) {
            // Skipping the token for the auth path is what stops recursion, because createJwtToken
            // itself goes through buildUrl and getJwtToken would call back into it.
            uriBuilder.addParameter("jwt", getJwtToken());
         }

         return uriBuilder.build();
      } catch (URISyntaxException e) {
         throw new RuntimeException("Unable to build url for " + path, e);
      }
   }

   private <T> T callGetEndpoint(URI url, String key, Class<T> responseClass) {
      HttpGet request = new HttpGet(url);
      return callEndpoint(request, key, responseClass);
   }

   private <T> T callPostEndpoint(URI url, String key, Class<T> responseClass) {
      HttpPost request = new HttpPost(url);
      return callEndpoint(request, key, responseClass);
   }

   /**
    * A null object sends the PUT with no entity, as booking and confirming do.
    */
   private <T> T callPutEndpoint(URI url, String key, Object object, Class<T> responseClass) {
      HttpPut request = new HttpPut(url);
      String json = null;
      try {

         if (object != null) {
            json = new ObjectMapper().writeValueAsString(object);
            request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
         }
      } catch (JsonProcessingException e) {
         throw new RuntimeException("Unable to transform object " + object.getClass().getSimpleName() + " to json", e);
      }
      // On a RestException the call is retried nowhere; it is rethrown with the same code, message
      // and HTTP error, but with the sent JSON appended to the original message for diagnosis.
      try {
         return callEndpoint(request, key, responseClass);
      } catch (RestException re) {
         String originalMessage;
         if (json == null) {
            originalMessage = re.getOriginalMessage() + " with empty body";
         } else {
            originalMessage = re.getOriginalMessage() + " with body: \n" + json + "\n";
         }
         throw new RestException(re.getCode(), re.getMessage(), originalMessage, re.getHttpError());
      }
   }

   private <T> T callDeleteEndpoint(URI url, String key, Class<T> responseClass) {
      HttpDelete request = new HttpDelete(url);
      return callEndpoint(request, key, responseClass);
   }

   /**
    * A new HttpClient is built for each call and closed with the response by try-with-resources,
    * so no connection is shared between requests.
    */
   private <T> T callEndpoint(HttpRequestBase requestBase, String key, Class<T> responseClass) {
      RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(connectionRequestTimeout).setSocketTimeout(socketTimeout).build();
      try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
            CloseableHttpResponse response = httpclient.execute(requestBase)) {

         // The 401 check comes before the generic one so that an expired or rejected login
         // surfaces as OriginUnauthorizedException rather than a plain RestException.
         if (response.getStatusLine().getStatusCode() == 401) {
            String message = "401 Unauthorized for life356 while " + key;
            SrHttpError srHttpError = new SrHttpError(requestBase, response);
            throw new OriginUnauthorizedException(message, srHttpError);
         }

         // Any status other than 200, including other 2xx codes, is treated as a failure.
         if (response.getStatusLine().getStatusCode() != 200) {
            SrHttpError srHttpError = new SrHttpError(requestBase, response);
            throw new RestException(key, "Life365", "Received an " + response.getStatusLine(), srHttpError);
         }

         HttpEntity entity = response.getEntity();

         if (entity == null) {
            throw new RuntimeException("Received no response for " + key);
         }

         try (InputStream is = response.getEntity().getContent()) {
            // InputStreamReader without a charset decodes with the platform default.
            final String responseAsString = CharStreams.toString(new InputStreamReader(is));
            return new ObjectMapper().readValue(responseAsString, responseClass);
         } catch (IOException ioe) {
            throw new UncheckedIOException("Error while reading response for " + key, ioe);
         }
      } catch (IOException ioe) {
         throw new UncheckedIOException("Error while creating http client for " + key, ioe);
      }
   }

   @Override
   public Life365Cart createCart() {
      URI url = buildUrl("/api/order/cart", Map.of());
      Life365Cart response = callPostEndpoint(url, "cart creation", Life365Cart.class);

      return response;
   }

   /**
    * Serialized as a JSON object with "type" naming the cart operation and "value" holding its
    * argument.
    */
   @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
   @JsonSerialize
   @JsonIgnoreProperties(ignoreUnknown = true)
   record PutBody<T>(String type, T value) {
   }

   @Override
   public Life365Cart addProductToCart(Life365Cart.Id cart, String sku_noprefix, int quantity) {
      URI url = buildUrl("/api/order/cart/" + cart.id().longValue(), Map.of());

      // The value becomes an object with the product code and quantity qta.
      PutBody<ProductValue> addProductToCartBody = new PutBody<>("PUT_PRODUCT", new ProductValue(sku_noprefix, quantity));
      return callPutEndpoint(url, "add product to cart", addProductToCartBody, Life365Cart.class);

   }

   @Override
   public Life365Order createOrderFromCart(Life365Cart.Id cart) {
      // Booking turns the cart into an order and takes no body.
      URI url = buildUrl("/api/order/cart/book/" + cart.id().longValue(), Map.of());

      return callPutEndpoint(url, "booking cart", null, Life365Order.class);

   }

   @Override
   public Life365Order confirmOrder(Life365Order.Id order) {
      URI url = buildUrl("/api/order/cart/confirm/" + order.id().longValue(), Map.of());

      return callPutEndpoint(url, "confirming order", null, Life365Order.class);

   }

   @Override
   public Life365Order getOrder(Life365Order.Id orderId) {
      URI url = buildUrl("/api/order/" + orderId.id().longValue(), Map.of());

      return callGetEndpoint(url, "getOrder", Life365Order.class);

   }

   @Override
   public Life365Cart setOrderShippingAddress(Life365Cart.Id cart,
         Life365_shipping_address life365_shipping_address) {
      URI url = buildUrl("/api/order/cart/" + cart.id().longValue(), Map.of());

      // The address record is nested under AddressValue before being sent.
      PutBody<AddressValue> body = new PutBody<AddressValue>("PUT_ADDR",
            new AddressValue(life365_shipping_address));
      return callPutEndpoint(url, "set cart shipping address", body, Life365Cart.class);

   }

   @Override
   public Life365Cart setDropshipping(Life365Cart.Id cart, boolean enabled) {
      URI url = buildUrl("/api/order/cart/" + cart.id().longValue(), Map.of());

      // Here the value is a bare JSON boolean.
      PutBody<Boolean> body = new PutBody<Boolean>("PUT_DROPSHIPPING", enabled);
      return callPutEndpoint(url, "set dropshipping", body, Life365Cart.class);
   }

   /**
    * Each country's "sigla" maps to its "id"; a missing id gives 0, a missing sigla gives the key
    * "", and a repeated sigla keeps the last id.
    */
   @Override
   public synchronized Map<String, Integer> getMapCountryToId() {
      if (mapCountryToId != null) {
         return mapCountryToId;
      }

      URI url = buildUrl("/api/utils/getCountryList", Map.of());
      ArrayNode response = callGetEndpoint(url, "getCityList", ArrayNode.class);

      mapCountryToId = new HashMap<>();
      for (JsonNode node : response) {
         int id = node.path("id").asInt(0);
         String sigla = node.path("sigla").asText("");
         mapCountryToId.put(sigla, id);
      }

      return mapCountryToId;

   }

   @Override
   public synchronized Map<String, Integer> getMapCityToId(int countryId) {
      // computeIfAbsent records nothing if the fetch throws, so a failed lookup is retried on the
      // next call; buildUrl inside may call getJwtToken, which takes the same lock again.
      return mapCountryIdToMapCities.computeIfAbsent(countryId, k -> {
         URI url = buildUrl("/api/utils/getCityList/" + Integer.toString(countryId), Map.of());
         ArrayNode response = callGetEndpoint(url, "getCityList", ArrayNode.class);
         Map<String, Integer> mapCityToId = new HashMap<>();
         for (JsonNode node : response) {
            int id = node.path("id").asInt(0);
            String sigla = node.path("sigla").asText("");
            mapCityToId.put(sigla, id);
         }
         return mapCityToId;
      });
   }

   public Life365Cart deleteCart(Life365Cart.Id cart) {
      URI url = buildUrl("/api/order/cart/" + cart.id().longValue(), Map.of());

      // PUT_EMPTY is sent with a null value to empty the cart.
      PutBody<Void> body = new PutBody<Void>("PUT_EMPTY", null);
      return callPutEndpoint(url, "delete cart", body, Life365Cart.class);

   }

   public Life365Order deleteOrder(Life365Order.Id idOrder) {
      // Uses the cart path with the order id and the HTTP DELETE verb instead of a typed PUT body.
      URI url = buildUrl("/api/order/cart/" + idOrder.id().longValue(), Map.of());
      return callDeleteEndpoint(url, "delete order", Life365Order.class);
   }

}
