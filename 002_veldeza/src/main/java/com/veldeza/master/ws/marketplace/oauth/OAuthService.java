/*
 * Turns credential settings submitted from a settings screen into credential records, and builds
 * the small HTML pages that report the outcome back to the window that opened the popup. Settings
 * are first read into an immutable CredentialSettings by one of the build*CredentialSettings
 * methods. That happens either from JSON keys named "credential-<prefix>-..." or, for a
 * selling-partner id, from the first stored credential with that merchant id. The result then goes
 * to buildCredentialBundle or buildAmazonCredentialBundle, which load the existing Credential when
 * an id is present or create a new one, and then overwrite its merchant id, username and email.
 * The DAOs and commonUtils are collaborators injected by the constructors. The three-argument
 * constructor leaves marketplaceDAO null, so the methods that read it need the four-argument one.
 */
package com.veldeza.master.ws.marketplace.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.amazon_api.sp_api.enums.AmzApiTypeEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.view.CredentialView;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class OAuthService {

   private static final Logger logger = LoggerFactory.getLogger(OAuthService.class);

   private ChannelDAO channelDAO;
   private CredentialDAO credentialDAO;
   private MarketplaceDAO marketplaceDAO;

   private WebCommonUtils commonUtils;

   /**
    * Carries parsed settings from the parsers to the bundle builders, which read the final fields
    * directly. An empty credentialId means a new Credential will be created rather than an
    * existing one loaded.
    */
   public static class CredentialSettings {

      final Optional<Long> credentialId;
      final String merchantId;
      final Long channelId;
      final String username;
      final String email;
      final String extra_info;

      /**
       * Leaves extra_info null. Note that email comes before username in both parameter lists.
       */
      public CredentialSettings(Optional<Long> credentialId, String merchantId,
                                Long channelId, String email, String username) {
         this(credentialId, merchantId, channelId, email, username, null);
      }
      public CredentialSettings(Optional<Long> credentialId, String merchantId,
         Long channelId, String email, String username, String extra_info) {
         this.credentialId = credentialId;
         this.merchantId = merchantId;
         this.channelId = channelId;
         this.email = email;
         this.username = username;
         this.extra_info = extra_info;
      }
   }

   public OAuthService(ChannelDAO channelDAO, CredentialDAO credentialDAO, WebCommonUtils commonUtils) {
      this.channelDAO = channelDAO;
      this.credentialDAO = credentialDAO;
      this.commonUtils = commonUtils;
   }

   public OAuthService(ChannelDAO channelDAO, CredentialDAO credentialDAO, MarketplaceDAO marketplaceDAO, WebCommonUtils commonUtils) {
      this.channelDAO = channelDAO;
      this.credentialDAO = credentialDAO;
      this.commonUtils = commonUtils;
      this.marketplaceDAO = marketplaceDAO;
   }

   /**
    * Both this and returnOk answer HTTP 200 with text/html; failure is signalled only by the false
    * passed to the page's callback.
    */
   public ResponseEntity<String> returnError(String callbackName, String message) {
      String html = buildHtml(callbackName, false, message);

      HttpHeaders responseHeaders = new HttpHeaders();
      responseHeaders.set("Content-Type", "text/html");
      return new ResponseEntity<>(html, responseHeaders, HttpStatus.OK);
   }

   public ResponseEntity<String> returnOk(String callbackName, String message) {
      String html = buildHtml(callbackName, true, message);
      HttpHeaders responseHeaders = new HttpHeaders();
      responseHeaders.set("Content-Type", "text/html");

      return new ResponseEntity<>(html, responseHeaders, HttpStatus.OK);
   }

   /**
    * The callback name and message are escaped for a JavaScript string context before being put
    * between quotes, so a quote in the message cannot end the literal. In the opener window, the
    * script finds the component with id 'veldeza-settings', takes its credentials view's
    * controller, calls the named method and closes the popup. Example: callbackName "onSaved",
    * succes true, message "ok" gives controller['onSaved'].call(controller, true, 'ok').
    */
   private String buildHtml(String callbackName, boolean succes, String message) {
      StringBuilder sb = new StringBuilder();
      sb.append("<html><head><script>\n")
              .append("  var Ext = opener.Ext;")
              .append("  var controller = Ext.getCmp('veldeza-settings').down('app-settings-credentials').getController();")
              .append("  controller['").append(StringEscapeUtils.escapeEcmaScript(callbackName)).append("'].call(controller, ")
              .append(succes).append(", '").append(StringEscapeUtils.escapeEcmaScript(message))
              .append("'); window.close();\n")
              .append("</script><body></body></html>");
      return sb.toString();
   }

   /**
    * findPath returns the first field with that name anywhere in the tree, so the keys may be
    * nested. With marketplacePrefix "x" the keys read are "credential-x-country",
    * "credential-x-id", "credential-x-merchant-id", "credential-x-username" and
    * "credential-x-email". The country value is the channel id and is required: a missing or
    * non-numeric node yields the default -1 and the call throws.
    */
   public CredentialSettings buildCredentialSettings(JsonNode setting,
      String marketplacePrefix, String mpType) {

      final String prefix = "credential-" + marketplacePrefix + "-";
      Long channelId = setting.findPath(prefix + "country").asLong(-1);
      if (channelId < 0) {
         throw new IllegalArgumentException("for marketplacePrefix " + marketplacePrefix
            + " unable to found country inside: " + setting);
      }
      JsonNode idNode = setting.findPath(prefix + "id");
      // An id field that is present but null or non-numeric becomes Optional.of(0), not empty.
      Optional<Long> credentialId = idNode.isMissingNode() ? Optional.empty() : Optional.of(idNode.asLong());

      // The "mirakl" type returns before the merchant id, username, email and extra_info are read,
      // giving the same result as buildMiraklCredentialSettings.
      if ("mirakl".equalsIgnoreCase(mpType)) {
         return new CredentialSettings(credentialId, null, channelId, null, null);
      }

      String merchantId = setting.findPath(prefix + "merchant-id").asText("");
      String username = setting.findPath(prefix + "username").asText("");
      String email = setting.findPath(prefix + "email").asText("");

      String extra_info = "";
      // Only the "amazon" prefix, in any case, gets this fixed extra_info JSON. Other prefixes
      // keep "", which buildCredentialBundle treats as blank and does not store.
      if ("amazon".compareToIgnoreCase(marketplacePrefix) == 0) {

         ObjectNode ei = new ObjectMapper().createObjectNode();
         ei.put( Credential.ExtraInfoField.API_TYPE.getKey(), AmzApiTypeEnum.SP_API.toString());
         ei.put( Credential.ExtraInfoField.LISTINGS_FEED_TYPE.getKey(), "json");
         ei.put( Credential.ExtraInfoField.THROTTLING_SYNC_RETRY.getKey(), Boolean.FALSE);
         ei.put( Credential.ExtraInfoField.LISTINGS_SYNC_UPDATE.getKey(), 200);
         extra_info = ei.toString();
      }

      // At least one of merchant-id, username or email must be non-blank; missing fields come back
      // as "" from asText(""). Example: only a username passes, with merchantId "".
      if (!StringUtils.isNotBlank(merchantId) && !StringUtils.isNotBlank(username) && !StringUtils.isNotBlank(email)){
         throw new IllegalArgumentException("for marketplacePrefix " + marketplacePrefix
            + " unable to found merchant-id or username or email inside: " + setting);
      }
      return new CredentialSettings(credentialId, merchantId, channelId, email, username, extra_info);
   }

   /**
    * The channel must exist. For non-admin users a matching credential for the same company, the
    * channel's marketplace and the merchant id is rejected with DUPLICATED_CREDENTIAL. A loaded
    * credential keeps its marketplace, status, context and extra_info. A new one gets the
    * channel's marketplace, status "pending" and context "production". In both cases merchant id,
    * channel, marketplace area, username and email are then overwritten from the settings and the
    * channel.
    */
   public CredentialBundle buildCredentialBundle(Company company, CredentialSettings setting) throws BaseException {
      logger.debug("Company settings: {}", company.getSetting());
      Channel channel = this.channelDAO.getChannel(setting.channelId);
      if (channel == null) {
         throw new IllegalStateException("Unable to found channel for " + setting.channelId);
      }
      String context = "production";
      logger.debug("Channel: {}", channel);

      String merchantId = setting.merchantId;

      if (!commonUtils.isAdmin()) {
         // A new credential is checked with id 0.
         boolean isDuplicated = this.credentialDAO.isDuplicated(company.getId(), channel.getMarketplace(), merchantId, setting.credentialId.orElse(0L));
         if (isDuplicated) {
            logger.info("Duplicated credential:  Company: {} Marketplace: {}  Merchant Id: ", company, channel.getMarketplace(), merchantId);
            throw new BaseException("DUPLICATED_CREDENTIAL", "sr_company_ws.error.credential");
         }
      }
      logger.debug("Company: {} Marketplace: {} Merchant Id: {}", company, channel.getMarketplace(), merchantId);

      CredentialBundle credentialBundle = new CredentialBundle();
      if (setting.credentialId.isPresent()) {
         credentialBundle.credential = this.credentialDAO.getCredential(setting.credentialId.get(), null);
      } else {
         credentialBundle.credential = new Credential();
         credentialBundle.credential.setMarketplace(channel.getMarketplace());
         credentialBundle.credential.setStatus("pending");
         credentialBundle.credential.setContext(context);
         if (StringUtils.isNotBlank(setting.extra_info)) {
            credentialBundle.credential.setExtra_info(setting.extra_info);
         }
      }
      credentialBundle.credential.setMerchant_id(merchantId);
      credentialBundle.credential.setChannel(channel.getId());
      credentialBundle.credential.setMarketplace_area(channel.getMarketplace_area());
      credentialBundle.credential.setUsername(setting.username);
      credentialBundle.credential.setEmail(setting.email);
      credentialBundle.channel = channel;
      // The marketplace is loaded by the channel's marketplace id through marketplaceDAO, which
      // the three-argument constructor leaves null.
      credentialBundle.marketplace = this.marketplaceDAO.getMarketplace(channel.getMarketplace());
      return credentialBundle;
   }

   /**
    * Applies the same country and id parsing as buildCredentialSettings and reads nothing else.
    */
   public CredentialSettings buildMiraklCredentialSettings(JsonNode setting, String marketplacePrefix) {
      final String prefix = "credential-" + marketplacePrefix + "-";
      Long channelId = setting.findPath(prefix + "country").asLong(-1);
      if (channelId < 0) {
         throw new IllegalArgumentException("for marketplacePrefix " + marketplacePrefix
            + " unable to found country inside: " + setting);
      }
      JsonNode idNode = setting.findPath(prefix + "id");
      Optional<Long> credentialId = idNode.isMissingNode() ? Optional.empty() : Optional.of(idNode.asLong());
      return new CredentialSettings(credentialId, null, channelId, null, null);
   }

   /**
    * Looks up credentials filtered by merchant_id, limited to one row, and takes the first. It
    * throws when none is found, so any settings it returns carry that credential's id and channel,
    * together with the same fixed extra_info used for the "amazon" prefix. Username and email are
    * null.
    */
   public CredentialSettings buildAmazonCredentialSettings(String sellingPartnerId) {

      Pagination myPagination = new Pagination();
      myPagination.setLimit(1);
      MapSqlParameterSource args = new MapSqlParameterSource();
      args.addValue("merchant_id", sellingPartnerId);

      List<CredentialView> lst = credentialDAO.getCredentials(args, myPagination);
      Credential credential = null;
      if (CollectionUtils.isNotEmpty(lst)) {
         credential = lst.get(0);
      }
      Long channelId = credential != null ? credential.getChannel() : null;
      Optional<Long> credentialId = credential != null ? Optional.of(credential.getId()) : Optional.empty();
      String merchantId = sellingPartnerId;
      ObjectNode ei = new ObjectMapper().createObjectNode();
      ei.put(Credential.ExtraInfoField.API_TYPE.getKey(), AmzApiTypeEnum.SP_API.toString());
      ei.put(Credential.ExtraInfoField.LISTINGS_FEED_TYPE.getKey(), "json");
      ei.put(Credential.ExtraInfoField.THROTTLING_SYNC_RETRY.getKey(), Boolean.FALSE);
      ei.put(Credential.ExtraInfoField.LISTINGS_SYNC_UPDATE.getKey(), 200);

      String extra_info = ei.toString();
      if(CollectionUtils.isNotEmpty(lst)){
        return new CredentialSettings(credentialId, merchantId, channelId, null, null, extra_info);
      }
      throw new IllegalArgumentException("for merchant id " + sellingPartnerId + " unable to found credential");
   }

   /**
    * This does no channel lookup and no duplicate check, and the bundle's channel and marketplace
    * stay unset. Status is reset to "pending" even for a loaded credential. A new credential gets
    * the marketplace found by code "Amazon". Username and email are copied as given, so settings
    * from buildAmazonCredentialSettings set them to null.
    */
   public CredentialBundle buildAmazonCredentialBundle(Company company, CredentialSettings setting) throws BaseException {

      String context = "production";
      String merchantId = setting.merchantId;

      CredentialBundle credentialBundle = new CredentialBundle();
      if (setting.credentialId.isPresent()) {
         credentialBundle.credential = credentialDAO.getCredential(setting.credentialId.get(), null);
      } else {
         credentialBundle.credential = new Credential();
         credentialBundle.credential.setMarketplace(marketplaceDAO.getMarketplaceByCode("Amazon").getId());
         credentialBundle.credential.setContext(context);
         if (StringUtils.isNotBlank(setting.extra_info)) {
            credentialBundle.credential.setExtra_info(setting.extra_info);
         }
      }
      credentialBundle.credential.setStatus("pending");
      credentialBundle.credential.setMerchant_id(merchantId);
      credentialBundle.credential.setUsername(setting.username);
      credentialBundle.credential.setEmail(setting.email);
      return credentialBundle;
   }
}
