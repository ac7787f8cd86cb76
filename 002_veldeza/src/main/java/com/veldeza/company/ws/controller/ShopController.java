/*
 * REST endpoints for shops, each checking the session before doing work. A logged-in user can flip
 * one shop's status if their account owns the shop's credential, or fetch the list that shopDAO
 * reports for credentials with an active presale. An admin can queue one inventory-download run
 * request per chosen credential, with options read from the request's filters. Every failure is
 * rethrown as a WebBaseException carrying HttpStatus.OK plus an error code and message key, so
 * callers read failure from that error rather than from the HTTP status.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.core.BaseRunRequestBuilder;
import com.veldeza.common.core.ListingDownloadInventoryBuilder;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ShopController {
    @Autowired
    private SessionManager session;

    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private ShopDAO shopDAO;

    @Autowired
    private CredentialDAO credentialDAO;

    @Autowired
    private MarketplaceDAO marketplaceDAO;

    @Autowired
    private WebCommonCore webCommonCore;

    /**
     * Flips the shop status: "disabled" becomes "active", and any other value, such as "active",
     * becomes "disabled". The pagination from the query is only copied back into the response.
     */
    @GetMapping("/shop/{id}/togglestatus")
    public Object getToggleShopStatus(
            @PathVariable Long id,
            Pagination pagination,
            @RequestParam(value="projections", required=false) List<String> projections
    ) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        // Every step below needs a logged-in session; without one the USER_NOT_LOGGED error is
        // thrown and no shop is read.
        if (session.isLogged()){
            IAccount me = session.getAccount();

            try {
                // get the shop
                Shop shop = shopDAO.getShop(id);

                // check the ownership of the shop on the user
                if (!credentialDAO.isOwned(me, shop.getCredential()))
                    throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

                // change shop status
                shop.setStatus(shop.getStatus().equals("disabled") ? "active" : "disabled");
                // The modification time is set before saving, so the stored and returned shop
                // carry the same timestamp.
                shop.setModified(new Date());
                // This inner try covers only the save: any failure here becomes
                // COMPANY_SHOP_UPDATE_ERROR, and a BaseException keeps its original message and
                // cause.
                try {
                    shopDAO.update(id, shop);
                    res.setSuccess(true);
                    res.setRoot(shop);
                    res.setPagination(pagination);
                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, "COMPANY_SHOP_UPDATE_ERROR", "sr_company_ws.error.credential", e.getOriginalMessage(), e.getException());
                } catch (Exception e) {
                    throw new WebBaseException(HttpStatus.OK, "COMPANY_SHOP_UPDATE_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
                }
            } catch (BaseException e) {
                // BaseException from loading the shop or checking ownership is wrapped as it is,
                // keeping its own details.
                throw new WebBaseException(HttpStatus.OK, e);
            }
            // Reached only when the save succeeded, so success is true here.
            return new ResponseEntity(res, HttpStatus.OK);
        }
        else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    @GetMapping("/shop/credential_presale_active")
    public Object getCredentialPresaleActive()
            throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        // Only a logged-in session is needed here; no ownership or admin check is made.
        if (session.isLogged()){
            res.setSuccess(true);
            res.setRoot(shopDAO.getCredentialPresaleActive());
            // The pagination is built here rather than taken from the request, with start and
            // limit both set to -1.
            Pagination pagination = new Pagination();
            pagination.setStart(-1L);
            pagination.setLimit(-1);
            res.setPagination(pagination);
            return new ResponseEntity(res, HttpStatus.OK);
        }
        else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    @PutMapping("/shop/request_inventory_alignment")
    public Object requestInventoryAlignment(
            @RequestBody Pagination pagination
    ) throws WebBaseException {
        // The admin check comes first, so non-admins are rejected before the session company or
        // the body is read.
        if (!commonUtils.isAdmin())
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        Response res = new Response();
        res.setSuccess(false);

        Company company = session.getCompany();
        try {
            // read requested parameters
            List<Integer> credentialIds = new ArrayList<>();
            // Each option keeps this default when its filter is absent.
            Boolean closeOnMarketplace = false;
            Boolean unlinkInVeldeza = false;
            Boolean simulation = false;
            String emails = "";
            // Filters are matched by property name and unknown names are ignored. A repeated name
            // overwrites the earlier value. The flag filters must hold integers, and only 1 turns
            // a flag on: 1 gives true, 0 gives false. A missing or non-integer value throws, and
            // that error leaves through the catch below.
            for (Filter filter : pagination.getFilter()){
                if (filter.getProperty().equals("id"))
                    credentialIds = (List<Integer>) filter.getValue();
                else if (filter.getProperty().equals("close_not_in_sr"))
                    closeOnMarketplace = (int) filter.getValue() == 1;
                else if (filter.getProperty().equals("unlink_not_in_mp"))
                    unlinkInVeldeza = (int) filter.getValue() == 1;
                else if (filter.getProperty().equals("simulation"))
                    simulation = (int) filter.getValue() == 1;
                else if (filter.getProperty().equals("emails"))
                    emails = (String) filter.getValue();
            }

            ObjectNode out = JsonNodeFactory.instance.objectNode();
            // Collects the ids of the run requests created, in credential order.
            List<Long> run_requestIds = new ArrayList<>();

            // for each credential id
            for (Integer credentialId : credentialIds){
                // A credential's marketplace is loaded from the id stored on that credential.
                Credential credential = credentialDAO.getCredential(Long.valueOf(credentialId));
                Marketplace marketplace = marketplaceDAO.getMarketplace(credential.getMarketplace());
                // create request
                ListingDownloadInventoryBuilder listingDownloadInventoryBuilder =
                        ListingDownloadInventoryBuilder.createForCredential(company, credential, marketplace)
                        .setCloseOnMarketplace(closeOnMarketplace)
                        .setUnlinkInVeldeza(unlinkInVeldeza).setEmails(emails).setSimulation(simulation)
                        .idAccount(session.getAccountId());
                // An empty Optional leaves this credential out of the returned id list without
                // raising an error.
                Optional<Run_request> request = webCommonCore.createRunRequest((BaseRunRequestBuilder) listingDownloadInventoryBuilder);
                if (request.isPresent()) {
                    run_requestIds.add(request.get().getId());
                }
            }
            // The ids are returned as one comma-joined string: requests 12 and 15 give "12,15",
            // and no requests gives "".
            out.put("run_requests", run_requestIds.stream().map(Object::toString).collect(Collectors.joining(",")));
            res.setRoot(out);
            res.setSuccess(true);
        } catch (Exception e) {
            // Any exception from the loop above stops the whole call, so later credentials get no
            // request.
            throw new WebBaseException(HttpStatus.OK, "INVENTORY_ALIGNMENT_ERROR", "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }

        return new ResponseEntity(res, HttpStatus.OK);
    }
}
