/*
 * Wraps HubspotApi in a set of static operations that move an app user's contact and default deal
 * in HubSpot between lifecycle states. Each operation builds its own HubspotApi, so a throttling
 * timeout given to one call affects only that call. The status and subscription flows have three
 * steps. They read the contact by email, write the contact properties only when the tracked
 * property really changes, and then copy the matching value onto the contact's deal in the
 * "default" pipeline. createOrUpdateContact adds a create-then-update fallback driven by the error
 * that HubspotApi raises for a duplicate contact.
 */
package com.veldeza.common;

import com.veldeza.common.enums.HubspotPropertyEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.HubspotException;
import com.veldeza.common.hubspot.api.CreateContactRequest;
import com.veldeza.common.hubspot.api.HubspotRequestParameters;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.json.SettingSubscription;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hubspot {

    private static final Logger logger = LoggerFactory.getLogger(Hubspot.class);

    /**
     * Values written to the statusApp contact property. Only DEMO_ACTIVE, BEFORE_PAYWALL,
     * DEMO_EXPIRED, FULL_ACTIVE and FULL_EXPIRED have a deal stage in getHubspotStatusValue, so
     * only these five can go through changeStatus with a real change.
     */
    public static final class STATUS {
        public static String DEMO_REQUIRED = "richiesta_demo";
        public static String BEFORE_PAYWALL = "step1_attivazione_demo";
        public static String DEMO_ACTIVE = "demo_active";
        public static String DEMO_EXPIRED = "demo_expired";
        public static String FULL_ACTIVE = "full_active";
        public static String FULL_EXPIRED = "full_expired";
        //CLICK REQUIRED
        public static String CLICK_DEMO_REQUIRED = "click_demo";
        //DEMO NO USE
        public static String DEMO_24H_UNUSED = "demo_no_uso_24h";
        public static String DEMO_48H_UNUSED = "demo_no_uso_48h";
        //FULL NO USE
        public static String FULL_4D_UNUSED = "full_no_uso";

        public static String REGISTERED_TO_NEWSLETTER = "registrato_newsletter";
    }

    /**
     * Values written to the deactivateReactivate property by changeSubscription. The same value is
     * copied onto the default deal unchanged, with no mapping to a stage.
     */
    public static final class SUBSCRIPTION {
        public static String DEMO_DEACTIVATE = "sub_demo_deactivate";
        public static String DEMO_REACTIVATE = "sub_demo_reactivate";
        public static String FULL_DEACTIVATE = "sub_full_deactivate";
        public static String FULL_REACTIVATE = "sub_full_reactivate";
    }

    public static void changeStatus(String email, String newStatus) throws Exception {
        changeStatusAndProperties(email, newStatus, null);
    }

    public static void changeStatusAndProperties(String email, String newStatus, Map<String, Object> contactProperties) throws Exception {
        changeStatusAndProperties(email, newStatus, contactProperties, null);
    }

    /**
     * Only the statusApp value decides whether the deal is touched. When it already equals
     * newStatus, only contactProperties are written, and nothing at all is written if that map is
     * null. contactProperties is put after the status, so an entry with the statusApp key
     * overrides newStatus on the contact.
     */
    public static void changeStatusAndProperties(String email, String newStatus, Map<String, Object> contactProperties, Long throttlingTO) throws Exception {
        HubspotApi hubspot = new HubspotApi();
        if (throttlingTO != null) {
            hubspot.setThrottlingTO(throttlingTO);
        }
        JSONObject response = hubspot.getProfile(email);

        String oldStatus = CommonUtils.getStringIfSet(CommonUtils.getObjIfSet(CommonUtils.getObjIfSet(response, "properties"), HubspotPropertyEnum.statusApp.getKey()), "value");
        String customer_vid = CommonUtils.getStringIfSet(response, "vid");

        if (!oldStatus.equals(newStatus)) {
            Map<String, Object> mapProperties = new HashMap<>();
            mapProperties.put(HubspotPropertyEnum.statusApp.getKey(), newStatus);
            if (contactProperties != null && contactProperties.size() > 0) {
                mapProperties.putAll(contactProperties);
            }
            // Computed before any write, so an unmapped status throws BaseException while the
            // contact is still unchanged.
            String dealStage = getHubspotStatusValue(newStatus);
            hubspot.updateContact(customer_vid, mapProperties);
            // The contact has already been updated at this point, so a missing default deal leaves
            // the new status on the contact with the deal stage untouched.
            String customer_deal_id = hubspot.getDefaultCustomerDealId(customer_vid);
            if (StringUtils.isBlank(customer_deal_id)) {
                throw new HubspotException("HTTP_ERROR", HubspotException.HubspotExceptionContext.HUBSPOT_API.toString(), "Default deal not found");
            } else {
                mapProperties.clear();
                // The deal receives only the mapped stage, not the contact properties. Any status
                // without a mapping in getHubspotStatusValue throws before the contact is
                // updated. Examples are CLICK_DEMO_REQUIRED and the unused-demo statuses.
                mapProperties.put("dealstage", dealStage);
                hubspot.updateDeal(customer_deal_id, mapProperties);
            }
        } else {
            if (contactProperties != null) {
                hubspot.updateContact(customer_vid, contactProperties);
            }
        }
    }

    public static void updateProperties(String email, Map<String, Object> properties) throws Exception {
        updateProperties(email, properties, null);
    }

    /**
     * Writes the given properties to the contact found by email without reading or comparing any
     * status, and without touching deals.
     */
    public static void updateProperties(String email, Map<String, Object> properties, Long throttlingTO) throws Exception {
        HubspotApi hubspot = new HubspotApi();
        if (throttlingTO != null) {
            hubspot.setThrottlingTO(throttlingTO);
        }
        JSONObject response = hubspot.getProfile(email);

        String customer_vid = CommonUtils.getStringIfSet(response, "vid");
        hubspot.updateContact(customer_vid, properties);
    }

    public static void createContact(CreateContactRequest paylaod, Long throttlingTO) throws Exception {
        HubspotApi hubspot = new HubspotApi();
        if (throttlingTO != null) {
            hubspot.setThrottlingTO(throttlingTO);
        }
        hubspot.createContact(paylaod);
    }

    public static void updateContact(String contactId, CreateContactRequest paylaod, Long throttlingTO) throws Exception {
        HubspotApi hubspot = new HubspotApi();
        if (throttlingTO != null) {
            hubspot.setThrottlingTO(throttlingTO);
        }
        HubspotRequestParameters params = new HubspotRequestParameters();
        params.setId(contactId);
        hubspot.updateContact(params, paylaod);
    }

    /**
     * A conflict on create is resolved by updating the existing contact with the same payload.
     * Failures in that fallback, or a message with no ID, are only logged, so the caller sees
     * success. Any other HubspotException is rethrown.
     */
    public static void createOrUpdateContact(CreateContactRequest paylaod) throws Exception {

        try {
            createContact(paylaod, null);
        } catch (HubspotException he) {
            if (HubspotException.HubspotExceptionCode.ALREADY_EXISTS.toString().compareTo(he.getCode()) == 0) {
                logger.warn("Trying to create the hubspot contact {} that already exists", paylaod.getProperties().getEmail());
                String message = he.getOriginalMessage();
                try {
                    // For a message containing "Existing ID: 12345", group(1) is "12345". \w+
                    // stops at the first character that is not a letter, digit or underscore.
                    String patternString = "Existing ID: (\\w+)";
                    Pattern pattern = Pattern.compile(patternString);

                    // Crea il Matcher
                    Matcher matcher = pattern.matcher(message);

                    if (matcher.find()) {
                        String contactId  = matcher.group(1);
                        updateContact(contactId, paylaod, null);
                    }else{
                        logger.warn("Impossible update hubspot contact {} ", message);
                    }
                }catch (Exception ex) {
                    logger.warn("Impossible update hubspot contact {} ", message, ex);
                }
            }else{
                throw he;
            }
        }
    }

    public static void changeSubscription(String email, String newStatus) throws Exception {
        changeSubscriptionAndProperties(email, newStatus, null);
    }

    /**
     * When contactProperties is given, the caller's map is changed in place, because the
     * subscription entry is added to it. Here the subscription value overrides any caller entry
     * with the same key, which is the reverse of changeStatusAndProperties. No throttling override
     * is offered.
     */
    public static void changeSubscriptionAndProperties(String email, String newStatus, Map<String, Object> contactProperties) throws Exception {
        HubspotApi hubspot = new HubspotApi();
        JSONObject response = hubspot.getProfile(email);

        String oldStatus = CommonUtils.getStringIfSet(CommonUtils.getObjIfSet(CommonUtils.getObjIfSet(response, "properties"), HubspotPropertyEnum.deactivateReactivate.getKey()), "value");
        String customer_vid = CommonUtils.getStringIfSet(response, "vid");
        if (!oldStatus.equals(newStatus)) {
            Map<String, Object> properties = new HashMap<>();
            properties.put(HubspotPropertyEnum.deactivateReactivate.getKey(), newStatus);
            if (contactProperties == null) {
                contactProperties = properties;
            } else {
                contactProperties.putAll(properties);
            }
            hubspot.updateContact(customer_vid, contactProperties);
            String customer_deal_id = hubspot.getDefaultCustomerDealId(customer_vid);
            if (StringUtils.isBlank(customer_deal_id)) {
                throw new HubspotException("HTTP_ERROR", HubspotException.HubspotExceptionContext.HUBSPOT_API.toString(), "Default deal not found");
            } else {
                // The deal receives the deactivateReactivate property itself, not a dealstage. The
                // properties map still holds only that single entry.
                hubspot.updateDeal(customer_deal_id, properties);
            }
        } else {
            if (contactProperties != null) {
                hubspot.updateContact(customer_vid, contactProperties);
            }
        }
    }

    /**
     * Exact, case-sensitive match against the STATUS constants. Every other value, including
     * null-free unknown strings, throws BaseException.
     */
    protected static String getHubspotStatusValue(String srStatus) throws Exception {
        if (srStatus.equals(STATUS.DEMO_ACTIVE)) {
            return "presentationscheduled";
        } else if (srStatus.equals(STATUS.BEFORE_PAYWALL))
        {
            return "1701797";
        } else if (srStatus.equals(STATUS.DEMO_EXPIRED)) {
            return "decisionmakerboughtin";
        } else if (srStatus.equals(STATUS.FULL_ACTIVE)) {
            return "contractsent";
        } else if (srStatus.equals(STATUS.FULL_EXPIRED)) {
            return "closedwon";
        } else {
            throw new BaseException("APP_ERROR", "Hubspot.getHubspotStatusValue: unknown status " + srStatus);
        }
    }

    /**
     * Example: paymentType "CREDIT_CARD" with funding "Debit" gives "debit_card", because both
     * comparisons ignore case. paymentType "paypal" is returned as given. A blank paymentType
     * gives "".
     */
    public static String getPaymentMethodValue(SettingSubscription subscription){
        String res  = "";
        if (StringUtils.isNotBlank(subscription.getPaymentType())) {
            String type = subscription.getPaymentType();
            if (Payment_transaction.PAYMENT_METHOD.credit_card.toString().equalsIgnoreCase(type) && subscription.getFunding() != null && "debit".equalsIgnoreCase(subscription.getFunding())){
                res = "debit_card";
            }else{
                res = type;
            }
        }
        return res;
    }
}
