/*
 * Authenticates an API key (uuid) within a named context, builds an SrApi from the matching
 * account through the base class, refuses unknown keys, refuses companies whose status is
 * "disabled", and then hands off to runApiRequest. The archived variant uses the "api" context but
 * instead requires the company to be archived.
 */
package com.veldeza.webcommon;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.function.FailableFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
@Primary
public class SrApiServiceImpl extends SrApiServiceBase {

  private static final Logger logger = LoggerFactory.getLogger(SrApiServiceImpl.class);

  /**
   * An unknown token returns the context-not-found marker rather than throwing, so callers decide
   * how to report it.
   */
  private SrApi buildSrApi(String uuid, String context, SessionManager sessionManager)
      throws BaseException {

    Account account = null;

    try {

      // Token lookup is scoped to the given context
      account = accountDao.getByToken(uuid, context);
      if (account == null) {
        return SrApi.buildContextNotFound();
      }

      return buildSrApi(account, sessionManager);

    } catch (BaseException e) {
      // Lookup failures are rewrapped with the key added while keeping the original code and
      // message.
      String ret = "unable to load user for api key: " + uuid;
      throw new BaseException(e.getCode(), e.getMessage(), ret, e);
    }
  }

  @Override
  public <T> T runOnApiArchived(
      final String uuid,
      SessionManager session,
      FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {

    // Any failure other than SrApiException while building is reported as a wrong API key, the
    // same as an unknown token.
    SrApi srApi = null;
    try {
      srApi = buildSrApi(uuid, "api", session);
    } catch (SrApiException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SrApiException(HttpStatus.OK, "wrong api key: " + uuid, ex);
    }
    if (srApi.contextNotFound()) {
      throw new SrApiException(HttpStatus.OK, "wrong api key: " + uuid);
    }

    Company company = srApi.getContextData().getCompany();
    // Only archived companies may use this path; active ones are refused.
    if (!company._isArchived()) {
      throw new SrApiException(HttpStatus.OK, "Company is not archived");
    }

    // No body is passed, so a forwarded archived request always takes the no-body branch.
    return this.runApiRequest(null, session, function, srApi);
  }

  @Override
  protected <T> T _runOn(
      String uuid,
      String context,
      Object jbody,
      SessionManager session,
      FailableFunction<SrApi, T, WebBaseException> function)
      throws WebBaseException {

    SrApi srApi = null;
    try {
      srApi = buildSrApi(uuid, context, session);
    } catch (SrApiException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SrApiException(HttpStatus.OK, "wrong api key: " + uuid, ex);
    }
    if (srApi.contextNotFound()) {
      throw new SrApiException(HttpStatus.OK, "wrong api key: " + uuid);
    }

    Company company = srApi.getContextData().getCompany();
    // Only the exact status "disabled" is refused here, and any other status value proceeds.
    if (company.getStatus().equals("disabled")) {
      try {
        HttpServletRequest request = session.getRequest();
        // Supplier endpoints are logged before the rejection, and a runtime error in this check is
        // logged and swallowed so that the disabled-company exception is still thrown.
        if (request.getRequestURI().contains("/api/supplier")) {
          logger.error(
              "ERROR on supplier calling url {}. Forward this info to catalog-ops@mail.example for disabling his catalog elaboration",
              request.getRequestURI());
        }
      } catch (RuntimeException re) {
        // catch error and continue for expected errors
        logger.error("error during check of api supplier", re);
      }
      throw new SrApiException(
          HttpStatus.OK,
          "Company %s (ID: %d) disabled".formatted(company.getEmail(), company.getId()));
    }

    // The request body goes through unchanged, for forwarding or for the local function.
    return this.runApiRequest(jbody, session, function, srApi);
  }
}
