/*
 * Parses an error reply's JSON body into trace id, title, status, result messages and a map of
 * field errors, leaving each unset when its key is absent. All fields are final and assigned in
 * the finally block, so a body that isn't valid JSON still gives an object. In that case errors,
 * trace id, title and status are null, and resultMessage is an empty list. APIServer's formatter
 * reads these getters to build the exception message.
 */
package com.veldeza.supplier.eprice.rest;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiHttpError extends SrHttpError {

  private final static Logger                         logger      = LoggerFactory.getLogger(ApiHttpError.class);

  private final Map<String, List<String>>             errors;
  private final String                                traceId;
  private final String                                title;
  private final Integer                               status;
  private final List<String>                          resultMessage;

  public ApiHttpError(HttpUriRequest request, HttpResponse response) {
    super(request, response);
    Map<String, List<String>> _errors       = null;
    String                    _traceId      = null;
    String                    _title        = null;
    Integer                   _status       = null;
    List<String>              _resultMessage= new ArrayList<>();

    try {
      String strResponse = getResponse();
      JSONObject json = new JSONObject(strResponse);
      _traceId  = CommonUtils.getStringIfSet(json, "traceId");
      _title    = CommonUtils.getStringIfSet(json, "title");
      _status   = CommonUtils.getIntIfSet(json, "status");

      JSONArray rs = CommonUtils.getArrayIfSet(json, "resultMessage");
      if (rs != null) {
        for (int i = 0; i < rs.length(); i++) { _resultMessage.add(rs.getString(i)); }
      }

      // When errors is an object, each value that is an object is kept as its JSON text, and each
      // array adds its entries as strings. Any other value type leaves an empty list for that key.
      // Example: {qty:[required]} gives qty -> [required]. When errors is missing or not an
      // object, a single Generic entry holding the response's text is stored instead.
      _errors = new HashMap<>();
      Object objErrors = json.opt("errors");
      if (objErrors != null && objErrors instanceof JSONObject jerrors) {
        Iterator<String> keys = jerrors.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (!_errors.containsKey(key)) {
            _errors.put(key, new ArrayList<>());
          }
          if (jerrors.get(key) instanceof JSONObject) {
            _errors.get(key).add(jerrors.get(key).toString());
          } else if (jerrors.get(key) instanceof JSONArray) {
            JSONArray arr = jerrors.getJSONArray(key);
            // A non-string entry makes getString throw; the outer catch then keeps whatever was
            // collected so far.
            for (int i = 0; i < arr.length(); i++) { _errors.get(key).add(arr.getString(i)); }
          }
        }
      } else {
        _errors.put("Generic", Arrays.asList("Error response: %s".formatted(response)));
      }
    } catch (Exception ex) {
      logger.error("Error reading eprice response from response {}", ex);
    } finally {
      // Assigned here so the final fields get values on every path, including after a parse
      // failure.
      this.errors           = _errors;
      this.status           = _status;
      this.traceId          = _traceId;
      this.title            = _title;
      this.resultMessage    = _resultMessage;
    }
  }

  public Map<String, List<String>> getErrors() {
    return this.errors;
  }

  public String getTraceId() {
    return this.traceId;
  }

  public String getTitle() {
    return this.title;
  }

  public Integer getStatus() {
    return this.status;
  }

  public List<String> getResultMessage() {
    return this.resultMessage;
  }

}
