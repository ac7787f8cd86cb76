/*
 * Runs once per HTTP request, ahead of filters with higher order values, and wraps the rest of the
 * chain with request tracing and session checks. It tags the request with a random id and puts an
 * identifier line into the logging MDC, which is first built from that id alone and then from the
 * session manager. It may end the request early: 205 on a company header mismatch, or 400 on a
 * rejected projection value. Otherwise it syncs the session timezone, checks expiry, sets the
 * thread-local company server around the chain, and can log time and memory use. At the end it
 * compares start and end identifiers and clears the MDC.
 */
package com.veldeza.boot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.base.Strings;
import com.veldeza.common.company.datasource.CompanyServer;
import com.veldeza.master.ws.account.SessionDto;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.utils.RequestUtils;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component("ResponseFilter")
@Order(1)
public class
ResponseFilter extends OncePerRequestFilter implements Filter {


    /**
     * Plain log lines for this filter; the memory measurement uses its own logger below.
     */
    private final static Logger __logger = LoggerFactory.getLogger(ResponseFilter.class.getName());
    /**
     * A separate logger name, so timing and memory tracing can be enabled on its own; the chain is
     * measured only when this logger's trace level is on.
     */
    private static final Logger memoryLogger = LoggerFactory.getLogger("com.veldeza.boot.MemoryUsageFilter");

    @Autowired
    private SessionManager session;
    
    
    @Autowired
    private WebCommonUtils commonUtils;

    /**
     * Resolved once at class load and shared by every identifier; set to "N/A" when the local host
     * name cannot be resolved.
     */
    private static String hostname;

    static {
        String _h;
        try {
            _h = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            __logger.warn("Unable to get InetAddress getLocalHost getHostName", e);
            _h = "N/A";
        }
        hostname = _h;
    }

    public static String getHostname() {
        return hostname;
    }

    /**
     * A snapshot of host, server, company, account, session token, request id and caller ip, used
     * for the log MDC, request attributes and the start/end comparison.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class SroRequestIdentifier {

        @JsonProperty
        private String h = null; //host
        @JsonProperty
        private String s = null; //server server_sr_company
        @JsonProperty
        private String sh = null; //server host
        private String c = null; //company
        private String u = null; //user || account
        @JsonProperty
        private String t = null; // session token
        @JsonProperty
        private final String r ; // requestUid
        private final String ipCaller ; //caller ip
       
        /**
         * Reads everything from the session manager plus the "request_id" attribute, so
         * doFilterInternal must set that attribute before constructing this.
         */
        public SroRequestIdentifier(SessionManager session, HttpServletRequest request) {
            this(
                    session.getServer_sr_company(),
                    session.getAttribute("server", String.class),
                    session.getCompanyId(),
                    session.getAccountId(),
                    session.getSessionId(),
                    request.getAttribute("request_id"),
                    RequestUtils.getClientIpAddress(session.getRequest())
            );
        }

        /**
         * Most fields are built by concatenating with "", so a null input becomes the text "null"
         * rather than null. For example, companyId null gives c = "null", which is why the company
         * check tests for that string. The "unknown" fallbacks in finally therefore catch a null
         * session id, or fields left unset when an exception stops the try part way.
         */
        public SroRequestIdentifier(Long server_sr_company, String serverHost, Long companyId, Long accountId, String sessionId, Object request_id, String ipCaller) {
        	
            
            try {
                h = hostname;
                s = "" + server_sr_company;
                sh = "" + serverHost;
                // Strips a fixed domain suffix so only the short server host name is kept.
                sh = sh.replace(".company.example","");
                c = "" +companyId;
                u = "" + accountId;
                t = sessionId;
                
            } catch (Exception e) {
            	ResponseFilter._loggerAsWarn("Unable to get Session information", e);
            } finally {
                if (h == null) {
                    h = "unknown";
                }
                if (sh == null) {
                    sh = "unknown";
                }
                if (s == null) {
                    s = "unknown";
                }
                if (c == null) {
                    c = "unknown";
                }
                if (u == null) {
                    u = "unknown";
                }
                if (t == null) {
                    t = "unknown";
                }
            }
            // Assigned after the try/finally so the final field is set exactly once; a missing
            // request id prints as "?N/A?".
            r = request_id != null ? request_id.toString() : "?N/A?";
            this.ipCaller = ipCaller != null ? ipCaller : "unknown" ;
        }

        /**
         * Pipe-separated form, e.g. "H=host|S=3|SH=db|C=42|U=7|T=tok|R=uuid|ip=...". This string
         * is also the basis of equals and hashCode.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("H=").append(h).append("|");
            sb.append("S=").append(s).append("|");
            sb.append("SH=").append(sh).append("|");
            sb.append("C=").append(c).append("|");
            sb.append("U=").append(u).append("|");
            sb.append("T=").append(t).append("|");
            sb.append("R=").append(r);
            if (StringUtils.isNotBlank(ipCaller)) {
                sb.append("|").append("ip=").append(ipCaller);
            }
            sb.append("");
            return sb.toString();
        }

        /**
         * Two identifiers are equal when their printed forms match, so any change in company,
         * account, token or ip between start and end makes them differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!( obj instanceof SroRequestIdentifier)) {
                return false;
            }

            return this.toString().equals(obj.toString());
        }

        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }

    }

    
	
	
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // A new UUID for each request, kept as an attribute so SroRequestIdentifier and downstream
        // code can read the same id.
        final String hash = UUID.randomUUID().toString();
        request.setAttribute("request_id", hash);

        // A provisional identifier holding only host, request id and ip, so log lines written
        // while the session is read still carry the id. The null-based fields print as "null", and
        // the token prints as "unknown".
        MDC.put("IDENTIFIER", new SroRequestIdentifier(null, null, null, null, null, hash, RequestUtils.getClientIpAddress(session.getRequest())).toString());
        MDC.put("HASH", hash);
        MDC.put("CTX", "WS");
        try {
            SroRequestIdentifier sroRequestIdentifier = new SroRequestIdentifier(session, request);
            // Both attributes stay on the request for code further down the chain.
            request.setAttribute("request_session_id", request.getRequestedSessionId());
            request.setAttribute("sro_request_identifier", sroRequestIdentifier);
            String startIdentifierAsString = sroRequestIdentifier.toString();
            // Replaces the provisional MDC value with the identifier that includes session data.
            MDC.put("IDENTIFIER", startIdentifierAsString);
            
            
            StringBuffer requestURL = request.getRequestURL();
            String queryString = request.getQueryString();
            _loggerAsInfo("start identifier for [{}][{}][{}]", request.getMethod(), ((requestURL != null) ? requestURL.toString() : "[NA]"), ((queryString != null) ? queryString.toString() : ""));

            // Runs only when the session has a company. If the X-SRO-COMPANY header is present and
            // differs (ignoring case), the filter answers 205 with an empty body and skips the
            // chain. This happens before the inner try, so no end identifier is logged, but the
            // outer finally still clears the MDC.
            if (!Strings.isNullOrEmpty(sroRequestIdentifier.c) && !sroRequestIdentifier.c.equals("null")){
            	String headerCompany = request.getHeader("X-SRO-COMPANY");
            	if (!Strings.isNullOrEmpty(headerCompany) && !headerCompany.equalsIgnoreCase(sroRequestIdentifier.c)) {
            		response.setStatus(HttpStatus.RESET_CONTENT.value());
            		response.getWriter().close();
            		return;
            	}
            }

            // Its finally logs the end identifier however the steps inside finish, including the
            // early return on a rejected projection.
            try {
                    String _timezone =null;
                    try {
                        if (request.getHeader("X-Veldeza-Timezone")!= null) {
                            _timezone = request.getHeader("X-Veldeza-Timezone");
                        }
                    } catch (Exception e) {
                        _loggerAsWarn("Unable to get Session Timezone", e);
                    }
                    
                    // Effectively final copy of the header value used in the timezone logic below.
                    final String timezone = _timezone;

                    // Without a stored session, the filter only logs when the client sent a
                    // session id; the request still goes through the chain.
                    Optional<SessionDto> sessionDto = session.getSession();
                    if (!sessionDto.isPresent()) {
                        String sessionId = session.getSessionId();
                       
                        if ( !Strings.isNullOrEmpty(sessionId) ){
                        	_loggerAsInfo("no session from Db for {} and server {}", sessionId, session.getServerCookie().map(Cookie::getValue).orElse("N/A"));
                        }
                    } else {

                        SessionDto currentSession = sessionDto.get();
                        

                        String currentSessionTimezone = currentSession.getSession().retrieveAttribute("timezone", String.class);

                        // A non-empty header wins whenever it differs from the stored value, and
                        // without a header a blank session value defaults to "UTC". For example,
                        // header "Europe/Rome" with stored "UTC" forces "Europe/Rome"; no header
                        // with a blank stored value forces "UTC".
                        if (!(timezone == null || timezone.length() == 0)) {
                            if (!timezone.equals(currentSessionTimezone)) {
                                session.forceAttribute("timezone", timezone);
                            }
                        } else if ( Strings.isNullOrEmpty(currentSessionTimezone )) {
                            session.forceAttribute("timezone", "UTC");

                        }


                        // A session with no account is invalidated, but the request still
                        // continues through the remaining checks and the chain.
                        if (session.getAccount() == null) {
                            String sessionId = session.getSessionId();
                            _loggerAsError("no Account from Db for {} and server {}. Session will be invalidated", sessionId, session.getServerCookie().map(Cookie::getValue).orElse("N/A"));
                            session.invalidate();
                        }

                    }

                    /** controllo sql injection **/
                    if (!checkSqlInjection(request, response, sroRequestIdentifier)) {
                        // The 400 response has already been written, so the chain is skipped; the
                        // inner finally still logs the end identifier.
                        return;
                    }
                    /** fine controllo sql injection**/



                    //controllo expiration
                    if (checkSessionExpiration(request)) {
                        // Applies to every path except dashboard and message; the return value is
                        // not used here.
                        session.isExpired(); //lo lancio e do per scontato che se non è scaduta non faccio nulla
                    }

                    // The company server is visible to the chain through the thread-local, and it
                    // is reset to null in finally so a reused thread does not carry it into the
                    // next request.
                    try {
                        if (session.getCompany() != null) {
                            ThreadLocalStorage.setCompanyServer(new CompanyServer(session.getCompany()));
                        } else {
                            ThreadLocalStorage.setCompanyServer(null);
                        }
                        // Fast path: without memory tracing, the chain runs with no timing or
                        // memory reads.
                        if (!memoryLogger.isTraceEnabled()) {
                            filterChain.doFilter(request, response);
                            return ;
                        }
                        Instant start = Instant.now();
                        long usedAtStart = getCurrentlyUsedMemory();
                        long totalAtStart = getTotalMemory();

                        filterChain.doFilter(request, response);
                        try {
                            // The deltas are end minus start, so they can be negative if memory
                            // was freed during the request.
                            Long timeElapsed = Duration.between(start, Instant.now()).toMillis();
                            long usedAtEnd = getCurrentlyUsedMemory();
                            long totalAtEnd = getTotalMemory();
                            memoryLogger.trace("{} | elapsed time {}ms | used {}MB | d_used {}MB | total {}MB | d_tota {}lMB", request.getRequestURI(),
                                    timeElapsed, byteToMB_KB(usedAtEnd), byteToMB_KB(usedAtEnd-usedAtStart), byteToMB_KB(totalAtEnd), byteToMB_KB(totalAtEnd - totalAtStart));

                        } catch (Exception ex) {
                            // A failure while logging the measurements is logged at trace level
                            // and does not affect the response.
                            _loggerAsTrace("Unable log memory usage", ex);
                        }
                    } finally {
                        ThreadLocalStorage.setCompanyServer(null);
                    }

            } finally {
                // Runs after the chain returns or throws, and also after the sql-injection early
                // return.
                logEndIdentifier(request, sroRequestIdentifier);
            }
        } catch (ClassCastException cce) {
            // Only a ClassCastException whose message mentions SessionManager leads to
            // invalidating the HTTP session. getSession(false) avoids creating a new session just
            // to invalidate it.
            if (cce.getMessage().contains("SessionManager cannot be cast to ")) {
                //rimuovo la sessionHttp invalida

                HttpSession currentHttpSession = request.getSession(false);
                if (currentHttpSession != null) {
                    currentHttpSession.invalidate();
                }
            }
        } finally {
            // Clears the MDC on every exit path so the pooled thread's next request starts with an
            // empty logging context.
            MDC.clear();
        }

    }
    

    /**
     * Each logging wrapper catches exceptions from the logger and prints the message and args to
     * stdout, so a logging failure does not interrupt the request.
     */
    private void _loggerAsTrace(String message, Object... args) {
        try {
            __logger.trace(message,args);
        } catch (Exception e) {
        	System.out.println("Unable to log " + message + " with those args " + Arrays.toString(args));
        }
    }
    private void _loggerAsDebug(String message, Object... args) {
        try {
            __logger.debug(message,args);
        } catch (Exception e) {
        	System.out.println("Unable to log " + message + " with those args " + Arrays.toString(args));
        }
    }
    private void _loggerAsError(String message, Object... args) {
        try {
            __logger.error(message,args);
        } catch (Exception e) {
        	System.out.println("Unable to log " + message + " with those args " + Arrays.toString(args));
        }
    }
    /**
     * Static and package-visible so the nested identifier's constructor can call it.
     */
    static void _loggerAsWarn(String message, Object... args) {
        try {
            __logger.warn(message,args);
        } catch (Exception e) {
        	System.out.println("Unable to log " + message + " with those args " + Arrays.toString(args));
        }
    }
    private void _loggerAsInfo(String message, Object... args) {
        try {
            __logger.info(message,args);
        } catch (Exception e) {
        	System.out.println("Unable to log " + message + " with those args " + Arrays.toString(args));
        }
    }

    


    /**
     * Leading slashes are stripped before matching. "/dashboard/x" becomes "dashboard/x" and
     * returns false, while "/" becomes blank and returns true, as does any path not starting with
     * dashboard or message.
     */
    private boolean checkSessionExpiration(HttpServletRequest request) {
        //se la chiamata è dashboard o message lascio stare altrimenti faccio il controllo di expiration
        String path = request.getServletPath();
        path = StringUtils.stripStart(path, "/");
        if (StringUtils.isBlank(path) || !(path.startsWith("dashboard")|| path.startsWith("message"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true to continue and false after a 400 has been written. It checks "projections", or
     * "rprojections" only when "projections" is absent or empty. The first value containing "--",
     * ";", "(", ")" or "from" in any case is rejected; for example "fromDate" matches through its
     * "from" substring.
     */
    private boolean checkSqlInjection(HttpServletRequest request, HttpServletResponse response, SroRequestIdentifier sroRequestIdentifier) {
        try {
            /** controllo sql injection **/
            String[] columns = request.getParameterValues("projections");
            if (columns == null || columns.length == 0) {
                columns = request.getParameterValues("rprojections");
            }
            if (columns != null && columns.length != 0) {
                for (String p : columns) {
                    if (p.contains("--")) {
                        return closeConnectionForSqlInjection(request, response, p, sroRequestIdentifier);
                    }
                    if (p.contains(";")) {
                        return closeConnectionForSqlInjection(request, response, p, sroRequestIdentifier);
                    }
                    if (p.contains("(")) {
                        return closeConnectionForSqlInjection(request, response, p, sroRequestIdentifier);
                    }
                    if (p.contains(")")) {
                        return closeConnectionForSqlInjection(request, response, p, sroRequestIdentifier);
                    }
                    if (p.toLowerCase().contains("from")) {
                        return closeConnectionForSqlInjection(request, response, p, sroRequestIdentifier);
                    }
                }
            }
            /** fine controllo sql injection**/
            return true;
        } catch (Exception e) {
            // An exception during the check is logged and mailed, then the request continues
            // (returns true).
            logger.error("error during check of SqlInjection", e);

            String subject = "Exception during check of SqlInjection from server " + sroRequestIdentifier.s;
            String body = "check requestId:" + sroRequestIdentifier.r;


            sendMailToHostmaster(subject, body);
            return true;
        }
    }

    /**
     * Mail failures are logged and swallowed so they never change the response.
     */
    private void sendMailToHostmaster(String subject, String body) {
        try {
            String to = "hostmaster@company.example";
            commonUtils.sendEmail(to, subject, false, body);
        } catch (Exception e) {
            logger.error("error during email sending for sqlInjection", e);
        }
    }

    /**
     * Mails the identifier fields, the URL and the query, logs the offending value, writes a 400
     * "column not valid" body and closes the writer through try-with-resources. It returns false
     * so the caller stops the request.
     */
    private boolean closeConnectionForSqlInjection(HttpServletRequest request, HttpServletResponse response, String p, SroRequestIdentifier sroRequestIdentifier) throws IOException {
        String subject = "SqlInjection Warning from server " + sroRequestIdentifier.s;

        String body = new StringBuilder().append("Possible sql injection for:").
                append("\n\tserverId: ").append(sroRequestIdentifier.s).
                append("\n\tcompanyId: ").append(sroRequestIdentifier.c).
                append("\n\taccountId: ").append(sroRequestIdentifier.u).
                append("\n\tsessionId: ").append(sroRequestIdentifier.t).
                append("\n\trequestId: ").append(sroRequestIdentifier.r).
                append("\n\trequest URL: ").append(request.getRequestURL().toString()).
                append("\n\tquery String: ").append(String.valueOf(request.getQueryString())).
                toString();

        sendMailToHostmaster(subject, body);

        _loggerAsError("Possible sql injection for column {}", p);

        response.setStatus(HttpStatus.BAD_REQUEST.value());
        try (PrintWriter writer = response.getWriter()) {
            writer.write("column not valid");
        }
        return false;
    }

    /**
     * Rebuilds the identifier from the session after the chain and compares it with the start one.
     * Any failure here is logged and does not reach the client.
     */
    private void logEndIdentifier(HttpServletRequest request, SroRequestIdentifier startIdentifierAsString) {
        try {
            SroRequestIdentifier end_sroRequestIdentifier = new SroRequestIdentifier(session, request);

            StringBuffer requestURL = request.getRequestURL();
            // && binds tighter than ||, so each URI/method pair is tested as one unit. Auth POST
            // and DELETE, the login-as return GET, and requests whose session id is not valid only
            // log the end line and skip the comparison.
            if ("/sr_company_ws/account/auth".equals(request.getRequestURI()) && "POST".equals(request.getMethod()) ||
                    "/sr_company_ws/account/auth".equals(request.getRequestURI()) && "DELETE".equals(request.getMethod()) ||
                    "/sr_company_ws/account/loginas/return".equals(request.getRequestURI()) && "GET".equals(request.getMethod()) ||
                    //sessione invalida
                    !request.isRequestedSessionIdValid()
            ) {
                _loggerAsInfo("end identifier for [{}][{}]", request.getMethod(), ((requestURL != null) ? requestURL.toString() : "[NA]"));
                return;
            }
            _loggerAsDebug("end identifier: {} QUERY sr_company_{}", end_sroRequestIdentifier, end_sroRequestIdentifier.c);
            if (!startIdentifierAsString.equals(end_sroRequestIdentifier)) {
                _loggerAsError("For request {} found different identifier at end: [{}] [{}]", request.getRequestURL(), startIdentifierAsString, end_sroRequestIdentifier);
            }
        } catch (Exception bce) {
            _loggerAsError("error during logEndIdentifier", bce);
        }

    }

    public final static long _MEGABYTE = 1024L * 1024L;

    /**
     * Divides by 1024 twice and rounds to 2 decimals, half up; for example 1572864 bytes gives
     * 1.50.
     */
    private BigDecimal byteToMB_KB(long l){
        double res = l / 1024. / 1024.;
        return new BigDecimal(res).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Heap plus non-heap bytes currently in use.
     */
    long getCurrentlyUsedMemory() {
        return (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed());
    }

    /**
     * Heap plus non-heap bytes committed by the JVM, which is the "total" in the trace line.
     */
    long getTotalMemory() {
        return (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted() + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getCommitted());
    }

}
