/*
 * Masks personal and credential data before it is shown, by replacing most characters of a value
 * with a fill character while keeping a few at the edges. Plain values, emails, phone numbers and
 * catalog names each have their own helper, and all of them end up in _maskSensitiveInformation.
 * The anonymize overloads change order, credential, supplier and customer objects in place by
 * passing each sensitive field through the matching helper and writing the result back. Callers
 * can check the session flag from isAnonymizationEnabled to decide whether to call them.
 */
package com.veldeza.webcommon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Customer;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.view.CredentialView;

public class Anonymizer {
    /**
     * Keeps a known catalog prefix readable and masks only the rest; prefixes are checked in order
     * and the first match wins, e.g. "Listino Rossi" becomes "Listino " plus mask("Rossi") =
     * "Listino R****". Names with no listed prefix are masked whole.
     */
    public static String maskSensitiveInfoOfCatalogName(String name) {
        if(name == null) return null;
        
        if(name.startsWith("Inventario")) return "Inventario "+maskSensitiveInformation(name.replace("Inventario ", ""));
        else if(name.startsWith("inventario ")) return "inventario "+maskSensitiveInformation(name.replace("inventario ", ""));
        else if(name.startsWith("Listino ")) return "Listino "+maskSensitiveInformation(name.replace("Listino ", ""));
        else if(name.startsWith("listino ")) return "listino "+maskSensitiveInformation(name.replace("listino ", ""));
        else if(name.startsWith("listino_")) return "listino_"+maskSensitiveInformation(name.replace("listino_", ""));
        else if(name.startsWith("Listino_")) return "Listino_"+maskSensitiveInformation(name.replace("Listino_", ""));
        
        return maskSensitiveInformation(name);
    }

    public static String maskSensitiveInformation(String value) {
        // Uses '*' as the fill; e.g. "Giuseppe" (8 chars) keeps "Gi" and "ppe" with 8-5=3 stars
        // between, giving "Gi***ppe".
        return _maskSensitiveInformation(value, "*");
    }

    // Short values keep only the first character; longer ones keep the first two and the last three
    public static String _maskSensitiveInformation(String value, String _char) {
        if(value == null) return null;
        
        // Returning blank input as it is also covers the empty string, so substring(0, 1) below
        // never runs on a zero-length value.
        if(value.isBlank()) return value;

        // At length 6 only one character is hidden ("Roma12" gives "Ro*a12"); at length 5 or less
        // everything after the first character is filled ("Mario" gives "M****").
        if(value.length() <= 5) return value.substring(0, 1) + _char.repeat(value.length() - 1);
        else return value.substring(0, 2) + _char.repeat(value.length() - 5) + value.substring(value.length() - 3);
    }
    public static boolean isAnonymizationEnabled(SessionManager session){
        // A missing attribute comes back as null; returning it directly would throw when unboxed
        // to boolean, so it is treated as disabled.
        Boolean res=session.getAttribute("hide_sensitive_information", Boolean.class);
        if(res==null)
            return false;
        return res;
    }

    public static String maskSensitiveInformationAsEmail(String email) {
        if(email == null) return null;

        int atIndex=email.indexOf('@');
        if(atIndex<0) return maskSensitiveInformation(email);
        String localPart=email.substring(0,atIndex);
        String domain=email.substring(atIndex+1);
        int firstDotIndex=domain.indexOf('.');
        if(firstDotIndex<0) return maskSensitiveInformation(email);
        String domainName=domain.substring(0,firstDotIndex);
        String domainSuffix=domain.substring(firstDotIndex+1);
        return maskSensitiveInformation(localPart)+"@"+ maskSensitiveInformation(domainName)+"."+domainSuffix;
    }

    public static String maskSensitiveInformationAsPhoneNumber(String mobile) {
        if(mobile == null) return null;
        // Fills with '0' rather than '*', so the result still looks like a number; e.g.
        // "3331234567" becomes "3300000567".
        return _maskSensitiveInformation(mobile, "0");
    }
    
    /**
     * Mutates the view in place and returns nothing; null fields stay null because every helper
     * returns null for null.
     */
    public static void anonymize(OrderView ov) {
        ov.setAccount(maskSensitiveInformationAsEmail(ov.getAccount()));
        ov.setBuyer_name(maskSensitiveInformation(ov.getBuyer_name()));
        ov.setBuyer_email(maskSensitiveInformationAsEmail(ov.getBuyer_email()));
        ov.setBuyer_user_id(maskSensitiveInformation(ov.getBuyer_user_id()));
        ov.setBuyer_token(maskSensitiveInformation(ov.getBuyer_token()));
        ov.setBuyer_address1(maskSensitiveInformation(ov.getBuyer_address1()));
        ov.setBuyer_address2(maskSensitiveInformation(ov.getBuyer_address2()));
        ov.setBuyer_mobile(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_mobile()));
        ov.setBuyer_phone(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_phone()));
        ov.setBuyer_fax(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_fax()));
        ov.setBuyer_vat(maskSensitiveInformation(ov.getBuyer_vat()));
        ov.setBuyer_fiscal_code(maskSensitiveInformation(ov.getBuyer_fiscal_code()));
        ov.setBuyer_invoice_ecode(maskSensitiveInformation(ov.getBuyer_invoice_ecode()));

        ov.setBuyer_name_dd(maskSensitiveInformation(ov.getBuyer_name_dd()));
        ov.setBuyer_address1_dd(maskSensitiveInformation(ov.getBuyer_address1_dd()));
        ov.setBuyer_address2_dd(maskSensitiveInformation(ov.getBuyer_address2_dd()));
        ov.setBuyer_mobile_dd(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_mobile_dd()));
        ov.setBuyer_phone_dd(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_phone_dd()));
        ov.setBuyer_fax_dd(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_fax_dd()));

        ov.setCode(maskSensitiveInformation(ov.getCode()));

        ov.setPaypal_transaction_id(maskSensitiveInformation(ov.getPaypal_transaction_id()));

        ov.setTracking(maskSensitiveInformation(ov.getTracking()));
        ov.setTrackingLink(maskSensitiveInformation(ov.getTrackingLink()));

        // Merchant id goes through the email masker; if it has no '@' it falls back to plain
        // masking.
        ov.setMerchant_id(maskSensitiveInformationAsEmail(ov.getMerchant_id()));

        // feedbacks
        var feedbacks = ov.getFeedbacks();
        if(feedbacks != null) {
            // Each entry of the "objects" array is cast to ObjectNode, so every element there must
            // be a JSON object or the cast throws.
            var objects = feedbacks.withArray("objects");

            for(var i = 0; i < objects.size(); i++) {
                var f = (ObjectNode) objects.get(i);

                // Only entries that already have from_name are touched; a non-text value is read
                // with a "" default and replaced by its masked text.
                if(f.has("from_name")) f.put("from_name", maskSensitiveInformation(f.path("from_name").asText("")));
            }
        }
    }
    
    public static void anonymize(CredentialView cred) {
        cred.setApi_key(maskSensitiveInformation(cred.getApi_key()));
        cred.setApi_key_secret(maskSensitiveInformation(cred.getApi_key_secret()));

        cred.setEmail(maskSensitiveInformationAsEmail(cred.getEmail()));

        cred.setMerchant_id(maskSensitiveInformation(cred.getMerchant_id()));
        cred.setMarketplace_app_id(maskSensitiveInformation(cred.getMarketplace_app_id()));

        // Username is masked as an email, which also handles plain usernames through the no-'@'
        // fallback.
        cred.setUsername(maskSensitiveInformationAsEmail(cred.getUsername()));
        cred.setPassword(maskSensitiveInformation(cred.getPassword()));

        cred.setUrl(maskSensitiveInformation(cred.getUrl()));
    }
    
    public static void anonymize(Company_supplier supplier) {
        supplier.setEmail(maskSensitiveInformationAsEmail(supplier.getEmail()));

        // Only an array definition is processed; null returns early and any other node type is
        // left unchanged.
        var definition = supplier.getDefinition();
        if(definition == null) return;
        
        if(definition instanceof ArrayNode) {
            var arrayNode = (ArrayNode) definition;

            for(var i = 0; i < arrayNode.size(); i++) {
                // Elements are expected to be objects with "key" and "value"; the cast throws on
                // any other element type.
                var el = (ObjectNode) arrayNode.get(i);

                // A missing key reads as "", which matches no branch, so the element stays as it
                // is.
                var key = el.path("key").asText("");

                // Keys are matched by substring and the first matching branch wins, so a key
                // containing both "token" and a billing name is masked as a token. If "value" is
                // missing it reads as "", which stays "" after masking and is then written back as
                // "value": "".
                if(key.contains("token")) {
                    el.put("value", maskSensitiveInformation(el.path("value").asText("")));
                } else if(key.contains("billing-name")) {
                    el.put("value", maskSensitiveInformation(el.path("value").asText("")));
                } else if(key.contains("billing-email")) {
                    el.put("value", maskSensitiveInformationAsEmail(el.path("value").asText("")));
                } else if(key.contains("billing-phone")) {
                    el.put("value", maskSensitiveInformationAsPhoneNumber(el.path("value").asText("")));
                } else if(key.contains("billing-taxcode")) {
                    el.put("value", maskSensitiveInformation(el.path("value").asText("")));
                } else if(key.contains("billing-vat-number")) {
                    el.put("value", maskSensitiveInformation(el.path("value").asText("")));
                } else if(key.contains("billing-address")) {
                    el.put("value", maskSensitiveInformation(el.path("value").asText("")));
                } else if(key.contains("billing-pec")) {
                    el.put("value", maskSensitiveInformationAsEmail(el.path("value").asText("")));
                } else if(key.contains("billing-destination-code")) {
                    el.put("value", maskSensitiveInformationAsEmail(el.path("value").asText("")));
                }
            }
            
            System.out.println(definition.toPrettyString());
        }
    }
    
    /**
     * Masks the same buyer and delivery (_dd) fields as the order overload, without the order-only
     * fields such as code, tracking or feedbacks.
     */
    public static void anonymize(Customer ov) {
        ov.setBuyer_name(maskSensitiveInformation(ov.getBuyer_name()));
        ov.setBuyer_email(maskSensitiveInformationAsEmail(ov.getBuyer_email()));
        ov.setBuyer_user_id(maskSensitiveInformation(ov.getBuyer_user_id()));
        ov.setBuyer_address1(maskSensitiveInformation(ov.getBuyer_address1()));
        ov.setBuyer_address2(maskSensitiveInformation(ov.getBuyer_address2()));
        ov.setBuyer_mobile(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_mobile()));
        ov.setBuyer_phone(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_phone()));
        ov.setBuyer_fax(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_fax()));
        ov.setBuyer_vat(maskSensitiveInformation(ov.getBuyer_vat()));
        ov.setBuyer_fiscal_code(maskSensitiveInformation(ov.getBuyer_fiscal_code()));
        ov.setBuyer_invoice_ecode(maskSensitiveInformation(ov.getBuyer_invoice_ecode()));

        ov.setBuyer_name_dd(maskSensitiveInformation(ov.getBuyer_name_dd()));
        ov.setBuyer_address1_dd(maskSensitiveInformation(ov.getBuyer_address1_dd()));
        ov.setBuyer_address2_dd(maskSensitiveInformation(ov.getBuyer_address2_dd()));
        ov.setBuyer_mobile_dd(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_mobile_dd()));
        ov.setBuyer_phone_dd(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_phone_dd()));
        ov.setBuyer_fax_dd(maskSensitiveInformationAsPhoneNumber(ov.getBuyer_fax_dd()));
    }
}
