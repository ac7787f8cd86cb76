/*
 * Deletes a credential together with the data hanging off it: shops linked to the credential are
 * found, their orders and listings deleted, then the shops and finally the credential. After both
 * deletes succeed, the session's company gets a "post_sales" schedule rebuild. The work runs in a
 * REQUIRED transaction on "companyTransactionManager", and failures surface as WebBaseException
 * with HttpStatus.OK.
 */
package com.veldeza.master.ws.service;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.ws.dao.ListingDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.ws.core.WebCommonCore;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CredentialService {
    private static final Logger logger = LoggerFactory.getLogger(CredentialService.class);

    @Autowired
    private OrderDAO orderDAO;
    @Autowired
    private ShopDAO shopDAO;
    @Autowired
    private ListingDAO listingDAO;

    @Autowired
    private CredentialDAO credentialDAO;

    @Autowired
    private SessionManager session;
    @Autowired
    private WebCommonCore webCommonCore;

    /**
     * first deletes all linked orders and listings and shops and then cred
     */
    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED)
    public void deleteCredentialAndRelatedStuff(Long credentialId) {

        // The account is used only for the log line; the company is what the schedule rebuild
        // needs.
        IAccount me = session.getAccount();
        Company company = session.getCompany(); 

        List<Shop> shops = shopDAO.shopsByCredential(credentialId);

        // delete stuff 
        if (shops != null && shops.size() > 0) {
            // Shop ids are collected once so orders and listings are deleted per batch of shops
            // rather than shop by shop.
            List<Long> shopIds = shops.stream().map(Shop::getId).collect(Collectors.toList());
            orderDAO.deleteByShops(shopIds);
            listingDAO.deleteByShops(shopIds);
        }

        // delete related shops 
        if (shopDAO.deleteByCredential(credentialId) && credentialDAO.delete(credentialId)) {
            logger.info("Credential {} deleted by User {}", credentialId, me.getId());

            // success ! send request to engine, postsales service
            try {
                // A rebuild failure is rethrown as an unchecked WebBaseException, which under
                // Spring's default rollback rule marks the surrounding transaction for rollback.
                webCommonCore.rebuildCompanySchedule(company, "post_sales");
            } catch (Exception e) { 
                throw new WebBaseException(HttpStatus.OK, "ERROR_SENDING_COMPANY_REBUILD_SCHEDULE", "sr_company_ws.error.credential", e);
            }
        } else {
            // Reached when deleting the shops returns false, in which case the && means the
            // credential delete is never attempted, or when the credential delete itself returns
            // false.
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_CREDENTIAL", "sr_company_ws.error.credential");
        }
    }

}
