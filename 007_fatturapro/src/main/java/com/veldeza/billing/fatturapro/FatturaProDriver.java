/*
 * Sends orders to the FatturaPro API as invoices or sales receipts and records each outcome on the
 * order's Billing_info. apiInit/checkAPISettings swaps the configured ADE password for an access
 * token kept in extraInfo, and createDocument later sends that token as the ADE password.
 * processOrders checks every bundle, then sends each pending or waiting one through
 * documentCreationManagement, createDocument and buildDocument, which maps the order head, rows,
 * shipping and cash-on-delivery fee into a save-document request. getOptions builds the options
 * context and can reset the numeration history kept in extraInfo.
 */
package com.veldeza.billing.fatturapro;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.BillingDriverBundle;
import com.veldeza.billing.BillingException;
import com.veldeza.billing.OrderBundleBilling;
import com.veldeza.billing.OrdersBundleBilling;
import com.veldeza.billing.enums.BillingDocumentTypeEnum;
import com.veldeza.billing.enums.BillingReferenceTypeEnum;
import com.veldeza.billing.fatturapro.api.APIServer;
import com.veldeza.billing.fatturapro.api.ApiRequestSaveDocument;
import com.veldeza.billing.fatturapro.api.ApiResponse;
import com.veldeza.billing.fatturapro.api.ApiResultOk;
import com.veldeza.billing.fatturapro.api.FpBillingData;
import com.veldeza.billing.fatturapro.api.FpDocumentRow;
import com.veldeza.billing.fatturapro.api.RequestParameters;
import com.veldeza.billing.fatturapro.enums.ApiMethodEnum;
import com.veldeza.billing.fatturapro.enums.FpDocumentRowTypeEnum;
import com.veldeza.billing.fatturapro.enums.FpDocumentTypeEnum;
import com.veldeza.billing.fatturapro.enums.PaymentMethodEnum;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.enums.SettingBillingEnum;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.BillingContextDto;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.common.model.json.BillingPaymentMethod;
import com.veldeza.common.rest.exceptions.WaitingForGatewayElaborationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class FatturaProDriver extends BillingDriver {
    private static final Logger logger = LoggerFactory.getLogger(FatturaProDriver.class);

    /**
     * Sent as the provider key both in the password test and in every save-document request.
     */
    private final String providerKey = "PROVIDER_KEY_PLACEHOLDER";


    public FatturaProDriver(BillingDriverBundle driverBundle) throws Exception{
        super(driverBundle);
    }

    /**
     * One client per driver instance, shared by the password test and document saving.
     */
    private APIServer apiServer = new APIServer();


    public static boolean needApiManagement(){
        return true;
    }

    /**
     * Option fields offered for this driver; buildDocument reads payment method, client creation,
     * numeration, reference, VAT code and shipping VAT from billingOptions.
     */
    public static List<BillingOptionFieldEnum> getAvailableOptions(){
        return Arrays.asList(BillingOptionFieldEnum.excludeBilled
                ,BillingOptionFieldEnum.multipleDocuments
                ,BillingOptionFieldEnum.defaultVat
                ,BillingOptionFieldEnum.shippingVat
                ,BillingOptionFieldEnum.reference
                ,BillingOptionFieldEnum.numeration
                ,BillingOptionFieldEnum.createClient
                ,BillingOptionFieldEnum.resetNumeration
                ,BillingOptionFieldEnum.paymentMethod);
    }

    /**
     * Returns true only when checkAPISettings completes; any failure reaches the caller as a
     * BillingException.
     */
    @Override
    public Boolean apiInit() throws BillingException
    {
        checkAPISettings();
        return true;
    }

    /**
     * Sends the configured password and API key to testAdePassword and stores the returned object
     * as the access token in extraInfo. Every failure, including a serialization error, is wrapped
     * in one BillingException.
     */
    protected void checkAPISettings() throws BillingException {
        //checking adePassword
        try {
            RequestParameters params = new RequestParameters();
            params.setAdePassword( driverBundle.getDefinition(SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.API_SECTION, SettingPropertyEnum.PASSWORD), ""));
            params.setApiKey( driverBundle.getDefinition(SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.API_SECTION, SettingPropertyEnum.API_KEY), ""));
            params.setProviderKey(providerKey);
            ApiResponse<String> res = apiServer.testAdePassword(params);
            extraInfo.getAccessToken().setAccessToken(res.getObj());

            String passwordKey = SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.API_SECTION, SettingPropertyEnum.PASSWORD);

            // The stored password setting is replaced by a marker, so later requests rely on the
            // token in extraInfo rather than the setting.
            CommonUtils.saveEntityInSetting(driverBundle.getCompanyBilling().getDefinition(), passwordKey, "[password converted]");
            driverBundle.setCompanyBillingModified(true);

            // Re-serialises extraInfo into the company billing so the new token is saved along
            // with the modified flag set above.
            driverBundle.getCompanyBilling().setExtra_info(mapper.writeValueAsString(extraInfo));

        } catch (Exception ex) {
            throw new BillingException("checkAPISettings", "FatturaproDriver", "Failed retrieving ade password",ex);
        }
    }

    /**
     * Runs two passes. The first only checks that each bundle has a Billing_info. The second
     * creates documents bundle by bundle, collecting exceptions so one bad order does not stop the
     * others. Returns the same bundle object with its Billing_info entries updated in place.
     */
    public OrdersBundleBilling processOrders(OrdersBundleBilling ordersBundleBilling) throws Exception {

        //CRITICAL ERROR MANAGEMENT
        String criticalError = "";
        for(OrderBundleBilling obb : ordersBundleBilling.getOrderBundles())
        {
            // With ids 5 and 9 missing, the text becomes "missing billing_info for
            // order_head.id=5<br>missing billing_info for order_head.id=9".
            if(obb.getBilling_info()==null)
                criticalError += ((criticalError.equals("")) ? "" : "<br>" ) + "missing billing_info for order_head.id=" +obb.getOrder_head().getId() ;
        }

        if(StringUtils.isNotBlank(criticalError))
        {

            for(OrderBundleBilling obb : ordersBundleBilling.getOrderBundles())
            {
                // Bundles without a Billing_info have nowhere to store the message; every other
                // bundle gets the combined error before exception() is called.
                if(obb.getBilling_info()==null)
                    continue;
                obb.getBilling_info().setMessage_code("BILLING_DRIVER_ERROR");
                obb.getBilling_info().setMessage_class("error");
                obb.getBilling_info().setMessage_content(criticalError);
            }

            exception("BILLING_DRIVER_ERROR", "processOrders", "BILLING_DRIVER_ERROR" + "<br>" + criticalError);
        }


        String errorMessages = "";
        for(OrderBundleBilling obb : ordersBundleBilling.getOrderBundles())
        {
            try {

                // Bundles already marked error or fatal are not sent again, though the driver name
                // is still recorded for them below.
                if(!obb.getBilling_info().getMessage_class().equals("error") && !obb.getBilling_info().getMessage_class().equals("fatal")) {
                    switch(obb.getBilling_info().getStatus())
                    {
                        case Billing_info.STATUS.PENDING:
                            documentCreationManagement(obb);
                            break;
                        // A waiting bundle is submitted again. createDocument turns it into an
                        // error if a document_id has already been stored.
                        case Billing_info.STATUS.WAITING:
                            documentCreationManagement(obb);
                            break;
                        default:
                            obb.getBilling_info().setMessage_code("BILLING_DRIVER_ERROR");
                            obb.getBilling_info().setMessage_class("fatal");
                            obb.getBilling_info().setMessage_content("Status " + obb.getBilling_info().getStatus() + " not managed");
                            break;

                    }
                }

                // Stamps the driver name on every bundle that reaches this point, whether or not a
                // document was attempted.
                Billing_info info = obb.getBilling_info();
                BillingInfoDriverInfo driver_info = new BillingInfoDriverInfo(info);
                driver_info.setProperty(BillingInfoDriverInfo.Property.DRIVER_NAME,getName());
                driver_info.update(info);

            } catch (Exception ex){
                // Uses the original message for BaseException, and joins the messages of several
                // failing bundles with the platform line separator.
                errorMessages+= (errorMessages.equals("") ? "" : System.lineSeparator()) + ((ex instanceof  BaseException)?((BaseException)ex).getOriginalMessage():ex.getMessage());
            }

            // Outside the try, so a bundle left with class error or fatal becomes FAILED even
            // after a thrown exception.
            if(obb.getBilling_info().getMessage_class().equals("error") || obb.getBilling_info().getMessage_class().equals("fatal"))
                obb.getBilling_info().setStatus(Billing_info.STATUS.FAILED);
        }

        // Reported once, after all bundles have been handled.
        if(!errorMessages.equals(""))
            exception("BILLING_DRIVER_ERROR","processOrders", "Unmanaged Errors occurred" + "<br>" + errorMessages);

        return ordersBundleBilling;
    }


    /**
     * Clears the message fields before each attempt, so only messages from this attempt remain and
     * the later error/fatal checks see a fresh state.
     */
    private void documentCreationManagement(OrderBundleBilling obb) throws Exception
    {
        Billing_info info = obb.getBilling_info();
        info.setMessage_content("");
        info.setMessage_code("");
        info.setMessage_class("none");
        createDocument(obb);

    }


    /**
     * Maps the stored type string to BillingDocumentTypeEnum by exact constant name, then to the
     * FatturaPro type. An unknown or null name ends in a BillingException.
     */
    private FpDocumentTypeEnum getDocumentType(String type)
    {
        try {
            return FpDocumentTypeEnum.fromSrType(BillingDocumentTypeEnum.valueOf(type));
        } catch (Exception e)
        {
            throw new BillingException("getDocumentType", "FatturaproDriver", "Document type not recognized", e);
        }
    }

    /**
     * Builds the save-document request: the target type, optional payment method, buyer and
     * shipping data, and one row per order row, plus a shipping row and, if present, a
     * cash-on-delivery row. Amounts are sent as strings net of VAT.
     */
    private ApiRequestSaveDocument buildDocument(OrderBundleBilling obb) throws Exception
    {

        // ROOT symbols keep '.' as the decimal separator whatever the default locale; 12.3 is
        // formatted as "12.30000000".
        DecimalFormat decimalFormat = new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT));

        Order_head oh = obb.getOrder_head();

        ContactInfoDto contact = ContactInfoDto.from(oh);

        ApiRequestSaveDocument res = new ApiRequestSaveDocument();

        FpDocumentTypeEnum target = getDocumentType(obb.getBilling_info().getDocument_type());

        res.setTarget(target);

        // A payment method is sent only for invoices with a non-blank payment-method option.
        if(StringUtils.isNotBlank(billingOptions.getPaymentMethod()) && FpDocumentTypeEnum.invoice.equals(target))
        {
            res.setPaymentMethod(PaymentMethodEnum.fromCode(billingOptions.getPaymentMethod()));
        }

        FpBillingData billingData = new FpBillingData();
        res.setBillingData(billingData);


        billingData.setAddCustomer(billingOptions.getCreateClient());
        billingData.setCustomNumeration(billingOptions.getNumeration());



        // Falls back to order_code when the reference option is missing or not a constant name;
        // valueOf(null) also lands in the catch.
        BillingReferenceTypeEnum ref = BillingReferenceTypeEnum.order_code;
        try {
            ref = BillingReferenceTypeEnum.valueOf(billingOptions.getReference());
        } catch (Exception ex)
        {
            logger.warn("BillingReferenceTypeEnum {} not found", billingOptions.getReference());
        }

        // order_id sends the numeric order id; any other reference sends the order code.
        billingData.setOrderNum(BillingReferenceTypeEnum.order_id.equals(ref) ? oh.getId().toString() : oh.getCode());
        billingData.setOrderDate(oh.getDate_order());

        // The VAT number goes only on invoices, while tax code, e-invoice code and PEC are always
        // sent.
        if(FpDocumentTypeEnum.invoice.equals(res.getTarget()))
        {
            billingData.setVatNumber(oh.getBuyer_vat());
        }
        billingData.setTaxCode(oh.getBuyer_fiscal_code());
        billingData.setBillingCode(oh.getBuyer_invoice_ecode());
        billingData.setBillingPec(oh.getBuyer_pec());
        billingData.setBillingCompany(oh.getBuyer_name());

        String[]  names  = CommonUtils.splitName(oh.getBuyer_name());
        if(names!=null && names.length > 0) {
            billingData.setBillingFirstName(names[0]);
            // A single-element or blank-second split fills both names with the first part; for
            // example, ["Rossi"] gives first and last name "Rossi".
            billingData.setBillingLastName((names.length == 1 || StringUtils.isBlank(names[1])) ? names[0] :names[1]);
        }


        billingData.setBillingAddress(oh.getBuyer_address1());
        billingData.setBillingPostcode(oh.getBuyer_zip());
        billingData.setBillingCity(oh.getBuyer_city());
        billingData.setBillingState(oh.getBuyer_province());
        billingData.setBillingCountry(getCountryISO2(oh.getBuyer_country()));

        // Shipping fields come from the contact built from the order head, not from the buyer_*
        // fields used above.
        billingData.setShippingCompany(contact.getName());
        names   = CommonUtils.splitName(contact.getName());
        if(names!=null && names.length > 0) {
            billingData.setShippingFirstName(names[0]);
            billingData.setShippingLastName(names.length == 1 || StringUtils.isBlank(names[1])  ? names[0] :names[1]);
        }
        // address2 is appended after a comma only when it is not blank; for example, "Via Roma 1"
        // and "Scala B" become "Via Roma 1, Scala B".
        billingData.setShippingAddress(contact.getAddress1() + (StringUtils.isBlank(contact.getAddress2()) ? "" : ", " + contact.getAddress2()));
        billingData.setShippingPostcode(contact.getZip());
        billingData.setShippingCity(contact.getCity());
        billingData.setShippingState(contact.getProvince());
        billingData.setShippingCountry(getCountryISO2(contact.getCountry()));


        // The document is marked paid exactly when the order has a payment date.
        billingData.setPaid(obb.getOrder_head().getDate_payment()!=null);


        String taxClassOption = billingOptions.getVatCode();

        Double vatPercOption = 0.0;
        try
        {
            if(StringUtils.isNotBlank(taxClassOption))
            {
                // Only a one- or two-digit code is read as a percentage; any other non-blank code
                // stays a tax class name with vatPercOption left at 0.
                if (Pattern.matches("^\\d{1,2}$", taxClassOption))
                    vatPercOption = Double.valueOf(taxClassOption);
            }
        } catch (Exception ex)
        {
            logger.error("Error converting billing option vat code in FatturaPro.buildDocument {}", taxClassOption, ex);
        }

        List<FpDocumentRow> items = new ArrayList<>();

        // Row prices are treated as VAT-inclusive and brought back to taxable amounts.
        for(Order_row or : obb.getOrder_rows())
        {
            FpDocumentRow item = new FpDocumentRow();
            item.setRowType(FpDocumentRowTypeEnum.line_item);
            item.setProductName(or.getTitle());
            item.setSku(or.getSku());
            item.setItemQuantity(or.getQuantity().toString());

            BigDecimal total = BigDecimal.valueOf(or.getPrice_total().doubleValue());
            BigDecimal totalTaxable = total;

            String taxClass = "";
            Double vatPerc = 0.0;
            // A non-blank default VAT code overrides every row's rate. Its percentage is 0 unless
            // the code is one or two digits, so a code like "N4" sends that class with no VAT
            // taken off.
            if(StringUtils.isNotBlank(taxClassOption))
            {
                taxClass = taxClassOption;
                vatPerc = vatPercOption;
            } else {
                // Without a default code, no_vat==1 forces 0%, and the class is the rate as a
                // Double string; for example, 22 gives "22.0".
                vatPerc = (or.getNo_vat()==1 ? 0 : or.getVat_perc().doubleValue());
                taxClass = vatPerc.toString();
            }

            if(vatPerc!=0)
            {
                // Removes VAT from the gross total: 122.00 at 22% gives 122 / 1.22 = 100.00000000.
                totalTaxable = total.divide(BigDecimal.valueOf(1 + (vatPerc / 100)), 8, RoundingMode.HALF_UP);
            }

            // The subtotal adds the discount/markup back onto the taxable total; for example,
            // taxable 100 and discount 10 give a subtotal of 110.00000000 and a total of
            // 100.00000000.
            BigDecimal totalTaxableNoDiscount = totalTaxable.add(BigDecimal.valueOf(or.getPrice_discount_markup().doubleValue())).setScale(8, RoundingMode.HALF_UP);

            item.setItemSubtotal(decimalFormat.format(totalTaxableNoDiscount));
            item.setItemTotal(decimalFormat.format(totalTaxable));
            item.setItemTaxClass(taxClass);

            items.add(item);
        }
        // The shipping row is always added, even when the shipping price is zero.
        FpDocumentRow item = new FpDocumentRow();

        item.setProductName("Spese di spedizione per ordine " + obb.getOrder_head().getCode());
        item.setRowType(FpDocumentRowTypeEnum.shipping);
        item.setItemQuantity("1");

        BigDecimal totalTaxable = BigDecimal.valueOf(obb.getOrder_head().getShipping_price().doubleValue());
        if(StringUtils.isNotBlank(taxClassOption))
        {

            // With a default VAT code, shipping follows the same rule as the rows: VAT is removed
            // only when the code is one or two digits.
            if(vatPercOption!=0)
            {
                totalTaxable = totalTaxable.divide(BigDecimal.valueOf(1 + (vatPercOption / 100)), 8, RoundingMode.HALF_UP);
            }

            item.setItemTaxClass(taxClassOption);

        } else {
            // Without a default code, the shipping VAT option applies and is 22 when blank or not
            // numeric. For example, 12.20 at 22% gives 10.00000000 with class "22.0".
            String sShippingVat = billingOptions.getShippingVat();
            Double vat = 22.0;
            try
            {
                if(StringUtils.isNotBlank(sShippingVat))
                    vat = Double.valueOf(sShippingVat);
            } catch (Exception ex)
            {
                logger.error("Error converting billing option shipping vat in FatturaPro.buildDocument {}", sShippingVat, ex);
            }

            // At 0%, no tax class is set and the amount is unchanged.
            if(vat!=0)
            {
                totalTaxable = totalTaxable.divide(BigDecimal.valueOf(1 + (vat / 100)), 8, RoundingMode.HALF_UP);
                item.setItemTaxClass(vat.toString());
            }

        }

        // Shipping has no discount, so subtotal and total are equal.
        item.setItemSubtotal(decimalFormat.format(totalTaxable));
        item.setItemTotal(decimalFormat.format(totalTaxable));



        items.add(item);

        // Added only for a non-zero fee. The amount is sent through toString, without the
        // eight-decimal format, VAT removal or tax class.
        if(obb.getOrder_head().getCod_price().doubleValue()!=0)
        {
            item = new FpDocumentRow();
            item.setProductName("Spese aggiuntive per pagamento alla consegna");
            item.setRowType(FpDocumentRowTypeEnum.fee);
            item.setItemQuantity("1");
            item.setItemSubtotal(obb.getOrder_head().getCod_price().toString());
            item.setItemTotal(obb.getOrder_head().getCod_price().toString());
            items.add(item);
        }


        billingData.setDocumentRows(items);

        return res;
    }



    /**
     * Builds and sends one document for the bundle. It has three outcomes: on success the serial
     * number, date and PROCESSED status are set; a WaitingForGatewayElaborationException sets
     * WAITING, so processOrders submits the bundle again on a later run; any other exception sets
     * class error, which processOrders turns into FAILED.
     */
    protected void createDocument(OrderBundleBilling obb) throws Exception
    {
        Billing_info info = obb.getBilling_info();
        BillingInfoDriverInfo driver_info = new BillingInfoDriverInfo(info);
        try
        {
            RequestParameters params = new RequestParameters();
            // Uses the token stored by checkAPISettings, not the password setting.
            params.setAdePassword(extraInfo.getAccessToken().getAccessToken());
            params.setApiKey( driverBundle.getDefinition(SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.API_SECTION, SettingPropertyEnum.API_KEY), ""));
            params.setProviderKey(providerKey);
            ApiRequestSaveDocument req = buildDocument(obb);

            req.setAction(ApiMethodEnum.saveDocument.getEndPoint());
            req.setAdePassword(params.getAdePassword());
            req.setApiKey(params.getApiKey());
            req.setProviderKey(params.getProviderKey());


            driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_DATE, sdf.format(new Date()));

            // Checked after the request is built. The thrown exception is caught below and
            // recorded as an error message, so no second document is saved.
            if(obb.getBilling_info()!=null && StringUtils.isNotBlank(obb.getBilling_info().getDocument_id()))
                throw new RuntimeException("document already created");

            // The full request is stored in driver info only in debug mode.
            if(Boolean.TRUE.equals(driverBundle.getDebugMode()))
                driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_REQUEST, mapper.convertValue(req, JsonNode.class));

            ApiResponse<ApiResultOk> res = apiServer.saveDocument(params, req);

            try
            {
                // A response that cannot be converted to JSON is recorded as "error:" plus the
                // message instead of aborting the save.
                driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_RESPONSE, mapper.convertValue(res.getObj(), JsonNode.class));
            } catch (Exception e) {
                driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_RESPONSE, "error:" + e.getLocalizedMessage());
            }


            info.setDocument_id(res.getObj().getSerialNumber());
            // An existing document type is kept; only a blank one is filled from the request
            // target.
            if(StringUtils.isBlank(info.getDocument_type()))
                info.setDocument_type(req.getTarget().getSrType().toString());

            info.setDate_document(res.getObj().getDate());
            info.setStatus(Billing_info.STATUS.PROCESSED);

            // The last-status properties are recorded only when no error or fatal message is
            // already set.
            if(!info.getMessage_class().equals("error") && !info.getMessage_class().equals("fatal")) {
                driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS_DATE, sdf.format(new Date()));
                driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS, info.getStatus());
            }

        } catch (WaitingForGatewayElaborationException we)
        {
            driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_RESPONSE, we.getResponsePayload());
            info.setStatus(Billing_info.STATUS.WAITING);
            driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS_DATE, sdf.format(new Date()));
            driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS, info.getStatus());
        }catch (Exception ex)
        {
            info.setMessage_content("createDocument: " + exceptionMessageNoStack(ex));
            info.setMessage_code("BILLING_DRIVER_ERROR");
            info.setMessage_class("error");
        }

        // Runs after all three outcomes, so driver info and the modified date are always updated.
        updateDriverInfo(info, driver_info);
        info.setModified(new Date());
    }

    /**
     * These names must match the BillingDocumentTypeEnum constants that getDocumentType resolves.
     */
    @Override
    public List<String> getAllowedDocumentType() {
        return Arrays.asList(
                BillingDocumentTypeEnum.invoice.toString(),
                BillingDocumentTypeEnum.sales_receipt.toString()
        );
    }

    @Override
    public List<String> getAllowedReferenceType() {
        return Arrays.asList(
                BillingReferenceTypeEnum.order_code.toString(),
                BillingReferenceTypeEnum.order_id.toString()
        );
    }

    /**
     * "resetNumeration" (case-insensitive) first clears the numeration history and the numeration
     * option and saves extra_info. Every call then returns the options context.
     */
    @Override
    public BillingContextDto getOptions(String operation) {

        if("resetNumeration".compareToIgnoreCase(operation)==0)
        {
            if(!CollectionUtils.isEmpty(extraInfo.getHistoryNumeration()))
            {
                extraInfo.getHistoryNumeration().clear();
            }
            extraInfo.getBillingOptions().setNumeration("");
            driverBundle.setCompanyBillingModified(true);
            try {
                driverBundle.getCompanyBilling().setExtra_info(mapper.writeValueAsString(extraInfo));
            } catch (JsonProcessingException e) {
                // A serialization failure is rethrown unchecked, after the in-memory reset has
                // already happened.
                throw new RuntimeException(e);
            }
        }

        Boolean reload = ("reload".compareToIgnoreCase(operation)==0);

        BillingContextDto dto = new BillingContextDto();
        Boolean excludeBilled = true;
        // excludeBilled defaults to true and is read from settings only when the FatturaPro enum
        // declares that property.
        if(SettingBillingEnum.FATTURA_PRO.hasProperty(SettingSectionEnum.GENERAL, SettingPropertyEnum.EXCLUDE_BILLED))
        {
            excludeBilled = driverBundle.getDefinition(SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.GENERAL, SettingPropertyEnum.EXCLUDE_BILLED), excludeBilled);
        }

        dto.setExcludeBilled(excludeBilled);

        dto.setAllowedDocs(getAllowedDocumentType());
        dto.setAllowedRefs(getAllowedReferenceType());

        dto.setOptions(extraInfo.getBillingOptions());

        // With no stored history, the history is a one-element set holding the configured
        // numeration, which is "" when unset.
        if(CollectionUtils.isEmpty(extraInfo.getHistoryNumeration()))
            dto.setHistoryNumeration(Sets.newHashSet(driverBundle.getDefinition(SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.API_SECTION, SettingPropertyEnum.NUMERATION), "")));
        else
            dto.setHistoryNumeration(extraInfo.getHistoryNumeration());


        dto.setReference(driverBundle.getDefinition(SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.API_SECTION, SettingPropertyEnum.REFERENCE), ""));

        // Offers every PaymentMethodEnum value as a code/name pair.
        dto.setPaymentMethods(Stream.of(PaymentMethodEnum.values()).map(e -> new BillingPaymentMethod(e.getCode(), e.getName())).collect(Collectors.toList()));


        return dto;
    }

}
