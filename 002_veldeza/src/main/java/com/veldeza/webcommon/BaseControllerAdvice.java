/*
 * Turns exceptions thrown by the application's controllers into HTTP responses and log entries,
 * with one handler per exception type: JWT failures, SrApiException, media-type negotiation
 * failures, WebBaseException, NotFoundException, and a catch-all for any other Exception. The
 * handlers for NotFoundException, WebBaseException and media-type failures, and the catch-all
 * outside /api/v2/, start from the same Response envelope, filled by buildResponseObject with
 * request hash, server name and date. Message text comes from the translate overloads, which fall
 * back to a default string when the response is already committed or translation throws. Stack
 * details are added only when isAdmin allows it. Every handler except the JWT one checks
 * isCommitted() near its end and returns null instead of a body once output has started.
 */
package com.veldeza.webcommon;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.veldeza.common.CommonCore;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.NotFoundException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.company.ws.api.controller.SroApiUtils;
import com.veldeza.company.ws.api.dto.SroApiResponse;
import com.veldeza.master.ws.account.SessionManager;

import io.jsonwebtoken.JwtException;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring routes each controller exception to the handler whose declared type is the closest match,
 * so the Exception handler only receives what no more specific handler takes.
 */
@ControllerAdvice
public class BaseControllerAdvice {

  /**
   * Used only through isAdmin and translate, both of which catch its RuntimeExceptions and fall
   * back to a default.
   */
  @Autowired
  private WebCommonUtils commonUtils;

  /**
   * Written only by tokenizeArguments, which stores the last exception's arguments here.
   */
  @Autowired
  private SessionManager session;

  private static final Logger logger = LoggerFactory.getLogger(BaseControllerAdvice.class);

  /**
   * Handles JWT errors with an unauthorized API response.
   */
  @ExceptionHandler(JwtException.class)
  public ResponseEntity<SroApiResponse> handleJwtException(JwtException ex) {
    logger.warn("ApiV2ControllerAdvice - JWT error: {}", ex.getMessage());
    // The token library's message is appended to the client-visible text, e.g. "Invalid JWT token:
    // " followed by that message, with status 401.
    return SroApiUtils.buildResponse(HttpStatus.UNAUTHORIZED, "Invalid JWT token: " + ex.getMessage());
  }

  /**
   * Picks one of two output formats from the request path: JSON through SroApiUtils for /api/v2/
   * paths, a plain message body otherwise.
   */
  @ExceptionHandler(SrApiException.class)
  @ResponseBody
  public ResponseEntity<? extends Object> handleBaseException(SrApiException ex, ServletResponse httpResponse,
      HttpServletRequest request) {

    // Handle API v2 endpoints specially - return JSON using buildResponse()
    if (isApiV2Endpoint(request)) {
      logger.error("ApiV2ControllerAdvice - API v2 error: {}", ex.getLocalizedMessage(), ex);
      return SroApiUtils.buildResponse(ex.getHttpStatus(), ex.getLocalizedMessage());
    }

    // Outside API v2 the untranslated exception message becomes the body, and the exception is
    // logged only when it has a cause.
    String message = ex.getMessage();
    if (ex.getCause() != null) {
      logger.error(message, ex.getCause());
    }

    // A committed response can no longer take a new status or headers, so nothing further is
    // returned.
    if (httpResponse.isCommitted()) {
      return null;
    }

    HttpHeaders responseHeaders = new HttpHeaders();
    // The plain message is sent as HTML in UTF-8 with the status carried by the exception.
    responseHeaders.add("Content-Type", "text/html; charset=utf-8");
    return new ResponseEntity<String>(message, responseHeaders, ex.getHttpStatus());
  }

  /**
   * Codes that mark expected business or user outcomes: if any code found in a WebBaseException's
   * causal chain is listed here, handleBaseException logs at warn without a stack trace instead of
   * at error.
   */
  private static final Set<String> logAsWarning = Collections.unmodifiableSet(Sets.newHashSet("ACTIVATION_KEY_NOT_FOUND", //
      "USER_NOT_LOGGED", //
      "OPERATION_NOT_PERMITTED", //
      "PASSWORD_ALREADY_USED_ERROR", //
      "CAPTCHA_ERROR", //
      "CANNOT_VERIFY_CREDENTIAL", //
      "SHOP_CATALOG_NOT_DELETABLE", //
      "SHOP_CATALOG_ALREADY_EXISTING", //
      "PASSWORDS_DO_NOT_MATCH", //
      "USER_NOT_FOUND", //
      "IMPOSSIBLE_DELETE_SERVICE_BASE", //
      "PRODUCT_PRICE_SIMULATION_ERROR", //
      "ERROR_DOWNLOADING_CUSTOM_CATALOG_FILE", //
      "PRODUCT_SAVE_ERROR", //
      "OTP_VALIDATOR_VALIDATE_ERROR", //
      "SHOP_CATALOG_NUM_PRODUCTS_EXCEEDED", //
      "OTP_VALIDATOR_VALIDATE_ERROR", //
      "USER_ALREADY_REGISTERED", //
      "DUPLICATED_CREDENTIAL", //
      "CATEGORIES_NOT_DELETED", //
      "UNABLE_TO_DELETE_PRODUCT", //
      "UPLOADED_FILE_IS_NOT_IMAGE", //
      "CONCURRENT_UPDATE", //
      "UNABLE_TO_DELETE_COURIER", //
      "LOSTPASSWORD_KEY_NOT_FOUND", //
      "DUPLICATED_SKU_PREFIX", //
      "REPUBLISH_ON_SOURCE_MARKETPLACED_FORBIDDEN", //
      "MISSING_CUSTOMER", //
      "ORDER_FILE_BAD_CONTENT", //
      "ORDER_FILE_NO_FIELDS", //
      "CANNOT_GET_DELIVERY_DAYS", //
      "CANNOT_GET_SELLER_PROFILE_RULES", //
      "NOT_VALID_SETTINGS", //
      "TOTAL_AMOUNT_EXCEEDS_QUOTE", //
      "EMAIL_ALREADY_REGISTERED", //
      "MISSING_PAYMENT_METHOD", //
      "NO_VALID_PAYMENT_METHOD_FOUND", //
      "NOT_VALID_CURRENT_PASSWORD", //
      "MISSING_PAYMENT_METHOD", //
      "TRANSACTION_EXISTS_IN_MULTIPLE_PAYMENT", //
      "USER_NOT_ALLOWED", //
      "PASSWORD_CHANGED_RECENTLY_ERROR", //
      "EMAIL_NOT_VALID", //
      "OPERATION_FORBIDDEN_EXISTING_DEBIT", //
      "MISSING_SMTP_INFO",
      "card_declined"));

  /**
   * handleException checks membership with getClass(), so only these exact classes are logged as
   * warnings, not their subclasses.
   */
  private static final Set<Class<?>> exceptionLogAsWarning = Collections.unmodifiableSet(Sets.newHashSet(MissingServletRequestParameterException.class, //
      HttpRequestMethodNotSupportedException.class, //
      HttpMessageNotReadableException.class//
  ));

  /**
   * Resolved once when the class loads and shared by all requests.
   */
  private static String hostname;
  static {
    String host;
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      // A failed lookup does not stop class loading; responses then report "N/A" as server.
      logger.warn("Unable to get InetAddress getLocalHost getHostName", e);
      host = "N/A";
    }
    hostname = host;

  }

  public static String getHostname() {
    return hostname;
  }

  /**
   * Builds the envelope shared by the Response-based handlers, before code and root are known.
   */
  private Response<Object> buildResponseObject(ServletResponse httpResponse) {
    Response<Object> response = new Response<>();
    // response hash
    String hash = MDC.get("IDENTIFIER").toString().replaceAll(".*R=", "").replaceAll("\\|.*", "");
    response.setHash(hash);

    // response host, without the domain suffix
    response.setServer(getHostname().replace(".company-host.example", ""));

    // date
    String dateFormatString = translate(//
        "DATE_FORMAT_STRING", //
        "sr_company_ws.errors", //
        (HashMap<String, Object>) null, //
        "yyyy-MM-dd HH:mm:ss.SSS", //
        httpResponse//
    );

    // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent requests
    // from sharing one.
    SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
    response.setDate(dateFormat.format(new Date()));
    return response;
  }

  /**
   * Answers 406 with an envelope carrying only hash, server and date, without root or code.
   */
  @ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
  @ResponseBody
  public ResponseEntity<Response<? extends Object>> handleHttpMediaTypeNotAcceptableException(//
      HttpMediaTypeNotAcceptableException ex, //
      ServletResponse httpResponse, HttpServletRequest request) {

    Response<Object> response = buildResponseObject(httpResponse);

    // Requests whose user-agent contains "Web-Crawler" skip all logging but still get the 406
    // response.
    String userAgent = request.getHeader("user-agent");
    boolean toLog = true;
    if (userAgent != null && userAgent.contains("Web-Crawler")) {
      toLog = false;
    }
    if (toLog) {
      // Every request header is logged at info, one line each, before the error entry with the
      // supported media types.
      for (Iterator<String> it = request.getHeaderNames().asIterator(); it.hasNext();) {
        String headerName = it.next();
        try {
          String headerValue = request.getHeader(headerName);
          // credentials are not written to the log
          if ("authorization".equalsIgnoreCase(headerName) || "cookie".equalsIgnoreCase(headerName)) {
            headerValue = "***";
          }
          logger.info(headerName + ": " + headerValue);
        } catch (Exception e) {
          logger.warn("error while reading header {}", headerName, headerName);
        }

      }

      logger.error("HttpMediaTypeNotAcceptableException. Supported media types: {}", ex.getSupportedMediaTypes(), ex);
    }

    if (httpResponse.isCommitted()) {
      return null;
    }

    return new ResponseEntity<Response<? extends Object>>(response, HttpStatus.NOT_ACCEPTABLE);

  }

  @ExceptionHandler(WebBaseException.class)
  @ResponseBody
  public ResponseEntity<Response<? extends Object>> handleBaseException(WebBaseException ex,
      ServletResponse httpResponse) {

    Response<Object> response = buildResponseObject(httpResponse);

    // Gathers each code met while walking the causal chain, later used to choose the log level.
    Set<String> codeFound = new HashSet<>();

    // response.root = message
    response.setRoot(Throwables.getCausalChain(ex).stream()//
        .flatMap(ee -> {

          if (ee instanceof BaseException) {
            BaseException be = BaseException.class.cast(ee);
            String context = be.getMessage();

            String code;
            if (ee instanceof WebBaseException) {
              // the code is used as is
              code = be.getCode();
            } else if (CommonCore.TRANSLATION_CONTEXT.equals(context)) {
              // this is a special case: we probably get code like CACHE_REFRESH_FAILED_FOR_APP_cart but we want to
              // translate it so we map CACHE_REFRESH_FAILED_FOR_APP_cart to CACHE_REFRESH_FAILED_FOR_APP_{_cart_}
              code = be.getCode().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}");
            } else {
              // just code, no change
              code = be.getCode();
            }

            // The code is stored after the TRANSLATION_CONTEXT rewrite, so for that context
            // logAsWarning has to list the rewritten form to match.
            codeFound.add(code);

            String message;
            // Map arguments win when present; only the array overload skips translation for the
            // "external" context.
            if (be.getMapArgs() == null) {
              message = translate(//
                  code, //
                  context, //
                  be.getArgs(), //
                  httpResponse//
              );
            } else {
              message = translate(//
                  code, //
                  context, //
                  be.getMapArgs(), //
                  httpResponse//
              );
            }

            // The original message is added only when nothing is wrapped and it is non-empty,
            // giving two chain entries such as "translated text -> original text".
            if (be.getException() == null && !Strings.isNullOrEmpty(be.getOriginalMessage())) {
              return Stream.of(//
                  message, //
                  be.getOriginalMessage()//
              );
            } else {
              return Stream.of(message);
            }
          } else {

            // let's display also internal exceptions messages
            String message = StringEscapeUtils.escapeXml11(ee.getMessage());
            if (message == null) {
              message = ee.getClass().getSimpleName();
            }
            // Long messages are cut to their first 200 characters plus " ...", so a 350-character
            // message becomes 204 characters.
            if (message.length() > 200) {

              String res = message.substring(//
                  0, //
                  Math.min(message.length(), 200) //
              ) + " ...";
              return Stream.of(res);
            }
            return Stream.of(message);
          }

        })
        // il messaggio di errore dà la precedenza alla prima exception, in genere quella "root".. Elimino duplicati che
        // si possono ottenere ad esempio quando viene triggerata come inner exception di una BaseException
        .distinct()
        .collect(Collectors.joining(" -> ")));

    // response.code = code
    response.setCode(ex.getCode());

    // response.detail = exception.getMessage or internal exception if SrException
    Throwable exception = ex.getException() != null ? ex.getException() : ex;
    // The detail unwraps at most two levels: ex.getException() when set, then that exception's own
    // getException() when it is a BaseException.
    if (exception instanceof BaseException) {
      exception = ((BaseException) exception).getException() != null ? //
          ((BaseException) exception).getException() : exception;
    }

    // The exception detail is written into the response only for admins; isAdmin returns false on
    // a committed response or when the check throws.
    if (isAdmin(httpResponse)) {
      response.writeException(exception);
    }

    // Besides formatting the arguments, this call stores them in the session as a side effect.
    String arguments = tokenizeArguments(//
        ex.getMapArgs() != null ? ex.getMapArgs() : ex.getArgs(), //
        httpResponse//
    );

    // The warn branch passes no throwable, so no stack trace is logged; the error branch passes
    // the exception as the extra last argument, which SLF4J prints as a stack trace.
    if (codeFound.stream().anyMatch(code -> {
      return logAsWarning.contains(code);
    })) {

      // Arguments are appended in parentheses only when the joined text is non-empty.
      if (StringUtils.isNotEmpty(arguments)) {
        logger.warn("handleBaseException - [{}]  {}: {} ({})", //
            response.getCode(), //
            response.getRoot(), //
            exception.getLocalizedMessage(), //
            arguments//
        );
      } else {
        logger.warn("handleBaseException - [{}]  {}: {}", //
            response.getCode(), //
            response.getRoot(), //
            exception.getLocalizedMessage() //
        );
      }
    } else {

      if (StringUtils.isNotEmpty(arguments)) {
        logger.error("handleBaseException - [{}]  {}: {} ({})", //
            response.getCode(), //
            response.getRoot(), //
            exception.getLocalizedMessage(), //
            arguments, //
            exception//
        );
      } else {
        logger.error("handleBaseException - [{}]  {}: {}", //
            response.getCode(), //
            response.getRoot(), //
            exception.getLocalizedMessage(), //
            exception//
        );
      }
    }

    if (httpResponse.isCommitted()) {
      return null;
    }

    // The status comes from the exception itself rather than a fixed value.
    return new ResponseEntity<Response<? extends Object>>(response, ex.getStatus());

  }

  /**
   * A committed response answers false without consulting commonUtils, and any RuntimeException
   * from the check also yields false.
   */
  private boolean isAdmin(ServletResponse httpResponse) {
    if (httpResponse.isCommitted()) {
      return false;
    }
    try {
      return commonUtils.isAdmin();
    } catch (RuntimeException re) {
      logger.error("error during isAdmin", re);
      return false;
    }
  }

  /**
   * The default text joins key and context with "-", e.g. key "USER_NOT_FOUND" and context
   * "errors" give "USER_NOT_FOUND-errors".
   */
  private String translate(String key, String context, Object[] args, ServletResponse httpResponse) {
    return translate(key, context, args, key + "-" + context, httpResponse);
  }

  private String translate(String key, String context, Map<String, Object> args, ServletResponse httpResponse) {
    return translate(key, context, args, key + "-" + context, httpResponse);
  }

  /**
   * Unlike the array overload, this one has no "external" check and translates in every context.
   */
  private String translate(String key, String context, Map<String, Object> args, String defaultMessage, ServletResponse httpResponse) {

    if (httpResponse.isCommitted()) {
      return defaultMessage;
    }
    try {
      return commonUtils.translate(key, context, args, defaultMessage);
    } catch (RuntimeException re) {
      logger.error("error during translate of " + key + " " + context, re);
      return defaultMessage;
    }
  }

  /**
   * Both a committed response and the "external" context return the default without calling
   * commonUtils.
   */
  private String translate(String key, String context, Object[] args, String defaultMessage, ServletResponse httpResponse) {

    if (httpResponse.isCommitted() || "external".equals(context)) {
      // messages in the external context are not translated
      return defaultMessage;
    } else {
      try {
        return commonUtils.translate(key, context, args, defaultMessage);
      } catch (RuntimeException re) {
        logger.error("error during translate of " + key + " " + context, re);
        return defaultMessage;
      }
    }
  }

  /**
   * Status 404 comes from the annotation; the envelope is returned directly as the body.
   */
  @ExceptionHandler(NotFoundException.class)
  @ResponseStatus(HttpStatus.NOT_FOUND)
  @ResponseBody
  public Response<? extends Object> handleNotFoundException(//
      NotFoundException ex, //
      ServletResponse httpResponse //
  ) {

    Response<Object> response = buildResponseObject(httpResponse);
    // response.root = message

    if (ex.getMapArgs() == null) {
      // The exception's localized message serves as translation context, as the message does in
      // the WebBaseException chain handler.
      response.setRoot(translate(ex.getCode(), ex.getLocalizedMessage(), ex.getArgs(), httpResponse));
    } else {
      response.setRoot(translate(ex.getCode(), ex.getLocalizedMessage(), ex.getMapArgs(), httpResponse));
    }

    response.setCode(ex.getCode());
    // Same two-level unwrap as in the WebBaseException handler.
    Object o = ex.getException() != null ? ex.getException() : ex;
    if (o instanceof BaseException) {
      o = ((BaseException) o).getException() != null ? ((BaseException) o).getException() : o;
    }

    if (isAdmin(httpResponse)) {
      response.writeException(((Throwable) o));
    }

    String arguments = tokenizeArguments(ex.getMapArgs() != null ? ex.getMapArgs() : ex.getArgs(), httpResponse);

    // Not-found errors are always logged at error with the throwable; without arguments the line
    // shows getOriginalMessage instead of the unwrapped exception's message.
    if (StringUtils.isNotEmpty(arguments)) {
      logger.error("handleNotFoundException - [{}]  {}: {} ({})", //
          response.getCode(), //
          response.getRoot(), //
          ((Throwable) o).getLocalizedMessage(), //
          arguments, //
          o//
      );
    } else {
      logger.error("handleNotFoundException - [{}]  {}: {}", //
          response.getCode(), //
          response.getRoot(), //
          ex.getOriginalMessage(), //
          o//
      );
    }

    if (httpResponse.isCommitted()) {
      return null;
    }

    return response;
  }




  /**
   * Returns true if the request targets an API v2 endpoint (/api/v2/*)
   * Used by global exception handlers to return JSON instead of HTML/String for REST API v2
   *
   * @param request The HTTP request
   * @return true if this is an API v2 endpoint
   */
  private boolean isApiV2Endpoint(HttpServletRequest request) {
    // The context path is stripped first, so a request to "/app/api/v2/orders" under context
    // "/app" becomes "/api/v2/orders" and matches.
    String path = request.getRequestURI().substring(request.getContextPath().length());
    return path.startsWith("/api/v2/");
  }

  /**
   * Receives any exception no more specific handler matched; outside API v2 it answers 500 with
   * code INTERNAL_SERVER_ERROR.
   */
  @ExceptionHandler(Exception.class)
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ResponseBody
  public Object handleException(Exception ex, ServletResponse httpResponse, HttpServletRequest request) {
    // here we log all exception which are not already handled

    Preconditions.checkNotNull(ex);

    // Handle API v2 endpoints specially - return JSON using buildResponse()
    if (isApiV2Endpoint(request)) {
      logger.error("ApiV2ControllerAdvice - Unexpected API V2 error", ex);
      // API v2 clients get JSON through SroApiUtils with the exception's localized message.
      return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
    }

    Response<Object> response = buildResponseObject(httpResponse);

    // response.root = message
    response.setRoot(ex.getLocalizedMessage());
    response.setCode("INTERNAL_SERVER_ERROR");

    // response.detail = exception.getMessage or internal exception if SrException
    Throwable exception = ex;
    if (ex instanceof BaseException) {
      exception = ((BaseException) ex).getException() != null ? ((BaseException) ex).getException() : ex;
    }
    if (isAdmin(httpResponse)) {
      response.writeException(exception);
    }

    try {
      // The root cause is needed only for the stopped-application check below.
      Throwable rootCause = Throwables.getRootCause(exception);

      // The client-abort exception is matched by class name string, so no compile-time dependency
      // on that container class is needed; these cases log at warn with class name and message
      // only.
      if (exception.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException") || //
          exceptionLogAsWarning.contains(exception.getClass())) {
        logger.warn("handleException - [{}]  {}: {}:{}", //
            response.getCode(), //
            response.getRoot(), //
            exception.getClass().getSimpleName(), //
            exception.getMessage());

      } else if (rootCause instanceof IllegalStateException x
          && StringUtils.contains(x.getMessage(), "this web application instance has been stopped already")) {
        // Errors from a stopped web application instance are logged at warn without a stack trace.
        logger.warn("handleException - [{}]  {}: {}:{}", //
            response.getCode(), //
            response.getRoot(), //
            exception.getClass().getSimpleName(), //
            exception.getMessage());

      } else {

        // A broken pipe needs both the outer message text and an IOException detail containing
        // "Broken pipe"; write and flush failures log the same warn line.
        if (StringUtils.contains(ex.getLocalizedMessage(), "ServletOutputStream failed to write")//
            && exception instanceof IOException //
            && exception.getMessage().contains("Broken pipe")) {
          logger.warn("handleException unable to write response cause client has closed connection while sending data to it - [{}]  {}: {}:{}", //
              response.getCode(), //
              response.getRoot(), //
              exception.getClass().getSimpleName(), //
              exception.getMessage());

        } else if (StringUtils.contains(ex.getLocalizedMessage(), "ServletOutputStream failed to flush") //
            && exception instanceof IOException //
            && exception.getMessage().contains("Broken pipe")) {
          logger.warn("handleException unable to write response cause client has closed connection while sending data to it - [{}]  {}: {}:{}", //
              response.getCode(), //
              response.getRoot(), //
              exception.getClass().getSimpleName(), //
              exception.getMessage());

        } else {
          // All remaining cases log at error with the unwrapped exception's stack trace.
          logger.error("handleException - [{}]  {}: {}", //
              response.getCode(), //
              response.getRoot(), //
              ex.getMessage(), //
              exception//
          );
        }
      }

    } catch (RuntimeException re) {
      // Any RuntimeException raised while choosing the log level is logged here, so the response
      // is still returned.
      logger.error("Error while logging..", re);
    }

    if (httpResponse.isCommitted()) {
      return null;
    }

    return response;
  }

  /**
   * A Map becomes "key=value" pairs and anything else is treated as an Object[], e.g. {a=1, b=2}
   * gives "a=1, b=2" and [x, null] gives "x, null"; map order follows the map's iteration.
   */
  private String tokenizeArguments(Object args, ServletResponse httpResponse) {

    List<String> builder = new ArrayList<>();

    if (args instanceof Map<?, ?>) {
      Map<?, ?> argsMap = (Map<?, ?>) args;
      for (Map.Entry<?, ?> entry : argsMap.entrySet()) {
        builder.add((String) entry.getKey() + "=" + entry.getValue());
      }
    } else {
      Object[] argsArray = ((Object[]) args);
      for (Object object : argsArray) {
        builder.add("" + object);
      }
    }

    String res = String.join(", ", builder);
    try {
      // The joined text is stored under LAST_EXCEPTION_ARGUMENTS only while the response is
      // uncommitted; a session failure is logged and the text is still returned.
      if (!httpResponse.isCommitted()) {
        session.forceAttribute(
            "LAST_EXCEPTION_ARGUMENTS", //
            res//
        );
      }
    } catch (RuntimeException re) {
      logger.error("error during set of attribute LAST_EXCEPTION_ARGUMENTS at " + res, re);
    }

    return res;

  }
}
