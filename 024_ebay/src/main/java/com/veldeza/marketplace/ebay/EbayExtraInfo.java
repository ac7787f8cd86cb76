/*
 * Holds per-credential boolean switches for the eBay integration, read once from the credential's
 * extra_info JSON text and exposed through read-only getters. Each flag starts at its field
 * initializer and is replaced only when the JSON carries the matching snake_case key. The values
 * do not change after the constructor returns.
 */
package com.veldeza.marketplace.ebay;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.marketplace.CredentialBundle;

public class EbayExtraInfo {

    /**
     * sendUniqueImageAddress, createAttributePlaceholderCredential and uploadHostedPictures
     * default to true and every other flag to false; these values remain whenever a key is absent
     * or parsing fails.
     */
    private boolean sendUniqueImageAddress = true;
    private boolean standbyToAccepted = false;
    private boolean useExtendedOrderID = false;

    private boolean excludeSRLogo = false;
    private boolean skipCloseOnError = false;
    private boolean createAttributePlaceholderCredential = true;
    private boolean uploadHostedPictures = true;
    private boolean alwaysSendDiscountPriceInfo = false;
    private boolean sendSubtitle = false;
    private boolean sendWeight = false;

    public EbayExtraInfo(CredentialBundle credentialBundle) {
        // we parse the extra_info here if it exists and set this to its default values if we don't see them
        try {
            // If getting or parsing extra_info throws, the catch leaves every field at its
            // initializer, because parsing happens before any assignment.
            JsonNode credentialExtraInfo = (new ObjectMapper().readTree(credentialBundle.getCredential().getExtra_info()));

            // Passing the current field as the default keeps the initializer when the key is
            // missing; Jackson's asBoolean also turns "true" or "false" text into the boolean and
            // any nonzero number into true.
            sendUniqueImageAddress = credentialExtraInfo.path("send_unique_image_address").asBoolean(sendUniqueImageAddress);
            standbyToAccepted = credentialExtraInfo.path("standby_to_accepted").asBoolean(standbyToAccepted);
            useExtendedOrderID = credentialExtraInfo.path("use_extended_order_id").asBoolean(useExtendedOrderID);
            excludeSRLogo = credentialExtraInfo.path("exclude_sr_logo").asBoolean(excludeSRLogo);
            skipCloseOnError = credentialExtraInfo.path("skip_close_on_error").asBoolean(skipCloseOnError);
            // The JSON key is "create_attribute_placeholder", which differs from the field and
            // getter names.
            createAttributePlaceholderCredential = credentialExtraInfo.path("create_attribute_placeholder").asBoolean(createAttributePlaceholderCredential);
            uploadHostedPictures = credentialExtraInfo.path("upload_hosted_pictures").asBoolean(uploadHostedPictures);
            alwaysSendDiscountPriceInfo = credentialExtraInfo.path("always_send_discount_price_info").asBoolean(alwaysSendDiscountPriceInfo);
            sendSubtitle = credentialExtraInfo.path("send_subtitle").asBoolean(sendSubtitle);
            sendWeight = credentialExtraInfo.path("send_weight").asBoolean(false);
        } catch (Exception e) {
            // nothing todo we will just use the defaults and do nothing
        }
    }

    public boolean isSendWeight() {
        return sendWeight;
    }

    public boolean isExcludeSRLogo() {
        return excludeSRLogo;
    }

    public boolean isSkipCloseOnError() {
        return skipCloseOnError;
    }

    public boolean isCreateAttributePlaceholderCredential() {
        return createAttributePlaceholderCredential;
    }

    public boolean isSendUniqueImageAddress() {
        return sendUniqueImageAddress;
    }

    public boolean isStandbyToAccepted() {
        return standbyToAccepted;
    }

    public boolean isUseExtendedOrderID() {
        return useExtendedOrderID;
    }

    public boolean isUploadHostedPictures() {
        return uploadHostedPictures;
    }

    public boolean isSendSubtitle() {
        return sendSubtitle;
    }

    public boolean isAlwaysSendDiscountPriceInfo() {
        return alwaysSendDiscountPriceInfo;
    }
}
