/*
 * Authorizes v2 API calls from JWT data that an earlier step stores in the "jwt_data_dto" request
 * attribute. A partner audience yields a company-level SrApi with no account and scopes taken from
 * the token; any other audience loads the account by id, and its ACL modules are converted to
 * expanded scopes. The scopes are then checked against the calling class and method, the company
 * must be "active", and the request goes to runApiRequest. Authentication failures map to 401,
 * scope failures to 403, and unexpected errors to 500.
 */
package com.veldeza.webcommon;

import com.veldeza.boot.ResponseFilter;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.sro_api.ApiScopeUtils;
import com.veldeza.common.sro_api.SroApiScope;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.utils.RequestUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.function.FailableFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * It is registered under an explicit bean name, so it is injected by that name, while
 * SrApiServiceImpl is the primary bean.
 */
@Service("api_v2_service")
public class SrApiV2ServiceImpl extends SrApiServiceBase {

  private static final Logger logger = LoggerFactory.getLogger(SrApiServiceImpl.class);

  /**
   * A missing account returns the context-not-found marker, which _runOn turns into a 401.
   */
  private SrApi buildSrApi(Long accountId, SessionManager sessionManager) throws BaseException {

    Account account = null;

    try {

      account = accountDao.getAccount(accountId);
      if (account == null) {
        return SrApi.buildContextNotFound();
      }

      return buildSrApi(account, sessionManager);

    } catch (BaseException e) {
      String ret = "unable to load user for id: " + accountId;
      throw new BaseException(e.getCode(), e.getMessage(), ret, e);
    }
  }

  /**
   * The base buildSrApi calls this for account-based calls, so their context data holds expanded
   * scopes rather than ACL module names.
   */
  @Override
  protected List<String> getPermissions(Account account) {

    // Load old permissions
    List<String> modules = aclDAO.userActiveModules(account);

    //  Convert old permissions to scopes and expand them
    List<SroApiScope> scopes = ApiScopeUtils.convertAclsToScopes(modules);
    modules = ApiScopeUtils.expandScopes(scopes);

    //  Return expanded scopes
    return modules;
  }

  /**
   * Unlike the account path, scopes come from the JWT, and the account is null in both the
   * identifier and the context data.
   */
  protected SrApi buildSrApi(Company company, SessionManager sessionManager) throws BaseException {

    try {

      Server server = serverDAO.getServer(company.getServer_sr_company());
      // This relies on the JWT attribute being present; _runOn checks it for null before calling.
      JwtDataDto jwtData = (JwtDataDto) sessionManager.getRequest().getAttribute("jwt_data_dto");

      List<String> scopes = ApiScopeUtils.expandScopes(jwtData.getScopes());

      ////////// START Identifier ///////////////
      HttpServletRequest request = sessionManager.getRequest();

      final Long server_sr_company = server.getId();
      final String serverHost = server.getHostname();
      final Long companyId = company.getId();
      final Long accountId = null;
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
      request.setAttribute("sro_request_identifier", sroRequestIdentifier);
      final String startIdentifierAsString = sroRequestIdentifier.toString();
      MDC.put("IDENTIFIER", startIdentifierAsString);

      SrApiContextData accountData =
          new SrApiContextData(null, scopes, company, server, request_id);

      // The multiws and hostname rules decide forwarding exactly as in the base class's
      // account-based build.
      if (company.getSetting().path("data_folder").path("multiws").asBoolean(false)) {

        return SrApi.buildNotForward(accountData);

      } else {

        if (getServerName().equals(server.getHostname())) {
          return SrApi.buildNotForward(accountData);
        } else {
          return SrApi.buildForward(accountData);
        }
      }
    } catch (BaseException e) {

      String ret = "unable to create rest session for company: " + company.getId();
      throw new BaseException(e.getCode(), e.getMessage(), ret, e);
    }
  }

  /**
   * The checks run in order: JWT present, identity resolved, account active (non-partner only),
   * scopes allowed, company active, and only then is the request run or forwarded.
   */
  @Override
  protected <T> T _runOn(final RunOnApiParams<T> params) throws WebBaseException {

    try {
      Object jbody = params.getBody();
      SessionManager session = params.getSession();
      FailableFunction<SrApi, T, WebBaseException> function = params.getFunction();

      SrApi srApi = null;
      // Check that JWT data exists in the request
      final JwtDataDto jwtData = (JwtDataDto) session.getRequest().getAttribute("jwt_data_dto");
      // Without the JWT attribute, nothing can be authenticated, so the call fails with 401.
      if (jwtData == null) {
        throw new SrApiException(HttpStatus.UNAUTHORIZED, "JWT data missing in request");
      }

      if (JwtAudienceTypeEnum.partner.equals(jwtData.getAudience())) {
        Company company = companyDAO.getCompany(jwtData.getCompanyId());
        // return 401 if company not found
        if (company == null) {
          throw new SrApiException(
              HttpStatus.UNAUTHORIZED, "Company not found for jwt: " + jwtData.getCompanyId());
        }
        srApi = buildSrApi(company, session);
      } else {
        // Any audience other than partner is treated as an account token, and its id is resolved
        // through the account-based build.
        srApi = buildSrApi(jwtData.getAccountId(), session);
        if (srApi.contextNotFound()) {
          throw new SrApiException(
              HttpStatus.UNAUTHORIZED, "account not found for jwt: " + jwtData.getAccountId());
        }
        // Check if account is active
        Account account = srApi.getContextData().getAccount();
        // Only the exact status "active" passes, so any other account status gets a 401 that names
        // it.
        if (!account.getStatus().equals("active")) {
          throw new SrApiException(
              HttpStatus.UNAUTHORIZED, "Account NOT enabled: " + account.getStatus());
        }
      }

      // Permission is decided by the calling class and method name passed in the params against
      // the SrApi's scopes.
      if (!srApi.checkScopes(params.getCallingClass(), params.getCallingMethodName())) {
        throw new SrApiException(HttpStatus.FORBIDDEN, "operation not permitted");
      }

      Company company = srApi.getContextData().getCompany();

      // Any company status other than "active" is refused, not only "disabled".
      if (!company.getStatus().equals("active")) {

        try {
          HttpServletRequest request = session.getRequest();
          if (request.getRequestURI().contains("/api/v2/supplier")) {
            logger.error(
                "ERROR on supplier calling url {}. Forward this info to catalog-ops@mail.example for disabling his catalog elaboration",
                request.getRequestURI());
          }
        } catch (RuntimeException re) {
          // catch error and continue for expected errors
          logger.error("error during check of api supplier", re);
        }
        throw new SrApiException(
            HttpStatus.UNAUTHORIZED, "Company NOT enabled: " + company.getStatus());
      }

      return this.runApiRequest(jbody, session, function, srApi);

    } catch (SrApiException sae) {
      throw sae; // Rethrow SrApiException as is
    } catch (Exception ex) {
      logger.error("Unexpected error in runOnApi", ex);
      throw new SrApiException(
          HttpStatus.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage(), ex); // Wrap generic exceptions
    }
  }
}
