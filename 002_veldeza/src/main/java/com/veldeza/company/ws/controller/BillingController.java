/*
 * Serves the REST endpoints for the billing integrations a logged-in company can use: it lists
 * master billing types with a per-company status, lists and deletes company billing rows, reads
 * and saves a billing's setting tree, and builds export fields from a stored schema string. Every
 * endpoint checks SessionManager first and throws WebBaseException with USER_NOT_LOGGED when no
 * one is logged in. Master billing types come from BillingDAO, company rows from
 * Company_billingDAO and setting templates from SettingDAO, while writes and authorization go to
 * BillingService. Results are wrapped in Response and sent as JSON, except the token callback,
 * which returns a small HTML page that reports back to the window that opened it.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.master.Billing;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.company.ws.dao.Company_billingDAO;
import com.veldeza.company.ws.service.BillingService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.BillingDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BillingController {

    private static final Logger logger = LoggerFactory.getLogger(BillingController.class.getName());
    
    @Value("${default.start}")
    private Long defaultStart;
    
    @Value("${default.limit}")
    private Integer defaultLimit;
    
    /**
     * Per-request view of the logged account; endpoints call isLogged before any DAO work and also
     * read getCompanyId and getAccount from it.
     */
    @Autowired
    private SessionManager session;
    
    @Autowired
    private SettingDAO settingDAO;
    
    @Autowired
    private BillingDAO billingDAO;
    
    @Autowired
    private Company_billingDAO companyBillingDAO;
    
    /**
     * Web helper used here for the permission check, for merging saved values into a setting tree,
     * for reading properties and for sending notification mail.
     */
    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private BillingService billingService;
    
    
    /**
     * Lists the master billing types that have a node in the post-sales-billing-settings
     * meta_template, each annotated for the current company with status, count, admin and
     * hasExportProfile. A missing meta_template setting aborts the call with a RuntimeException
     * instead of a WebBaseException.
     */
    @GetMapping(value = "/billing")
    public Object getBillings(Pagination pagination,
            @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {

        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        
        // The global setting may be absent; then profiles stays null and hasExportProfile is false
        // for every returned entry.
        Setting globalSettings = this.settingDAO.getSetting("global_setting", "veldeza");
        JsonNode profiles = null;
        if (globalSettings != null) {
            profiles = globalSettings.getSetting().get("export-profile-defaults");
        }
        
        // Empty args means no filter, so only pagination bounds the master list, and entries
        // skipped in the loop make the returned page shorter than the requested limit.
        MapSqlParameterSource args = new MapSqlParameterSource();
        List<Billing> billings = billingDAO.getBillings(args, pagination);
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode obillings = JsonNodeFactory.instance.arrayNode();

        // Fetched once, before the loop, because every billing code is searched in the same
        // template tree.
        Setting baseSetting = this.settingDAO.getSetting("post-sales-billing-settings", "meta_template");
        if (baseSetting == null) {
            throw new RuntimeException("Unable to load setting of type meta_template for post-sales-billing-settings");
        }
        
        // An entry is left out in two cases: the free-shop code outside one fixed company id, and
        // a code with no configuration node in the template.
        for (Billing billing: billings) {
            
            // skip freeshop
            if ("MBCFreeshop".equals(billing.getCode()) &&
                !session.getCompanyId().equals(20392L)) {
                continue;
            }
            
            // The label uses the lower-cased code, so code ABC is searched as billing-setting-abc,
            // from depth 0 of the template's children.
            List<String> labels = List.of("billing-setting-" + billing.getCode().toLowerCase());
            ArrayNode settingList = CommonUtils.findSettingNodes(labels, 0, baseSetting.getSetting().get("children"));
            if (settingList.isEmpty()) {
                logger.warn("Unable to load configuration for {} from setting of type meta_template for post-sales-billing-settings", labels.get(0));
                continue;
            }

            ObjectNode obilling = mapper.convertValue(billing, ObjectNode.class);
            // The count is taken by master billing id; any positive value marks the type active,
            // so 0 gives disabled and 3 gives active, and admin is always false here.
            Integer count = this.companyBillingDAO.getBillingCountByCode(billing.getId());
            obilling.put("status", count > 0 ? "active" : "disabled");
            obilling.put("count", count);
            obilling.put("admin", false);
            JsonNode profilesNodeEntry = null;
            if (profiles != null) {
                // Uses the same lower-cased pattern as the template label, so code ABC looks up
                // export-profile-billing-abc-defaults among the profile defaults.
                profilesNodeEntry = CommonUtils.searchSettingForEntity(profiles, "export-profile-billing-" + billing.getCode().toLowerCase() + "-defaults");
            }
            obilling.put("hasExportProfile", profilesNodeEntry != null);
            obillings.add(obilling);
        }

        Response<ArrayNode> res = new Response<>();
        res.setSuccess(true);
        res.setRoot(obillings);
        res.setPagination(pagination);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Returns the company billing rows for one master type looked up by its code; the DAO filter
     * is the master id passed under the billing argument, plus pagination.
     */
    @GetMapping(value = "/billing/{code}/active")
    public Object getCompanyBillings(@PathVariable String code, Pagination pagination,
            @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);
        if (session.isLogged()) {
            MapSqlParameterSource args = new MapSqlParameterSource();
            Billing billing = this.billingDAO.getBillingByCode(code);
            args.addValue("billing", billing.getId());
            List<Company_billing> billings = companyBillingDAO.getBillings(args, pagination);
            res.setSuccess(true);
            res.setRoot(billings);
            res.setPagination(pagination);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }

    /**
     * Uses the same unfiltered master list as getBillings but skips template filtering and counts;
     * each entry's status comes only from isActive for its master id.
     */
    @GetMapping(value = "/billing/active")
    public Object getCompanyBillings(Pagination pagination,
            @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);
        if (session.isLogged()) {
            MapSqlParameterSource args = new MapSqlParameterSource();
            List<Billing> billings = billingDAO.getBillings(args, pagination);
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode obillings = JsonNodeFactory.instance.arrayNode();

            for (Billing billing: billings) {
                ObjectNode obilling = mapper.convertValue(billing, ObjectNode.class);
                Boolean active = companyBillingDAO.isActive(billing.getId());
                obilling.put("status", active ? "active" : "disabled");
                obillings.add(obilling);
            }
            
            res.setSuccess(true);
            res.setRoot(obillings);
            res.setPagination(pagination);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }

    /**
     * Returns every company billing row without a filter, each converted by ObjectMapper so the
     * JSON carries the bean's properties.
     */
    @GetMapping(value = "/billing/all/active")
    public Object getAllCompanyBillings(Pagination pagination,
            @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);
        if (session.isLogged()) {

            MapSqlParameterSource args = new MapSqlParameterSource();
            List<Company_billing> billings = companyBillingDAO.getBillings(args, pagination);
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode obillings = JsonNodeFactory.instance.arrayNode();

            for (Company_billing billing: billings) {
                ObjectNode obilling = mapper.convertValue(billing, ObjectNode.class);
                obillings.add(obilling);
            }
            
            res.setSuccess(true);
            res.setRoot(obillings);
            res.setPagination(pagination);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }

    /**
     * Needs both a session and the billing permission. The id in the request body picks the row,
     * and the whole body is passed to the DAO as well. A false result and any exception both end
     * as UNABLE_TO_DELETE_BILLING; a BaseException keeps its original message and other exceptions
     * keep their localized message.
     */
    @DeleteMapping(value = "/billing")
    public Object deleteBilling(@RequestBody Company_billing billing) throws WebBaseException {
        Response res = new Response<>();
        if (session.isLogged()) {
            // The account is read only so the log line can name who deleted the row.
            IAccount me = session.getAccount();

            if (commonUtils.checkPermission("billing")) {
                try {

                    boolean ok = companyBillingDAO.delete(billing.getId(), billing);
                    if (ok) {
                        logger.info("Company billing " + billing.getId() + " deleted by " + "User " + me.getId());
                        res.setSuccess(true);
                    } else {
                        // This throw sits inside the try, so it passes through the catch blocks
                        // below and is wrapped again with the same error code.
                        throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_BILLING", "sr_company_ws.error.billing");
                    }
                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_BILLING", "sr_company_ws.error.billing", e.getOriginalMessage(), e);
                } catch (Exception e) {
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_BILLING", "sr_company_ws.error.billing", e.getLocalizedMessage(), e);
                }
                
            } else {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            }
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        
        return new ResponseEntity<>(res, HttpStatus.OK);
    }
    
    
    /**
     * Builds the setting tree for one billing code from the template and, when id is not 0, fills
     * it with the values saved on that company billing. An id of 0 returns the bare template
     * subtree, and a missing template yields an empty array while success stays true.
     */
    @GetMapping(value = "/billing/setting/{code}/{id}")
    public Object getBillingSetting(@PathVariable String code, @PathVariable Long id) throws WebBaseException {
        
        Response res = new Response<>();
        
        if (session.isLogged()) {
            res.setSuccess(true);
            
            try {
                
                List<String> labels = new ArrayList<String>();
                labels.add("billing-setting-" + code.toLowerCase());
                
                Setting baseSetting = this.settingDAO.getSetting("post-sales-billing-settings", "meta_template");
                ArrayNode settingList = JsonNodeFactory.instance.arrayNode();
                
                // Without the template, settingList stays the empty array created above, and the
                // fill step below then has nothing to merge into.
                if(baseSetting != null) {
                    
                    settingList = CommonUtils.findSettingNodes(labels, 0, baseSetting.getSetting().get("children"));
                    
                } else {
                    logger.warn("Unable to get base setting for /billing/setting/" + code);
                }
                
                if(id != 0) {
                    Company_billing billing = companyBillingDAO.getBilling(id);
                    logger.debug("Billing: " + billing);
                    // The definition holds the saved values as an array; when it is null the
                    // template subtree is returned unfilled.
                    JsonNode precSetting = billing.getDefinition();
                    ObjectMapper mapper = new ObjectMapper();
                    
                    if(precSetting != null) {
                        
                        ArrayNode vchildren = mapper.convertValue(precSetting, ArrayNode.class);
                        
                        logger.debug("calling fillSettingNodesTraverse");
                        // A merge failure is only logged: the assignment is skipped and the
                        // response still carries the template tree with success true.
                        try { 
                            
                            settingList = commonUtils.fillSettingNodesTraverse(settingList, vchildren);
                            
                        } catch (Exception ex) {
                            logger.error("error getBillingSetting {} {}", code, id, ex);
                        }
                        
                    }
                }
                
                res.setRoot(settingList);
                
            } catch (Exception e) {
                 throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting", e.getLocalizedMessage(), e);
            }
            
        }  else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        
        return new ResponseEntity<>(res, HttpStatus.OK);
    }
    
    
    /**
     * Passes the code, the id and the raw JSON body to BillingService and returns whatever it
     * builds as the root. Unlike the read endpoints, failures here carry HTTP 500: a BaseException
     * is wrapped directly, and any other exception becomes UNABLE_TO_CREATE_BILLING.
     */
    @PostMapping(value = {
            "/billing/{code}/{id}"
        },
        headers = "Accept=application/json")
    public Object upsert(@PathVariable String code, @PathVariable Long id, @RequestBody JsonNode setting) throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);
        
        if (session.isLogged()) {
            try {
                res.setRoot(billingService.createBilling(code, id, setting));
                res.setSuccess(true);
            } catch (BaseException be) {
                throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, be);
            } catch (Exception e) {
                throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, "UNABLE_TO_CREATE_BILLING",
                        "sr_company_ws.error.billing", e.getLocalizedMessage(), e);
            }
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Turns a schema string into export fields. Entries are split on '|', and each is matched
     * against two patterns of § separated parts: the first has two trailing parts after a run of
     * four §, the second has one. Only part one, used as both field and field name, and part two,
     * the header, are kept; for example amount§Amount§§§§x§y gives field amount and header Amount.
     * An entry that matches neither pattern still adds an empty field, so the list has one field
     * per entry.
     */
    public List<ExportProfileField> exportFieldsFromSchema(String schema) {
        List<ExportProfileField> fields = new ArrayList<>();
        for (String definition : Splitter.on('|').split(schema)) {
            Pattern p = Pattern.compile("([^\u00A7]+)\u00A7([^\u00A7]+)\u00A7\u00A7\u00A7\u00A7([^\u00A7]+)\u00A7([^\u00A7]+)$");
            Matcher m = p.matcher(definition);
            Pattern p2 = Pattern.compile("([^\u00A7]+)\u00A7([^\u00A7]+)\u00A7\u00A7\u00A7\u00A7([^\u00A7]+)$");
            Matcher m2 = p2.matcher(definition);
            Matcher matched = null;
            if (m.matches()) {
                matched = m;
                logger.debug(m.group(1));
            } else if (m2.matches()) {
                matched = m2;
                logger.debug(m2.group(1));
            }
            ExportProfileField field = new ExportProfileField();
            if (matched != null) {
                field.setField(matched.group(1));
                field.setFieldName(matched.group(1));
                field.setHeader(matched.group(2));
                List<ExportProfileFieldOperation> operations = new ArrayList<>();
                field.setOperations(operations);
            }
            fields.add(field);            
        }
        return fields;
    }
    
    /**
     * Flattens the company billing's definition, an array of key/value objects, into a map where a
     * later duplicate key overwrites an earlier one. The schema key uses the code as stored, not
     * lower-cased, so code ABC reads billing-setting-ABC-export-schema.
     */
    public ExportProfile getBillingExportProfile(Long id) {
        ExportProfile profile = new ExportProfile();
        // Load billing
        Company_billing billing = companyBillingDAO.getBilling(id);
        Map<String, String> map = new HashMap<>();
        JsonNode definition = billing.getDefinition();
        for (JsonNode item : definition) {
            map.put(item.get("key").asText(), item.get("value").asText());
        }
        String schema = map.get("billing-setting-" + billing.getCode() + "-export-schema");
        logger.debug("schema: " + schema);
        List<ExportProfileField> fields = exportFieldsFromSchema(schema);
        profile.setFields(fields);
        return profile;
    }
    
    
    /**
     * Returns the company billing row itself for the id; pagination is only echoed back and does
     * not bound anything here.
     */
    @GetMapping(value = "/billing/{id}/export")
    public Object exportBilling(@PathVariable Long id, Pagination pagination) throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);
        if (session.isLogged()) {
            Company_billing billing = companyBillingDAO.getBilling(id);
            res.setRoot(billing);
            res.setPagination(pagination);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }
    
    
    
    
    /**
     * Redirect target for an OAuth 2.0 style authorization response: the provider sends state
     * together with either code or error and error_description. The outcome always becomes an HTML
     * page with HTTP 200, never an exception.
     */
    @GetMapping(value = "/billing/fic/settoken")
    public Object billingSetToken(@RequestParam(name = "state") String state,
             @RequestParam(name = "code", required = false) String authorizationCode,
             @RequestParam(name = "error", required = false) String error,
             @RequestParam(name = "error_description", required = false) String error_description) throws WebBaseException {
        
        logger.debug("state: " + state + ", code: " + authorizationCode);
        
        boolean success = false;
        String message = "";
        String callbackName = "onFicCallback";
        
        // Without a code, the message joins error and error_description with a br tag and falls
        // back to a generic text when both are blank.
        if(StringUtils.isBlank(authorizationCode)) {

            if (StringUtils.isNotBlank(error)) {
                message += error + "<br>";
            }

            if (StringUtils.isNotBlank(error_description)) {
                message += error_description;
            }
            
            if (StringUtils.isBlank(message)) {
                message = "Something wrong with request!";
            }
        
        } else {
            
            // The session is checked only on this branch, so an error reply from the provider is
            // shown even when no one is logged in.
            if (!session.isLogged()) {
                message = "USER_NOT_LOGGED";
            
            } else {
                
                try {
                    // Fic is the provider name the service receives; state and code are passed
                    // through unchanged.
                    billingService.authorizeBilling("Fic", state, authorizationCode);
                    message = "Application successfully authorized";
                    success = true;
                    
                } catch (Exception e) { 
                    // The failure text includes the state and code and is also mailed to the
                    // configured smtp-admin-address plus a fixed second recipient before being
                    // logged.
                    message = "Unable to authorize billing Fatture in Cloud<br><br>State: " + state + "<br>Code: " + authorizationCode +
                            "<br><br>Error: " + (e instanceof BaseException ? ((BaseException) e).getOriginalMessage() : e.getLocalizedMessage());
                    
                    String[] recipient = {commonUtils.getPropertyValueAsString("global", "smtp-admin-address"), "hostmaster@mail.example"};
                    this.commonUtils.sendNotificationEmail(recipient, "WARN", message, "", e);
                    logger.error("billing setToken error {}", message, e);
                }
            }
        }
        
        // The page runs in a popup: it reaches the opener's Ext, finds the billing settings
        // controller under the veldeza-settings component, calls onFicCallback with success and
        // message, then closes itself. The message is escaped for a JavaScript string because it
        // sits inside single quotes in the script.
        StringBuilder html = new StringBuilder();
        html.append("<html><head><script>\n")
            .append("  var Ext = opener.Ext;")
            .append("  var controller = Ext.getCmp('veldeza-settings').down('app-settings-billing').getController();")
            .append("  controller." + callbackName + "( ").append(success).append(", '").append(StringEscapeUtils.escapeEcmaScript(message)).append("'); window.close();\n")
            .append("</script><body></body></html>");
        
        // The text/html content type makes the browser run the script instead of showing the
        // markup as text.
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.set("Content-Type", "text/html");
        return new ResponseEntity<String>(html.toString(), responseHeaders, HttpStatus.OK);
    }

    /**
     * Runs in the companyTransactionManager transaction, joining one that is already open. Because
     * rollbackFor covers Exception, the WebBaseException that leaves the method after a service
     * failure rolls back whatever the service wrote.
     */
    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @PostMapping(value = "/billing/management")
    public Object billingManagement(@RequestBody Map<String, Object> params) throws WebBaseException {
        
        Response res = new Response<>();
        res.setSuccess(false);
        
        if (session.isLogged()) {
            
            try {
                this.billingService.billingManagement(params);
                res.setSuccess(true);
                
            } catch (BaseException be) {
                throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, be);
                
            } catch (Exception e) {
                throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, "UNABLE_TO_MANAGE_BILLING",
                        "sr_company_ws.error.billing", e.getLocalizedMessage(), e);
            }
            
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        
        return new ResponseEntity<>(res, HttpStatus.OK);
        
    }
   
}
