/*
 * Exposes REST endpoints that save, delete and pick a default among the logged-in account's saved
 * order and product layouts, plus one marketplace product layout. Every endpoint follows the same
 * path. It checks the session, loads the Account, checks a permission and walks the account's JSON
 * setting tree down to the "sr_company_ws" object, creating missing nodes on the way. It then
 * edits that tree in place, writes the whole tree back as text with a fresh modified date, and
 * returns the edited node in a Response. Order endpoints need the "post_sales" permission and
 * product endpoints need "pre_sales".
 */
package com.veldeza.master.ws.account.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.account.model.OrderLayout;
import com.veldeza.master.ws.account.model.ProductLayout;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * All routes below sit under /layout; the three fields are Spring-injected and shared by every
 * request.
 */
@RestController
@RequestMapping("/layout")
public class LayoutController {

    /**
     * Logs refused calls at warn and the edited layout list at debug.
     */
    public static final Logger logger = LoggerFactory.getLogger(LayoutController.class.getName());

    /**
     * Source of the logged-in flag and the account id used to load the Account for each request.
     */
    @Autowired
    private SessionManager session;

    /**
     * Performs the permission checks; each endpoint passes one permission name.
     */
    @Autowired
    private WebCommonUtils commonUtils;

    /**
     * Loads the account and persists the edited setting and modified fields.
     */
    @Autowired
    private AccountDAO accountDAO;


    /**
     * Save orders layout.
     *
     * @param layout OrderLayout instance
     * @return 200 if success, error code if not.
     * @throws WebBaseException if an error occur
     */
    @PostMapping(value = "/orders")
    public Object saveOrdersLayout(@RequestBody OrderLayout layout) throws WebBaseException {

        Response res = new Response();

        // A failed login check throws USER_NOT_LOGGED from the outer else, before any account is
        // loaded.
        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());

            // A refusal is logged with the account id and thrown as OPERATION_NOT_PERMITTED; the
            // setting is left untouched.
            if (commonUtils.checkPermission("post_sales")) {
                ObjectMapper mapper = new ObjectMapper();

                // The setting root is cast to ObjectNode below, so it must be a JSON object.
                JsonNode jsetting = me.getSetting();

                JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");

                // A missing branch is created and attached to its parent, so later edits land in
                // the tree that is written back.
                if (jsr_company_ws_setting == null) {

                    jsr_company_ws_setting = mapper.createObjectNode();

                    ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
                }

                // The cast expects "order_layouts" to be a JSON array when present; when absent an
                // empty array is attached below.
                ArrayNode orderLayouts = (ArrayNode) jsr_company_ws_setting.get("order_layouts");

                if (orderLayouts == null) {

                    orderLayouts = mapper.createArrayNode();

                    ((ObjectNode) jsr_company_ws_setting).set("order_layouts", orderLayouts);
                }


                if (orderLayouts.size() == 0) {

                    layout.setDefault(true);
                }

                boolean replaced = false;

                int i = 0;

                // The saved layout is always marked default, whether it is new or replaces an
                // entry, because "default" is forced to true after conversion.
                JsonNode jlayout = mapper.convertValue(layout, JsonNode.class);

                ((ObjectNode) jlayout).set("default", mapper.convertValue(true, JsonNode.class));

                // Clears "default" on every entry whose name differs and swaps in the new node for
                // a name match. Example with [A(default), B]: saving "b" gives [A(false),
                // b(true)]; saving "C" gives [A(false), B(false), C(true)].
                for (JsonNode l : orderLayouts) {

                    // Names match case-insensitively, so "Main" replaces "main". Every entry is
                    // expected to have a "name" field.
                    if (l.get("name").asText().equalsIgnoreCase(layout.getName())) {

                        replaced = true;

                        // i tracks the current entry's position. set replaces by index and keeps
                        // the size, and every matching entry gets the same node.
                        orderLayouts.set(i, jlayout);

                    } else {

                        ((ObjectNode) l).set("default", mapper.convertValue(false, JsonNode.class));
                    }

                    i++;
                }

                // Appending happens only after the loop, so the new entry's default true is never
                // overwritten.
                if (! replaced) {
                    orderLayouts.add(jlayout);
                }

                logger.debug("New Layouts: " + orderLayouts.toString());

                // The whole setting tree is written back as text, so edits to any branch,
                // including newly created ones, are kept.
                me.setSetting(jsetting.toString());

                me.setModified(new Date());

                // The projection list names the two fields changed here: the serialized setting
                // and the modified date.
                List<String> projections = new ArrayList<>();

                projections.add("setting");
                projections.add("modified");

                // The returned account replaces me but is not read afterwards.
                me = accountDAO.update(me.getId(), me, projections);

                // The response root is the full edited array, not just the saved layout.
                res.setRoot(orderLayouts);
                res.setSuccess(true);

                return new ResponseEntity(res, HttpStatus.OK);

            } else {

                logger.warn("User " + me.getId() + " try to access method not allowed: saveOrdersLayout");

                // Errors are raised with HttpStatus.OK, so the outcome is carried by the error
                // code rather than the HTTP status.
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        } else {

            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }


    /**
     * Save products layout.
     *
     * @param layout ProductLayout instance
     * @return 200 if success, error code if not.
     * @throws WebBaseException if an error occur
     */
    @PostMapping(value = "/products")
    public Object saveProductsLayout(@RequestBody ProductLayout layout) throws WebBaseException {

        Response res = new Response();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());

            // Product layout endpoints check "pre_sales" rather than "post_sales".
            if (commonUtils.checkPermission("pre_sales")) {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jsetting = me.getSetting();

                JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");

                if (jsr_company_ws_setting == null) {

                    jsr_company_ws_setting = mapper.createObjectNode();

                    ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
                }

                // Same flow as saveOrdersLayout, applied to the "product_layouts" array.
                ArrayNode productLayouts = (ArrayNode) jsr_company_ws_setting.get("product_layouts");

                if (productLayouts == null) {

                    productLayouts = mapper.createArrayNode();

                    ((ObjectNode) jsr_company_ws_setting).set("product_layouts", productLayouts);
                }


                if (productLayouts.size() == 0) {

                    layout.setDefault(true);
                }

                boolean replaced = false;

                int i = 0;

                // As with orders, the saved product layout is always stored with default true.
                JsonNode jlayout = mapper.convertValue(layout, JsonNode.class);

                ((ObjectNode) jlayout).set("default", mapper.convertValue(true, JsonNode.class));

                // Example with [X(default)]: saving "x" gives [x(true)]; saving "Y" gives
                // [X(false), Y(true)].
                for (JsonNode l : productLayouts) {

                    if (l.get("name").asText().equalsIgnoreCase(layout.getName())) {

                        replaced = true;

                        productLayouts.set(i, jlayout);

                    } else {

                        ((ObjectNode) l).set("default", mapper.convertValue(false, JsonNode.class));
                    }

                    i++;
                }

                if (! replaced) {
                    productLayouts.add(jlayout);
                }

                logger.debug("New Layouts: " + productLayouts.toString());

                me.setSetting(jsetting.toString());

                me.setModified(new Date());

                List<String> projections = new ArrayList<>();

                projections.add("setting");
                projections.add("modified");

                // Only the setting and modified fields are named for the update, the same as the
                // other endpoints.
                me = accountDAO.update(me.getId(), me, projections);

                res.setRoot(productLayouts);
                res.setSuccess(true);

                return new ResponseEntity(res, HttpStatus.OK);

            } else {

                logger.warn("User " + me.getId() + " try to access method not allowed: saveProductsLayout");

                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        } else {

            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }


    /**
     * Save products marketplace layout.
     *
     * @param layout ProductLayout instance
     * @return 200 if success, error code if not.
     * @throws WebBaseException if an error occur
     */
    @PostMapping(value = "/productmarketplace")
    public Object saveProductMarketplaceLayout(@RequestBody ProductLayout layout) throws WebBaseException {

        Response res = new Response();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());

            // The marketplace layout shares the "pre_sales" permission with the other product
            // endpoints.
            if (commonUtils.checkPermission("pre_sales")) {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jsetting = me.getSetting();

                JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");

                if (jsr_company_ws_setting == null) {

                    jsr_company_ws_setting = mapper.createObjectNode();

                    ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
                }

                // A single object is stored, not a list, so each call overwrites the previous
                // marketplace layout whatever its name. No default flag is touched.
                JsonNode jlayout = mapper.convertValue(layout, JsonNode.class);

                // Jackson's ObjectNode.set returns the node it was called on, so productLayout
                // holds the whole "sr_company_ws" object, not the layout alone.
                JsonNode productLayout = ((ObjectNode) jsr_company_ws_setting).set("productmarketplace_layout", jlayout);

                me.setSetting(jsetting.toString());

                me.setModified(new Date());

                List<String> projections = new ArrayList<>();

                projections.add("setting");
                projections.add("modified");

                me = accountDAO.update(me.getId(), me, projections);

                // The response root is therefore the full "sr_company_ws" object, including any
                // order and product layout arrays.
                res.setRoot(productLayout);
                res.setSuccess(true);

                return new ResponseEntity(res, HttpStatus.OK);

            } else {

                logger.warn("User " + me.getId() + " try to access method not allowed: saveProductMarketplaceLayout");

                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        } else {

            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }


    /**
     * Delete Orders layout.
     *
     * @param orderLayout OrderLayout instance with name
     * @return 200 if success, error code if not.
     * @throws WebBaseException if an error occur
     */
    @DeleteMapping(value = "/orders")
    public Object deleteOrdersLayout(@RequestBody OrderLayout orderLayout) throws WebBaseException {

        Response res = new Response();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());

            if (commonUtils.checkPermission("post_sales")) {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jsetting = me.getSetting();

                JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");

                // Missing nodes are created even for a delete, so a call with no stored layouts
                // still saves an empty "order_layouts" array.
                if (jsr_company_ws_setting == null) {

                    jsr_company_ws_setting = mapper.createObjectNode();

                    ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
                }

                ArrayNode orderLayouts = (ArrayNode) jsr_company_ws_setting.get("order_layouts");

                if (orderLayouts == null) {

                    orderLayouts = mapper.createArrayNode();

                    ((ObjectNode) jsr_company_ws_setting).set("order_layouts", orderLayouts);
                }

                // The size is read once before the loop; removing shrinks the array, which is why
                // the loop stops at the first match.
                int l = orderLayouts.size();

                // Example with [A, B, C], deleting "b": i=1 matches, B is removed and the result
                // is [A, C].
                for (int i = 0; i < l; i++) {

                    if (orderLayouts.get(i).get("name").asText().equalsIgnoreCase(orderLayout.getName())) {

                        // Only the first case-insensitive match is removed. The remaining entries
                        // keep their default flags, even if the removed one was the default.
                        orderLayouts.remove(i);

                        // Without this break, i would run past the shrunk array, and get(i) would
                        // return null before .get("name").
                        break;
                    }
                }

                logger.debug("New Layouts: " + orderLayouts.toString());

                me.setSetting(jsetting.toString());

                me.setModified(new Date());

                List<String> projections = new ArrayList<>();

                projections.add("setting");
                projections.add("modified");

                me = accountDAO.update(me.getId(), me, projections);

                // A delete with no match still saves and returns the unchanged array with success
                // set.
                res.setRoot(orderLayouts);
                res.setSuccess(true);

                return new ResponseEntity(res, HttpStatus.OK);

            } else {

                logger.warn("User " + me.getId() + " try to access method not allowed: deleteOrdersLayout");

                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        } else {

            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }


    /**
     * Delete Products layout.
     *
     * @param productLayout ProductLayout instance with name
     * @return 200 if success, error code if not.
     * @throws WebBaseException if an error occur
     */
    @DeleteMapping(value = "/products")
    public Object deleteProductsLayout(@RequestBody ProductLayout productLayout) throws WebBaseException {

        Response res = new Response();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());

            if (commonUtils.checkPermission("pre_sales")) {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jsetting = me.getSetting();

                JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");

                if (jsr_company_ws_setting == null) {

                    jsr_company_ws_setting = mapper.createObjectNode();

                    ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
                }

                ArrayNode productLayouts = (ArrayNode) jsr_company_ws_setting.get("product_layouts");

                if (productLayouts == null) {

                    productLayouts = mapper.createArrayNode();

                    ((ObjectNode) jsr_company_ws_setting).set("product_layouts", productLayouts);
                }

                // Same removal as deleteOrdersLayout, applied to "product_layouts".
                int l = productLayouts.size();

                for (int i = 0; i < l; i++) {

                    // The match is case-insensitive and limited to the first hit, as in the order
                    // delete.
                    if (productLayouts.get(i).get("name").asText().equalsIgnoreCase(productLayout.getName())) {

                        // After removal the loop breaks at once, so the stale size l is never used
                        // to index past the end.
                        productLayouts.remove(i);

                        break;
                    }
                }

                logger.debug("New Layouts: " + productLayouts.toString());

                me.setSetting(jsetting.toString());

                me.setModified(new Date());

                List<String> projections = new ArrayList<>();

                projections.add("setting");
                projections.add("modified");

                me = accountDAO.update(me.getId(), me, projections);

                res.setRoot(productLayouts);
                res.setSuccess(true);

                return new ResponseEntity(res, HttpStatus.OK);

            } else {

                logger.warn("User " + me.getId() + " try to access method not allowed: deleteProductsLayout");

                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        } else {

            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }



    /**
     * Set Orders layout as default.
     *
     * @param name Layout name
     * @return 200 if success, error code if not.
     * @throws WebBaseException if an error occur
     */
    @PutMapping(value = "/orders/default")
    public Object setOrdersLayoutDefault(@RequestParam(value = "name", required = true) String name) throws WebBaseException {

        Response res = new Response();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());

            if (commonUtils.checkPermission("post_sales")) {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jsetting = me.getSetting();

                JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");

                if (jsr_company_ws_setting == null) {

                    jsr_company_ws_setting = mapper.createObjectNode();

                    ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
                }

                ArrayNode orderLayouts = (ArrayNode) jsr_company_ws_setting.get("order_layouts");

                // A missing array is created and saved empty, so the call succeeds even with no
                // layouts.
                if (orderLayouts == null) {

                    orderLayouts = mapper.createArrayNode();

                    ((ObjectNode) jsr_company_ws_setting).set("order_layouts", orderLayouts);
                }

                // Every entry's flag is rewritten: true for a name match and false otherwise. If
                // no name matches, no layout is left marked default.
                for (JsonNode layout : orderLayouts) {

                    // This match is exact and case-sensitive, unlike save and delete. With "Main"
                    // stored, name=main clears every default.
                    if (layout.get("name").asText().equals(name)) {

                        ((ObjectNode) layout).set("default", mapper.convertValue(true, JsonNode.class));

                    } else {

                        ((ObjectNode) layout).set("default", mapper.convertValue(false, JsonNode.class));
                    }
                }

                logger.debug("New Layouts: " + orderLayouts.toString());

                me.setSetting(jsetting.toString());

                me.setModified(new Date());

                List<String> projections = new ArrayList<>();

                projections.add("setting");
                projections.add("modified");

                me = accountDAO.update(me.getId(), me, projections);

                // The response root is the whole array with updated flags.
                res.setRoot(orderLayouts);
                res.setSuccess(true);

                return new ResponseEntity(res, HttpStatus.OK);

            } else {

                logger.warn("User " + me.getId() + " try to access method not allowed: setOrdersLayoutDefault");

                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        } else {

            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }


    /**
     * Set Products layout as default.
     *
     * @param name Layout name
     * @return 200 if success, error code if not.
     * @throws WebBaseException if an error occur
     */
    @PutMapping(value = "/products/default")
    public Object setProductsLayoutDefault(@RequestParam(value = "name", required = true) String name) throws WebBaseException {

        Response res = new Response();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());

            if (commonUtils.checkPermission("pre_sales")) {
                ObjectMapper mapper = new ObjectMapper();

                JsonNode jsetting = me.getSetting();

                JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");

                if (jsr_company_ws_setting == null) {

                    jsr_company_ws_setting = mapper.createObjectNode();

                    ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
                }

                ArrayNode productLayouts = (ArrayNode) jsr_company_ws_setting.get("product_layouts");

                if (productLayouts == null) {

                    productLayouts = mapper.createArrayNode();

                    ((ObjectNode) jsr_company_ws_setting).set("product_layouts", productLayouts);
                }

                // Same flag rewrite as setOrdersLayoutDefault, over "product_layouts". More than
                // one entry can end up default only if several carry the exact same name.
                for (JsonNode layout : productLayouts) {

                    // The comparison uses equals, so letter case must match the stored name
                    // exactly.
                    if (layout.get("name").asText().equals(name)) {

                        ((ObjectNode) layout).set("default", mapper.convertValue(true, JsonNode.class));

                    } else {

                        ((ObjectNode) layout).set("default", mapper.convertValue(false, JsonNode.class));
                    }
                }

                logger.debug("New Layouts: " + productLayouts.toString());

                me.setSetting(jsetting.toString());

                me.setModified(new Date());

                List<String> projections = new ArrayList<>();

                projections.add("setting");
                projections.add("modified");

                me = accountDAO.update(me.getId(), me, projections);

                res.setRoot(productLayouts);
                res.setSuccess(true);

                return new ResponseEntity(res, HttpStatus.OK);

            } else {

                logger.warn("User " + me.getId() + " try to access method not allowed: setProductsLayoutDefault");

                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        } else {

            // Like every endpoint here, an unauthenticated call is reported with HTTP status OK
            // and the USER_NOT_LOGGED code.
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }

}
