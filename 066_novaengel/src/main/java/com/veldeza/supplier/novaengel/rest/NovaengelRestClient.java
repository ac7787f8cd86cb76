/*
 * Client for the supplier's HTTP API. login posts the credentials and wraps the returned token,
 * and every other call puts that token in the URL path, so login must come first. Each public call
 * opens and closes its own HttpClient. It then hands the request to execute, which rejects a
 * missing body or a non-200 status and otherwise runs a reader on the body while the response is
 * still open. One shared ObjectMapper parses both the login map and the product lists.
 */
package com.veldeza.supplier.novaengel.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class NovaengelRestClient {

	protected final ObjectMapper om=new ObjectMapper();
	
	public NovaengelRestClient() {
		// Registers java.time support so LocalDate values are known to this mapper.
		om.registerModule(new JavaTimeModule());
	}
		
	/**
	 * The inner class is non-static, so each token holds a reference to the client that created
	 * it; toString prints the raw token.
	 */
	public class NovangerToken {
		String token;
		
		NovangerToken(String token) {
			this.token=token;
		}
		
		String getToken() {
			return token;
		}
		
		@Override
		public String toString() {
			return token;
		}
	}
		
	
	/**
	 * Parses a JSON object body into a generic map; used both for the login reply and for error
	 * bodies in execute. An IOException becomes an IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> readResponse(HttpEntity entity) {
		try (InputStream is = entity.getContent()) {
			Map<String,Object> resultAsMap=(Map<String, Object>) om.readValue(is, HashMap.class);
			return resultAsMap;
		} catch (IOException ioe) {
			throw new IllegalStateException("novaengel login failed reading response ", ioe);
		}
	}
	
	private List<NovaengelProduct> readProductListResponse(HttpEntity entity) {
		
		try (InputStream is = entity.getContent()) {
			// The anonymous TypeReference keeps the element type, so the elements are bound as
			// NovaengelProduct rather than as plain maps.
			return om.readValue(is, new TypeReference<List<NovaengelProduct>>() {});
		} catch (IOException ioe) {
			throw new IllegalStateException("novaengel readProductList  failed reading response ", ioe);
		}
		
	}
	
	private List<NovaengelStockProduct> readProductStockListResponse(HttpEntity entity) {
		
		try (InputStream is = entity.getContent()) {
			return om.readValue(is, new TypeReference<List<NovaengelStockProduct>>() {});
		} catch (IOException ioe) {
			throw new IllegalStateException("novaengel readProductList  failed reading response ", ioe);
		}		
	}
	
	
	public String  getProductImage(final NovangerToken token, long productId) {
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpGet getImage=new HttpGet("https://drop.novaengel.com/api/products/image/" + token.getToken() + "/" + productId);
			
			// the response body is a single quoted string; the quotes are stripped
			return execute(httpclient, getImage, entity -> {
				try (InputStream is = entity.getContent()) {
					// Only the first line of the body is read, decoded with the platform default
					// charset.
					String res=new BufferedReader(new InputStreamReader(is)).readLine();
					return res.replaceAll("\"", "");
		} catch (IOException ioe) {
			throw new IllegalStateException("novaengel login failed reading response ", ioe);
		} });
	} catch (ClientProtocolException e) {
		throw new RuntimeException(e);
	} catch (IOException e) {
		throw new RuntimeException(e);
	}
	}
	
	/**
	 * Sends {"user":…,"password":…} as UTF-8 JSON. A 200 reply is accepted only if "Token" is
	 * present, not null, a String and not empty, and each failure gets its own message.
	 */
	public NovangerToken login(String username, String password) {
		
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpPost login=new HttpPost("https://drop.novaengel.com/api/login");
			Map<String, String> loginInput=new HashMap<String, String>();
			loginInput.put("user", username);
			loginInput.put("password", password);
			
			    login.setEntity(new StringEntity(om.writeValueAsString(loginInput), "UTF-8"));
				login.addHeader("Content-Type", "application/json");

				return execute(httpclient, login, 
						entity -> {
							Map<String,Object> resultAsMap=readResponse(entity);
							// Checked apart from the null test so that a missing key and a JSON
							// null in the reply give different errors.
							if (!resultAsMap.containsKey("Token")) {
								throw new IllegalStateException("novaengel login return no Token field for user " + username);
							}
							Object token=resultAsMap.get("Token"); 
							if (token==null) {
								throw new IllegalStateException("novaengel login return Token field as null or empty for user " + username);
							}
							if (!(token instanceof String)) {
								throw new IllegalStateException("novaengel login return Token field as " + token.getClass() + " for user " + username);
							}
							String tokenAsString=String.class.cast(token);
							if (tokenAsString.length()==0) {
								throw new IllegalStateException("novaengel login failed for user " + username);
							}
							
							return new NovangerToken(tokenAsString);
				});
				
		} catch (ClientProtocolException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
}
	
	/**
	 * The response is closed by try-with-resources once f returns, so f must read everything it
	 * needs from the entity before returning.
	 */
	private <T> T execute(CloseableHttpClient httpclient, HttpRequestBase login, Function<HttpEntity, T> f) {
		
		try (CloseableHttpResponse response = httpclient.execute(login)) {
			
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new IllegalStateException("novaengel return no response");
			}
			// Any status but 200 is treated as failure. The error body is expected to be a JSON
			// object with a "Message" field, and a non-JSON body makes readResponse throw its own
			// exception instead.
			if (response.getStatusLine().getStatusCode()!=200) {
			    Map<String,Object> resultAsMap=readResponse(entity);	
			    String message=(String) resultAsMap.get("Message");
				throw new IllegalStateException("novaengel login returned " +response.getStatusLine().getStatusCode() + " with message: " + message); 
			}
			return f.apply(entity);
		} catch (IOException e) {
			// Wraps I/O failures from sending the request or closing the response, so callers only
			// see unchecked exceptions.
			throw new RuntimeException(e);
		} 
		
	}
	
	public List<NovaengelProduct> getProducts(NovangerToken token, String language) {
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			// The token and language are joined into the path as given, without encoding.
			HttpGet getProducts=new HttpGet("https://drop.novaengel.com/api/products/availables/" + token.token + "/" + language);
			
			return execute(httpclient, getProducts, entity -> 
					readProductListResponse(entity)
					);
		} catch (ClientProtocolException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * The stock endpoint is mapped to the smaller base type, so only Id, Price and Stock are kept
	 * from each element.
	 */
	public List<NovaengelStockProduct> getStockProducts(NovangerToken token) {
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpGet getProducts=new HttpGet("https://drop.novaengel.com/api/stock/update/" + token.token);
			
			return execute(httpclient, getProducts, entity -> 
					readProductStockListResponse(entity)
					);
		} catch (ClientProtocolException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}	
}
