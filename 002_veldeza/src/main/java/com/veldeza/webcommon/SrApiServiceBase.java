/*
 * Turns an account's company and its server into an SrApi, marks the request and the logging
 * context with an identifier, and then either forwards the raw HTTP request through SRClient or
 * runs the caller's function locally. Every public runOn entry point ends in one of the two _runOn
 * overloads, which throw UnsupportedOperationException here. Subclasses override one of them to
 * authenticate, build the SrApi through buildSrApi and hand it to runApiRequest. While the
 * function runs locally, a thread-local company server is set, and it is cleared in a finally
 * block.
 */
package com.veldeza.webcommon;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.veldeza.boot.ResponseFilter;
import com.veldeza.boot.ThreadLocalStorage;
import com.veldeza.common.company.datasource.CompanyServer;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.ServerDAO;
import com.veldeza.master.ws.utils.RequestUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.function.FailableFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.multipart.MultipartFile;

public abstract class SrApiServiceBase implements SrApiService {

  private static final Logger logger = LoggerFactory.getLogger(SrApiServiceBase.class);
  @Autowired protected AccountDAO accountDao;
  @Autowired protected CompanyDAO companyDAO;
  @Autowired protected ServerDAO serverDAO;
  @Autowired protected AclDAO aclDAO;
  @Autowired protected SRClient srClient;

  /**
   * An empty default is used when the property is absent, and getServerName then falls back to the
   * local host name.
   */
  @Value("${sr.hostname:}")
  protected String configHostname;

  /**
   * The base version rejects every call, so archived access works only where a subclass overrides
   * it.
   */
  @Override
  public <T> T runOnApiArchived(
      String uuid,
      SessionManager session,
      FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {
    throw new UnsupportedOperationException("runOnApiArchived is not implemented");
  }

  @Override
  public <T> T runOnApi(
      String uuid, SessionManager session, FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {
    // A null body sends a forwarded request down the no-body branch of runApiRequest.
    return runOnApi(uuid, null, session, function);
  }

  @Override
  public <T> T runOnApi(
      String uuid,
      Object jbody,
      SessionManager session,
      FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {
    // The "api" context string reaches the subclass, where SrApiServiceImpl uses it to scope the
    // token lookup.
    return _runOn(uuid, "api", jbody, session, function);
  }

  @Override
  public <T> T runOnApi(final RunOnApiParams<T> params) throws WebBaseException {

    return _runOn(params);
  }

  @Override
  public <T> T runOnDanea(
      String uuid, SessionManager session, FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {

    return runOnDanea(uuid, null, session, function);
  }

  @Override
  public <T> T runOnDanea(
      String uuid,
      Object jbody,
      SessionManager session,
      FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {
    return _runOn(uuid, "danea", jbody, session, function);
  }

  @Override
  public <T> T runOnPaypal(
      String uuid, SessionManager session, FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {
    return _runOn(uuid, "danea", null, session, function);
  }

  /**
   * SrApiServiceImpl overrides this uuid/context overload, while SrApiV2ServiceImpl overrides the
   * params overload below, so each subclass answers only its own style of call.
   */
  protected <T> T _runOn(
      String uuid,
      String context,
      Object jbody,
      SessionManager session,
      FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {
    throw new UnsupportedOperationException(
        "_runOn for " + context + " context is not implemented");
  }

  protected <T> T _runOn(RunOnApiParams<T> params) throws WebBaseException {
    throw new UnsupportedOperationException("_runOn with params is not implemented");
  }

  /**
   * This is a hook for the module list stored in the context data; the v2 service overrides it to
   * return expanded scopes instead of raw ACL modules.
   */
  protected List<String> getPermissions(Account account) {
    return aclDAO.userActiveModules(account);
  }

  /**
   * The company is loaded from the account, then the server from the company's server reference,
   * so a lookup failure at any step surfaces as the BaseException wrapped below.
   */
  protected SrApi buildSrApi(Account account, SessionManager sessionManager) throws BaseException {

    try {

      Company company = companyDAO.getCompany(account.getCompany());
      Server server = serverDAO.getServer(company.getServer_sr_company());

      List<String> modules = getPermissions(account);

      ////////// START Identifier ///////////////
      HttpServletRequest request = sessionManager.getRequest();

      final Long server_sr_company = server.getId();
      final String serverHost = server.getHostname();
      final Long companyId = company.getId();
      final Long accountId = account.getId();
      // No HTTP session id is tracked for API calls, so this identifier field is fixed.
      final String sessionId = "N/A";
      final Object request_id = request.getAttribute("request_id");
      final String ip = RequestUtils.getClientIpAddress(request);

      ResponseFilter.SroRequestIdentifier sroRequestIdentifier =
          new ResponseFilter.SroRequestIdentifier(
              server_sr_company,
              serverHost,
              companyId,
              accountId,
              sessionId,
              request_id,
              ip);

      ////////// END Identifier ///////////////

      request.setAttribute("request_session_id", request.getRequestedSessionId());
      // The identifier is stored both as a request attribute and in the SLF4J MDC, so later
      // request handling and log lines on this thread carry the server, company, account and
      // client IP.
      request.setAttribute("sro_request_identifier", sroRequestIdentifier);
      final String startIdentifierAsString = sroRequestIdentifier.toString();
      MDC.put("IDENTIFIER", startIdentifierAsString);

      SrApiContextData accountData =
          new SrApiContextData(account, modules, company, server, request_id);

      // A missing data_folder or multiws node yields false through asBoolean(false), so only an
      // explicit true forces local execution regardless of hostname.
      if (company.getSetting().path("data_folder").path("multiws").asBoolean(false)) {

        return SrApi.buildNotForward(accountData);

      } else {

        // For example, if this node reports "ws1" and the company's server hostname is "ws2", the
        // SrApi is marked to forward the request to ws2.
        if (getServerName().equals(server.getHostname())) {
          return SrApi.buildNotForward(accountData);
        } else {
          return SrApi.buildForward(accountData);
        }
      }
    } catch (BaseException e) {

      // The original code and message are kept, and the account id is added as extra context.
      String ret = "unable to create rest session for user: " + account.getId();
      throw new BaseException(e.getCode(), e.getMessage(), ret, e);
    }
  }

  /**
   * Executes the API request, handling both forwarding and direct execution.
   */
  protected <T> T runApiRequest(
      Object jbody,
      SessionManager session,
      FailableFunction<SrApi, T, WebBaseException> function,
      SrApi srApi) {
    // When forwarding, the caller's function is never applied and null is returned; otherwise the
    // function runs locally with the company server bound to the thread.
    final var request = session.getRequest();
    final var response = session.getResponse();

    if (srApi.mustForwardRequest()) {

      if (jbody != null) {
        try {

          // Multipart uploads are forwarded as files, and any other body is serialized to JSON
          // bytes first.
          if (jbody instanceof MultipartFile multipartFile) {
            createRawRemoteApiServerRequest(request, response, multipartFile, srApi);
          } else {

            // Try-with-resources closes the in-memory stream once the forwarding call returns or
            // throws.
            try (var is = buildInputStream(jbody)) {
              createRawRemoteApiServerRequest(request, response, is, srApi);
            }
          }
          // Forwarding produces no typed result, so callers get null.
          return null;
        } catch (SrApiException ex) {
          // An SrApiException is rethrown unchanged so its status and message survive, and any
          // other failure is wrapped with the cause's message.
          throw ex;
        } catch (Exception ex) {

          throw new SrApiException(
              HttpStatus.OK,
              "unable to forward request to destination server: " + ex.getLocalizedMessage(),
              ex);
        }
      } else {
        try {
          createRawRemoteApiServerRequest(request, response, srApi);
          return null;
        } catch (SrApiException ex) {
          throw ex;
        } catch (Exception ex) {

          throw new SrApiException(
              HttpStatus.OK,
              "unable to forward request to destination server: " + ex.getLocalizedMessage(),
              ex);
        }
      }
    } else {

      // The SrApi is attached to the session before the function runs, so code reached through the
      // session can see it.
      session.setSrApi(srApi);

      try {
        // The finally block clears the company server even when the function throws, so a reused
        // thread does not keep the previous company.
        ThreadLocalStorage.setCompanyServer(new CompanyServer(srApi.getContextData().getCompany()));
        T res = function.apply(srApi);

        // getSession(false) never creates a session, so only an existing one is invalidated after
        // the call.
        final HttpSession currentSession = request.getSession(false);
        if (currentSession != null) {
          currentSession.invalidate();
        }
        // The servlet API forbids reset on a committed response, so the reset, which discards
        // buffered status and headers, happens only before commit.
        if (!response.isCommitted()) {
          response.reset();
        }
        return res;
      } finally {
        ThreadLocalStorage.setCompanyServer(null);
      }
    }
  }

  /**
   * A null body becomes an empty stream, and JsonNode or any other object is written to bytes with
   * the converter's ObjectMapper.
   */
  protected InputStream buildInputStream(Object jbody) throws IOException {
    if (jbody == null) {
      return new ByteArrayInputStream(new byte[0]);
    } else if (JsonNode.class.isAssignableFrom(jbody.getClass())) {
      return new ByteArrayInputStream(
          this.jsonMessageConverter
              .getObjectMapper()
              .writeValueAsBytes(JsonNode.class.cast(jbody)));
    } else {
      return new ByteArrayInputStream(
          this.jsonMessageConverter.getObjectMapper().writeValueAsBytes(jbody));
    }
  }

  /**
   * This converter is injected by qualifier, and within this class only buildInputStream uses it,
   * for its ObjectMapper.
   */
  @Autowired
  @Qualifier("jsonMessageConverter")
  private MappingJackson2HttpMessageConverter jsonMessageConverter;

  /**
   * A non-empty configured hostname always wins; otherwise the local host name is used, and
   * "Unknown" is returned when that cannot be resolved.
   */
  public String getServerName() {
    String hostname = "Unknown";

    if (!Strings.isNullOrEmpty(configHostname)) {
      return configHostname;
    }

    try {
      InetAddress addr = InetAddress.getLocalHost();
      hostname = addr.getHostName();
    } catch (UnknownHostException ex) {
      logger.error("Hostname can not be resolved", ex);
    }
    return hostname;
  }

  /** Delegates to SRClient for raw HTTP forwarding. */
  @Override
  public void createRawRemoteApiServerRequest(
      HttpServletRequest request, HttpServletResponse response, SrApi srApi) throws BaseException {
    // The three overloads differ only in how the body is supplied, and each passes everything
    // straight to SRClient.
    srClient.createRawRemoteApiServerRequest(request, response, srApi);
  }

  /** Delegates to SRClient for raw HTTP forwarding with InputStream body. */
  @Override
  public void createRawRemoteApiServerRequest(
      HttpServletRequest request,
      HttpServletResponse response,
      InputStream is,
      SrApi srApi)
      throws BaseException {
    srClient.createRawRemoteApiServerRequest(request, response, is, srApi);
  }

  /** Delegates to SRClient for raw HTTP forwarding with MultipartFile body. */
  @Override
  public void createRawRemoteApiServerRequest(
      HttpServletRequest request,
      HttpServletResponse response,
      MultipartFile multipartFile,
      SrApi srApi)
      throws BaseException {
    srClient.createRawRemoteApiServerRequest(request, response, multipartFile, srApi);
  }
}
