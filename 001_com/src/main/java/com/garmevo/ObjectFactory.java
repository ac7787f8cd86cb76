/*
 * Builds the JAXBElement wrappers that message classes keep in their @XmlElementRef fields, and
 * declares through @XmlElementDecl which element name and Java type each wrapper stands for inside
 * which owning class. Each wrapper pairs a QName constant with a declared type, the owning class
 * as scope, and the caller's value. Many constants share a name, and when reading, JAXB tells them
 * apart by the scope. The no-argument factories return empty request-side objects. The factory
 * holds no instance state, so one instance can serve any number of calls.
 */
package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Element declarations for every optional (JAXBElement) property of the package, which JAXB needs to
 * bind them, and the factory methods the Cdiscount driver uses.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Address names in the main service namespace. QName equality compares only namespace and
     * local part, so City, FirstName, LastName, RelayId and ZipCode here equal their namesakes
     * further down.
     */
    private final static QName _AddressAddress1_QNAME = new QName("http://www.garmevo.com", "Address1");
    private final static QName _AddressAddress2_QNAME = new QName("http://www.garmevo.com", "Address2");
    private final static QName _AddressApartmentNumber_QNAME = new QName("http://www.garmevo.com", "ApartmentNumber");
    private final static QName _AddressBuilding_QNAME = new QName("http://www.garmevo.com", "Building");
    private final static QName _AddressCity_QNAME = new QName("http://www.garmevo.com", "City");
    private final static QName _AddressCompanyName_QNAME = new QName("http://www.garmevo.com", "CompanyName");
    private final static QName _AddressCountry_QNAME = new QName("http://www.garmevo.com", "Country");
    private final static QName _AddressCounty_QNAME = new QName("http://www.garmevo.com", "County");
    private final static QName _AddressFirstName_QNAME = new QName("http://www.garmevo.com", "FirstName");
    private final static QName _AddressInstructions_QNAME = new QName("http://www.garmevo.com", "Instructions");
    private final static QName _AddressLastName_QNAME = new QName("http://www.garmevo.com", "LastName");
    private final static QName _AddressPlaceName_QNAME = new QName("http://www.garmevo.com", "PlaceName");
    private final static QName _AddressRelayId_QNAME = new QName("http://www.garmevo.com", "RelayId");
    private final static QName _AddressStreet_QNAME = new QName("http://www.garmevo.com", "Street");
    private final static QName _AddressZipCode_QNAME = new QName("http://www.garmevo.com", "ZipCode");
    /**
     * Brand and brand-list names; BrandName equals the Product BrandName constant but not the
     * ProductByIdentifier one, which has its own namespace.
     */
    private final static QName _BrandBrandName_QNAME = new QName("http://www.garmevo.com", "BrandName");
    private final static QName _BrandListMessageBrandList_QNAME = new QName("http://www.garmevo.com", "BrandList");
    private final static QName _CarrierDefaultURL_QNAME = new QName("http://www.garmevo.com", "DefaultURL");
    /**
     * _CarrierName_QNAME, _CategoryTreeName_QNAME and every other constant whose local part is
     * Name in the main namespace are equal QNames; only the scope in each declaration separates
     * them.
     */
    private final static QName _CarrierName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _CategoryTreeChildrenCategoryList_QNAME = new QName("http://www.garmevo.com", "ChildrenCategoryList");
    private final static QName _CategoryTreeCode_QNAME = new QName("http://www.garmevo.com", "Code");
    private final static QName _CategoryTreeName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _CategoryTreeMessageCategoryTree_QNAME = new QName("http://www.garmevo.com", "CategoryTree");
    private final static QName _CloseDiscussionRequestDiscussionIds_QNAME = new QName("http://www.garmevo.com", "DiscussionIds");
    private final static QName _CloseDiscussionResultMessageCloseDiscussionResults_QNAME = new QName("http://www.garmevo.com", "CloseDiscussionResults");
    /**
     * These two use the framework messages namespace, so a CatalogID written in the main namespace
     * would not match them.
     */
    private final static QName _ContextMessageCatalogID_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", "CatalogID");
    private final static QName _ContextMessageCustomerPoolID_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", "CustomerPoolID");
    private final static QName _CorporationCorporationCode_QNAME = new QName("http://www.garmevo.com", "CorporationCode");
    private final static QName _CorporationCorporationName_QNAME = new QName("http://www.garmevo.com", "CorporationName");
    private final static QName _CreateRefundVoucherRequestCommercialGestureList_QNAME = new QName("http://www.garmevo.com", "CommercialGestureList");
    private final static QName _CreateRefundVoucherRequestSellerRefundList_QNAME = new QName("http://www.garmevo.com", "SellerRefundList");
    private final static QName _CreateRefundVoucherResponseCreateRefundVoucherResult_QNAME = new QName("http://www.garmevo.com", "CreateRefundVoucherResult");
    /**
     * Customer names; FirstName and LastName equal the Address ones, while the Shipping variants
     * are separate local parts.
     */
    private final static QName _CustomerCivility_QNAME = new QName("http://www.garmevo.com", "Civility");
    private final static QName _CustomerCustomerId_QNAME = new QName("http://www.garmevo.com", "CustomerId");
    private final static QName _CustomerEmail_QNAME = new QName("http://www.garmevo.com", "Email");
    private final static QName _CustomerEncryptedEmail_QNAME = new QName("http://www.garmevo.com", "EncryptedEmail");
    private final static QName _CustomerFirstName_QNAME = new QName("http://www.garmevo.com", "FirstName");
    private final static QName _CustomerLastName_QNAME = new QName("http://www.garmevo.com", "LastName");
    private final static QName _CustomerMobilePhone_QNAME = new QName("http://www.garmevo.com", "MobilePhone");
    private final static QName _CustomerPhone_QNAME = new QName("http://www.garmevo.com", "Phone");
    private final static QName _CustomerShippingFirstName_QNAME = new QName("http://www.garmevo.com", "ShippingFirstName");
    private final static QName _CustomerShippingLastName_QNAME = new QName("http://www.garmevo.com", "ShippingLastName");
    private final static QName _DeliveryModeInformationCode_QNAME = new QName("http://www.garmevo.com", "Code");
    private final static QName _DeliveryModeInformationName_QNAME = new QName("http://www.garmevo.com", "Name");
    /**
     * Filter date names equal the OrderFilter begin and end constants further down, since
     * namespace and local part are the same.
     */
    private final static QName _DiscussionFilterBaseBeginCreationDate_QNAME = new QName("http://www.garmevo.com", "BeginCreationDate");
    private final static QName _DiscussionFilterBaseBeginModificationDate_QNAME = new QName("http://www.garmevo.com", "BeginModificationDate");
    private final static QName _DiscussionFilterBaseEndCreationDate_QNAME = new QName("http://www.garmevo.com", "EndCreationDate");
    private final static QName _DiscussionFilterBaseEndModificationDate_QNAME = new QName("http://www.garmevo.com", "EndModificationDate");
    private final static QName _DiscussionFilterBaseStatusList_QNAME = new QName("http://www.garmevo.com", "StatusList");
    private final static QName _DiscussionMailMailAddress_QNAME = new QName("http://www.garmevo.com", "MailAddress");
    /**
     * Mail contract namespace: this ScopusId is not equal to _ManageParcelRequestScopusId_QNAME
     * despite the same local part.
     */
    private final static QName _DiscussionMailGuidCreationRequestMessageScopusId_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", "ScopusId");
    private final static QName _DiscussionMailGuidCreationResultMessageMailGuid_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", "MailGuid");
    private final static QName _DiscussionMailListMessageDiscussionMailList_QNAME = new QName("http://www.garmevo.com", "DiscussionMailList");
    private final static QName _DiscussionThreadBaseCloseDate_QNAME = new QName("http://www.garmevo.com", "CloseDate");
    private final static QName _DiscussionThreadBaseLastUpdatedDate_QNAME = new QName("http://www.garmevo.com", "LastUpdatedDate");
    private final static QName _DiscussionThreadBaseMessages_QNAME = new QName("http://www.garmevo.com", "Messages");
    private final static QName _DiscussionThreadBaseSubject_QNAME = new QName("http://www.garmevo.com", "Subject");
    private final static QName _GenerateDiscussionMailGuidHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GenerateDiscussionMailGuidRequest_QNAME = new QName("http://www.garmevo.com", "request");
    private final static QName _GenerateDiscussionMailGuidResponseGenerateDiscussionMailGuidResult_QNAME = new QName("http://www.garmevo.com", "GenerateDiscussionMailGuidResult");
    private final static QName _GetAllAllowedCategoryTreeHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetAllAllowedCategoryTreeResponseGetAllAllowedCategoryTreeResult_QNAME = new QName("http://www.garmevo.com", "GetAllAllowedCategoryTreeResult");
    private final static QName _GetAllModelListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetAllModelListResponseGetAllModelListResult_QNAME = new QName("http://www.garmevo.com", "GetAllModelListResult");
    private final static QName _GetAllowedCategoryTreeHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetAllowedCategoryTreeResponseGetAllowedCategoryTreeResult_QNAME = new QName("http://www.garmevo.com", "GetAllowedCategoryTreeResult");
    private final static QName _GetBrandListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetBrandListResponseGetBrandListResult_QNAME = new QName("http://www.garmevo.com", "GetBrandListResult");
    private final static QName _GetDiscussionMailListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetDiscussionMailListRequest_QNAME = new QName("http://www.garmevo.com", "request");
    private final static QName _GetDiscussionMailListRequestDiscussionIds_QNAME = new QName("http://www.garmevo.com", "DiscussionIds");
    private final static QName _GetDiscussionMailListResponseGetDiscussionMailListResult_QNAME = new QName("http://www.garmevo.com", "GetDiscussionMailListResult");
    private final static QName _GetGlobalConfigurationHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetGlobalConfigurationResponseGetGlobalConfigurationResult_QNAME = new QName("http://www.garmevo.com", "GetGlobalConfigurationResult");
    private final static QName _GetModelListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    /**
     * Lowercase names mark operation arguments, and names ending in Result mark response payloads.
     */
    private final static QName _GetModelListModelFilter_QNAME = new QName("http://www.garmevo.com", "modelFilter");
    private final static QName _GetModelListResponseGetModelListResult_QNAME = new QName("http://www.garmevo.com", "GetModelListResult");
    private final static QName _GetOfferListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    /**
     * Both offerFilter constants are equal, yet they are declared with different types
     * (OfferFilter and OfferFilterPaginated), chosen by scope.
     */
    private final static QName _GetOfferListOfferFilter_QNAME = new QName("http://www.garmevo.com", "offerFilter");
    private final static QName _GetOfferListPaginatedHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetOfferListPaginatedOfferFilter_QNAME = new QName("http://www.garmevo.com", "offerFilter");
    private final static QName _GetOfferListPaginatedResponseGetOfferListPaginatedResult_QNAME = new QName("http://www.garmevo.com", "GetOfferListPaginatedResult");
    private final static QName _GetOfferListResponseGetOfferListResult_QNAME = new QName("http://www.garmevo.com", "GetOfferListResult");
    private final static QName _GetOfferPackageSubmissionResultHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetOfferPackageSubmissionResultOfferPackageFilter_QNAME = new QName("http://www.garmevo.com", "offerPackageFilter");
    private final static QName _GetOfferPackageSubmissionResultResponseGetOfferPackageSubmissionResultResult_QNAME = new QName("http://www.garmevo.com", "GetOfferPackageSubmissionResultResult");
    private final static QName _GetOfferQuestionListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetOfferQuestionListOfferQuestionFilter_QNAME = new QName("http://www.garmevo.com", "offerQuestionFilter");
    private final static QName _GetOfferQuestionListResponseGetOfferQuestionListResult_QNAME = new QName("http://www.garmevo.com", "GetOfferQuestionListResult");
    private final static QName _GetOrderClaimListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetOrderClaimListOrderClaimFilter_QNAME = new QName("http://www.garmevo.com", "orderClaimFilter");
    private final static QName _GetOrderClaimListResponseGetOrderClaimListResult_QNAME = new QName("http://www.garmevo.com", "GetOrderClaimListResult");
    private final static QName _GetOrderListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetOrderListOrderFilter_QNAME = new QName("http://www.garmevo.com", "orderFilter");
    private final static QName _GetOrderListResponseGetOrderListResult_QNAME = new QName("http://www.garmevo.com", "GetOrderListResult");
    private final static QName _GetOrderQuestionListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetOrderQuestionListOrderQuestionFilter_QNAME = new QName("http://www.garmevo.com", "orderQuestionFilter");
    private final static QName _GetOrderQuestionListResponseGetOrderQuestionListResult_QNAME = new QName("http://www.garmevo.com", "GetOrderQuestionListResult");
    private final static QName _GetParcelShopListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetParcelShopListResponseGetParcelShopListResult_QNAME = new QName("http://www.garmevo.com", "GetParcelShopListResult");
    private final static QName _GetProductListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetProductListProductFilter_QNAME = new QName("http://www.garmevo.com", "productFilter");
    private final static QName _GetProductListByIdentifierHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetProductListByIdentifierIdentifierRequest_QNAME = new QName("http://www.garmevo.com", "identifierRequest");
    private final static QName _GetProductListByIdentifierResponseGetProductListByIdentifierResult_QNAME = new QName("http://www.garmevo.com", "GetProductListByIdentifierResult");
    private final static QName _GetProductListResponseGetProductListResult_QNAME = new QName("http://www.garmevo.com", "GetProductListResult");
    private final static QName _GetProductPackageProductMatchingFileDataHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetProductPackageProductMatchingFileDataProductPackageFilter_QNAME = new QName("http://www.garmevo.com", "productPackageFilter");
    private final static QName _GetProductPackageProductMatchingFileDataResponseGetProductPackageProductMatchingFileDataResult_QNAME = new QName("http://www.garmevo.com", "GetProductPackageProductMatchingFileDataResult");
    private final static QName _GetProductPackageSubmissionResultHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetProductPackageSubmissionResultProductPackageFilter_QNAME = new QName("http://www.garmevo.com", "productPackageFilter");
    private final static QName _GetProductPackageSubmissionResultResponseGetProductPackageSubmissionResultResult_QNAME = new QName("http://www.garmevo.com", "GetProductPackageSubmissionResultResult");
    private final static QName _GetRelaysFileSubmissionResultHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetRelaysFileSubmissionResultRelaysFileFilter_QNAME = new QName("http://www.garmevo.com", "relaysFileFilter");
    private final static QName _GetRelaysFileSubmissionResultResponseGetRelaysFileSubmissionResultResult_QNAME = new QName("http://www.garmevo.com", "GetRelaysFileSubmissionResultResult");
    private final static QName _GetSellerIndicatorsHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetSellerIndicatorsResponseGetSellerIndicatorsResult_QNAME = new QName("http://www.garmevo.com", "GetSellerIndicatorsResult");
    private final static QName _GetSellerInformationHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _GetSellerInformationResponseGetSellerInformationResult_QNAME = new QName("http://www.garmevo.com", "GetSellerInformationResult");
    private final static QName _GlobalConfigurationMessageCarrierList_QNAME = new QName("http://www.garmevo.com", "CarrierList");
    /**
     * Security sits in the framework messages namespace, like the context and localization names.
     */
    private final static QName _HeaderMessageSecurity_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", "Security");
    private final static QName _IdentifierRequestValueList_QNAME = new QName("http://www.garmevo.com", "ValueList");
    private final static QName _LocalizationMessageCultureName_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", "CultureName");
    private final static QName _LocalizationMessageDecimalPosition_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", "DecimalPosition");
    private final static QName _ManageParcelHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _ManageParcelManageParcelRequest_QNAME = new QName("http://www.garmevo.com", "manageParcelRequest");
    private final static QName _ManageParcelRequestParcelActionsList_QNAME = new QName("http://www.garmevo.com", "ParcelActionsList");
    private final static QName _ManageParcelRequestScopusId_QNAME = new QName("http://www.garmevo.com", "ScopusId");
    private final static QName _ManageParcelResponseManageParcelResult_QNAME = new QName("http://www.garmevo.com", "ManageParcelResult");
    private final static QName _ManageParcelResultMessageParcelActionResultList_QNAME = new QName("http://www.garmevo.com", "ParcelActionResultList");
    /**
     * Message body and sender names, used inside discussion threads.
     */
    private final static QName _MessageContent_QNAME = new QName("http://www.garmevo.com", "Content");
    private final static QName _MessageSender_QNAME = new QName("http://www.garmevo.com", "Sender");
    private final static QName _ModelDefinitionListProperties_QNAME = new QName("http://www.garmevo.com", "ListProperties");
    private final static QName _ModelDefinitionMandatoryModelProperties_QNAME = new QName("http://www.garmevo.com", "MandatoryModelProperties");
    private final static QName _ModelDefinitionMultipleFreeTextProperties_QNAME = new QName("http://www.garmevo.com", "MultipleFreeTextProperties");
    private final static QName _ModelDefinitionSingleFreeTextProperties_QNAME = new QName("http://www.garmevo.com", "SingleFreeTextProperties");
    private final static QName _ModelFilterCategoryCodeList_QNAME = new QName("http://www.garmevo.com", "CategoryCodeList");
    /**
     * Offer names; OfferPoolList equals the SellerMessage constant, and ProductEan and
     * SellerProductId recur in several scopes.
     */
    private final static QName _OfferComments_QNAME = new QName("http://www.garmevo.com", "Comments");
    private final static QName _OfferDiscountList_QNAME = new QName("http://www.garmevo.com", "DiscountList");
    private final static QName _OfferMinimumPriceForPriceAlignment_QNAME = new QName("http://www.garmevo.com", "MinimumPriceForPriceAlignment");
    private final static QName _OfferOfferBenchMark_QNAME = new QName("http://www.garmevo.com", "OfferBenchMark");
    private final static QName _OfferOfferPoolList_QNAME = new QName("http://www.garmevo.com", "OfferPoolList");
    private final static QName _OfferParentProductId_QNAME = new QName("http://www.garmevo.com", "ParentProductId");
    private final static QName _OfferProductEan_QNAME = new QName("http://www.garmevo.com", "ProductEan");
    private final static QName _OfferProductId_QNAME = new QName("http://www.garmevo.com", "ProductId");
    private final static QName _OfferSellerProductId_QNAME = new QName("http://www.garmevo.com", "SellerProductId");
    private final static QName _OfferShippingInformationList_QNAME = new QName("http://www.garmevo.com", "ShippingInformationList");
    private final static QName _OfferStrikedPrice_QNAME = new QName("http://www.garmevo.com", "StrikedPrice");
    private final static QName _OfferFilterOfferPoolId_QNAME = new QName("http://www.garmevo.com", "OfferPoolId");
    private final static QName _OfferFilterSellerProductIdList_QNAME = new QName("http://www.garmevo.com", "SellerProductIdList");
    private final static QName _OfferFilterPaginatedOfferFilterCriterion_QNAME = new QName("http://www.garmevo.com", "OfferFilterCriterion");
    private final static QName _OfferFilterPaginatedOfferPoolId_QNAME = new QName("http://www.garmevo.com", "OfferPoolId");
    private final static QName _OfferFilterPaginatedOfferSortOrder_QNAME = new QName("http://www.garmevo.com", "OfferSortOrder");
    private final static QName _OfferIntegrationReportMessageOfferLogList_QNAME = new QName("http://www.garmevo.com", "OfferLogList");
    private final static QName _OfferIntegrationReportMessagePackageIntegrationStatus_QNAME = new QName("http://www.garmevo.com", "PackageIntegrationStatus");
    private final static QName _OfferListMessageOfferList_QNAME = new QName("http://www.garmevo.com", "OfferList");
    /**
     * Code equals the CategoryTree and DeliveryModeInformation Code constants.
     */
    private final static QName _OfferOrderCode_QNAME = new QName("http://www.garmevo.com", "Code");
    private final static QName _OfferOrderCreationDate_QNAME = new QName("http://www.garmevo.com", "CreationDate");
    private final static QName _OfferOrderExpirationDate_QNAME = new QName("http://www.garmevo.com", "ExpirationDate");
    private final static QName _OfferPackageRequestZipFileFullPath_QNAME = new QName("http://www.garmevo.com", "ZipFileFullPath");
    private final static QName _OfferPoolDescription_QNAME = new QName("http://www.garmevo.com", "Description");
    /**
     * ProductEAN differs in case from ProductEan, so these are distinct QNames, and sending the
     * wrong case would not match.
     */
    private final static QName _OfferQuestionProductEAN_QNAME = new QName("http://www.garmevo.com", "ProductEAN");
    private final static QName _OfferQuestionProductSellerReference_QNAME = new QName("http://www.garmevo.com", "ProductSellerReference");
    private final static QName _OfferQuestionFilterProductEANList_QNAME = new QName("http://www.garmevo.com", "ProductEANList");
    private final static QName _OfferQuestionFilterProductSellerReferenceList_QNAME = new QName("http://www.garmevo.com", "ProductSellerReferenceList");
    private final static QName _OfferQuestionListMessageOfferQuestionList_QNAME = new QName("http://www.garmevo.com", "OfferQuestionList");
    private final static QName _OfferReportLogOfferIntegrationStatus_QNAME = new QName("http://www.garmevo.com", "OfferIntegrationStatus");
    private final static QName _OfferReportLogProductEan_QNAME = new QName("http://www.garmevo.com", "ProductEan");
    private final static QName _OfferReportLogPropertyList_QNAME = new QName("http://www.garmevo.com", "PropertyList");
    private final static QName _OfferReportLogSellerProductId_QNAME = new QName("http://www.garmevo.com", "SellerProductId");
    private final static QName _OfferReportLogSku_QNAME = new QName("http://www.garmevo.com", "Sku");
    private final static QName _OfferReportPropertyLogLogMessage_QNAME = new QName("http://www.garmevo.com", "LogMessage");
    private final static QName _OfferReportPropertyLogName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _OfferReportPropertyLogPropertyCode_QNAME = new QName("http://www.garmevo.com", "PropertyCode");
    private final static QName _OfferReportPropertyLogPropertyError_QNAME = new QName("http://www.garmevo.com", "PropertyError");
    /**
     * Order names; OrderNumber, LastUpdatedDate and PartnerOrderRef recur in other scopes with the
     * same QName.
     */
    private final static QName _OrderBillingAddress_QNAME = new QName("http://www.garmevo.com", "BillingAddress");
    private final static QName _OrderCorporation_QNAME = new QName("http://www.garmevo.com", "Corporation");
    private final static QName _OrderCurrencyCode_QNAME = new QName("http://www.garmevo.com", "CurrencyCode");
    private final static QName _OrderCustomer_QNAME = new QName("http://www.garmevo.com", "Customer");
    private final static QName _OrderLastUpdatedDate_QNAME = new QName("http://www.garmevo.com", "LastUpdatedDate");
    private final static QName _OrderModGesLog_QNAME = new QName("http://www.garmevo.com", "ModGesLog");
    private final static QName _OrderModifiedDate_QNAME = new QName("http://www.garmevo.com", "ModifiedDate");
    private final static QName _OrderOffer_QNAME = new QName("http://www.garmevo.com", "Offer");
    private final static QName _OrderOrderLineList_QNAME = new QName("http://www.garmevo.com", "OrderLineList");
    private final static QName _OrderOrderNumber_QNAME = new QName("http://www.garmevo.com", "OrderNumber");
    private final static QName _OrderOrderState_QNAME = new QName("http://www.garmevo.com", "OrderState");
    private final static QName _OrderParcelList_QNAME = new QName("http://www.garmevo.com", "ParcelList");
    private final static QName _OrderPartnerOrderRef_QNAME = new QName("http://www.garmevo.com", "PartnerOrderRef");
    private final static QName _OrderShippingAddress_QNAME = new QName("http://www.garmevo.com", "ShippingAddress");
    private final static QName _OrderShippingCode_QNAME = new QName("http://www.garmevo.com", "ShippingCode");
    private final static QName _OrderShippingDateMax_QNAME = new QName("http://www.garmevo.com", "ShippingDateMax");
    private final static QName _OrderShippingDateMin_QNAME = new QName("http://www.garmevo.com", "ShippingDateMin");
    private final static QName _OrderVisaCegid_QNAME = new QName("http://www.garmevo.com", "VisaCegid");
    private final static QName _OrderVoucherList_QNAME = new QName("http://www.garmevo.com", "VoucherList");
    private final static QName _OrderClaimFilterOnlyWithMessageFromCdsCustomerService_QNAME = new QName("http://www.garmevo.com", "OnlyWithMessageFromCdsCustomerService");
    private final static QName _OrderClaimListMessageOrderClaimList_QNAME = new QName("http://www.garmevo.com", "OrderClaimList");
    private final static QName _OrderFilterBeginCreationDate_QNAME = new QName("http://www.garmevo.com", "BeginCreationDate");
    private final static QName _OrderFilterBeginModificationDate_QNAME = new QName("http://www.garmevo.com", "BeginModificationDate");
    private final static QName _OrderFilterCorporationCode_QNAME = new QName("http://www.garmevo.com", "CorporationCode");
    private final static QName _OrderFilterEndCreationDate_QNAME = new QName("http://www.garmevo.com", "EndCreationDate");
    private final static QName _OrderFilterEndModificationDate_QNAME = new QName("http://www.garmevo.com", "EndModificationDate");
    private final static QName _OrderFilterOrderReferenceList_QNAME = new QName("http://www.garmevo.com", "OrderReferenceList");
    private final static QName _OrderFilterOrderType_QNAME = new QName("http://www.garmevo.com", "OrderType");
    private final static QName _OrderFilterPartnerOrderRef_QNAME = new QName("http://www.garmevo.com", "PartnerOrderRef");
    private final static QName _OrderFilterStates_QNAME = new QName("http://www.garmevo.com", "States");
    /**
     * Order line names; Sku here is lowercase-k and so differs from the Product and
     * ProductReportLog SKU constants.
     */
    private final static QName _OrderLineAcceptationState_QNAME = new QName("http://www.garmevo.com", "AcceptationState");
    private final static QName _OrderLineCategoryCode_QNAME = new QName("http://www.garmevo.com", "CategoryCode");
    private final static QName _OrderLineInitialPrice_QNAME = new QName("http://www.garmevo.com", "InitialPrice");
    private final static QName _OrderLineIsNegotiated_QNAME = new QName("http://www.garmevo.com", "IsNegotiated");
    private final static QName _OrderLineName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _OrderLineOrderLineChildList_QNAME = new QName("http://www.garmevo.com", "OrderLineChildList");
    private final static QName _OrderLineProductCondition_QNAME = new QName("http://www.garmevo.com", "ProductCondition");
    private final static QName _OrderLineProductEan_QNAME = new QName("http://www.garmevo.com", "ProductEan");
    private final static QName _OrderLineProductId_QNAME = new QName("http://www.garmevo.com", "ProductId");
    private final static QName _OrderLineRefundShippingCharges_QNAME = new QName("http://www.garmevo.com", "RefundShippingCharges");
    private final static QName _OrderLineSellerProductId_QNAME = new QName("http://www.garmevo.com", "SellerProductId");
    private final static QName _OrderLineSku_QNAME = new QName("http://www.garmevo.com", "Sku");
    private final static QName _OrderLineSkuParent_QNAME = new QName("http://www.garmevo.com", "SkuParent");
    private final static QName _OrderListMessageOrderList_QNAME = new QName("http://www.garmevo.com", "OrderList");
    private final static QName _OrderQuestionOrderNumber_QNAME = new QName("http://www.garmevo.com", "OrderNumber");
    private final static QName _OrderQuestionFilterOrderNumberList_QNAME = new QName("http://www.garmevo.com", "OrderNumberList");
    private final static QName _OrderQuestionListMessageOrderQuestionList_QNAME = new QName("http://www.garmevo.com", "OrderQuestionList");
    /**
     * Parcel names; ParcelNumber appears twice, once for action results and once for parcel infos,
     * as equal QNames.
     */
    private final static QName _ParcelCustomerNum_QNAME = new QName("http://www.garmevo.com", "CustomerNum");
    private final static QName _ParcelExternalCarrierName_QNAME = new QName("http://www.garmevo.com", "ExternalCarrierName");
    private final static QName _ParcelExternalCarrierTrackingUrl_QNAME = new QName("http://www.garmevo.com", "ExternalCarrierTrackingUrl");
    private final static QName _ParcelParcelItemList_QNAME = new QName("http://www.garmevo.com", "ParcelItemList");
    private final static QName _ParcelParcelStatus_QNAME = new QName("http://www.garmevo.com", "ParcelStatus");
    private final static QName _ParcelRealCarrierCode_QNAME = new QName("http://www.garmevo.com", "RealCarrierCode");
    private final static QName _ParcelActionResultParcelNumber_QNAME = new QName("http://www.garmevo.com", "ParcelNumber");
    private final static QName _ParcelInfosParcelNumber_QNAME = new QName("http://www.garmevo.com", "ParcelNumber");
    private final static QName _ParcelInfosSku_QNAME = new QName("http://www.garmevo.com", "Sku");
    private final static QName _ParcelItemProductName_QNAME = new QName("http://www.garmevo.com", "ProductName");
    private final static QName _ParcelItemSku_QNAME = new QName("http://www.garmevo.com", "Sku");
    /**
     * Parcel shop names: twenty-eight opening and closing hour names (seven days, morning and
     * afternoon, open and close), five exceptional closing dates, and coordinates.
     */
    private final static QName _ParcelShopAddressComplement_QNAME = new QName("http://www.garmevo.com", "AddressComplement");
    private final static QName _ParcelShopCity_QNAME = new QName("http://www.garmevo.com", "City");
    private final static QName _ParcelShopClosingDate_QNAME = new QName("http://www.garmevo.com", "ClosingDate");
    private final static QName _ParcelShopExceptionalClosingDate1_QNAME = new QName("http://www.garmevo.com", "ExceptionalClosingDate1");
    private final static QName _ParcelShopExceptionalClosingDate2_QNAME = new QName("http://www.garmevo.com", "ExceptionalClosingDate2");
    private final static QName _ParcelShopExceptionalClosingDate3_QNAME = new QName("http://www.garmevo.com", "ExceptionalClosingDate3");
    private final static QName _ParcelShopExceptionalClosingDate4_QNAME = new QName("http://www.garmevo.com", "ExceptionalClosingDate4");
    private final static QName _ParcelShopExceptionalClosingDate5_QNAME = new QName("http://www.garmevo.com", "ExceptionalClosingDate5");
    private final static QName _ParcelShopFridayAfternoonClosingHour_QNAME = new QName("http://www.garmevo.com", "FridayAfternoonClosingHour");
    private final static QName _ParcelShopFridayAfternoonOpeningHour_QNAME = new QName("http://www.garmevo.com", "FridayAfternoonOpeningHour");
    private final static QName _ParcelShopFridayMorningClosingHour_QNAME = new QName("http://www.garmevo.com", "FridayMorningClosingHour");
    private final static QName _ParcelShopFridayMorningOpeningHour_QNAME = new QName("http://www.garmevo.com", "FridayMorningOpeningHour");
    private final static QName _ParcelShopLatitude_QNAME = new QName("http://www.garmevo.com", "Latitude");
    private final static QName _ParcelShopLocality_QNAME = new QName("http://www.garmevo.com", "Locality");
    private final static QName _ParcelShopLongitude_QNAME = new QName("http://www.garmevo.com", "Longitude");
    private final static QName _ParcelShopMondayAfternoonClosingHour_QNAME = new QName("http://www.garmevo.com", "MondayAfternoonClosingHour");
    private final static QName _ParcelShopMondayAfternoonOpeningHour_QNAME = new QName("http://www.garmevo.com", "MondayAfternoonOpeningHour");
    private final static QName _ParcelShopMondayMorningClosingHour_QNAME = new QName("http://www.garmevo.com", "MondayMorningClosingHour");
    private final static QName _ParcelShopMondayMorningOpeningHour_QNAME = new QName("http://www.garmevo.com", "MondayMorningOpeningHour");
    private final static QName _ParcelShopName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _ParcelShopOpeningDate_QNAME = new QName("http://www.garmevo.com", "OpeningDate");
    private final static QName _ParcelShopPhoneNumber_QNAME = new QName("http://www.garmevo.com", "PhoneNumber");
    private final static QName _ParcelShopReference_QNAME = new QName("http://www.garmevo.com", "Reference");
    private final static QName _ParcelShopSaturdayAfternoonClosingHour_QNAME = new QName("http://www.garmevo.com", "SaturdayAfternoonClosingHour");
    private final static QName _ParcelShopSaturdayAfternoonOpeningHour_QNAME = new QName("http://www.garmevo.com", "SaturdayAfternoonOpeningHour");
    private final static QName _ParcelShopSaturdayMorningClosingHour_QNAME = new QName("http://www.garmevo.com", "SaturdayMorningClosingHour");
    private final static QName _ParcelShopSaturdayMorningOpeningHour_QNAME = new QName("http://www.garmevo.com", "SaturdayMorningOpeningHour");
    private final static QName _ParcelShopStreetAndStreetNumber_QNAME = new QName("http://www.garmevo.com", "StreetAndStreetNumber");
    private final static QName _ParcelShopSundayAfternoonClosingHour_QNAME = new QName("http://www.garmevo.com", "SundayAfternoonClosingHour");
    private final static QName _ParcelShopSundayAfternoonOpeningHour_QNAME = new QName("http://www.garmevo.com", "SundayAfternoonOpeningHour");
    private final static QName _ParcelShopSundayMorningClosingHour_QNAME = new QName("http://www.garmevo.com", "SundayMorningClosingHour");
    private final static QName _ParcelShopSundayMorningOpeningHour_QNAME = new QName("http://www.garmevo.com", "SundayMorningOpeningHour");
    private final static QName _ParcelShopTemporaryClosingEndDate_QNAME = new QName("http://www.garmevo.com", "TemporaryClosingEndDate");
    private final static QName _ParcelShopTemporaryClosingStartDate_QNAME = new QName("http://www.garmevo.com", "TemporaryClosingStartDate");
    private final static QName _ParcelShopThursdayAfternoonClosingHour_QNAME = new QName("http://www.garmevo.com", "ThursdayAfternoonClosingHour");
    private final static QName _ParcelShopThursdayAfternoonOpeningHour_QNAME = new QName("http://www.garmevo.com", "ThursdayAfternoonOpeningHour");
    private final static QName _ParcelShopThursdayMorningClosingHour_QNAME = new QName("http://www.garmevo.com", "ThursdayMorningClosingHour");
    private final static QName _ParcelShopThursdayMorningOpeningHour_QNAME = new QName("http://www.garmevo.com", "ThursdayMorningOpeningHour");
    private final static QName _ParcelShopTuesdayAfternoonClosingHour_QNAME = new QName("http://www.garmevo.com", "TuesdayAfternoonClosingHour");
    private final static QName _ParcelShopTuesdayAfternoonOpeningHour_QNAME = new QName("http://www.garmevo.com", "TuesdayAfternoonOpeningHour");
    private final static QName _ParcelShopTuesdayMorningClosingHour_QNAME = new QName("http://www.garmevo.com", "TuesdayMorningClosingHour");
    private final static QName _ParcelShopTuesdayMorningOpeningHour_QNAME = new QName("http://www.garmevo.com", "TuesdayMorningOpeningHour");
    private final static QName _ParcelShopWednesdayAfternoonClosingHour_QNAME = new QName("http://www.garmevo.com", "WednesdayAfternoonClosingHour");
    private final static QName _ParcelShopWednesdayAfternoonOpeningHour_QNAME = new QName("http://www.garmevo.com", "WednesdayAfternoonOpeningHour");
    private final static QName _ParcelShopWednesdayMorningClosingHour_QNAME = new QName("http://www.garmevo.com", "WednesdayMorningClosingHour");
    private final static QName _ParcelShopWednesdayMorningOpeningHour_QNAME = new QName("http://www.garmevo.com", "WednesdayMorningOpeningHour");
    private final static QName _ParcelShopZipCode_QNAME = new QName("http://www.garmevo.com", "ZipCode");
    private final static QName _ParcelShopListMessageParcelShopList_QNAME = new QName("http://www.garmevo.com", "ParcelShopList");
    /**
     * Product names; SKU is upper case and so differs from the lowercase-k Sku used by order lines
     * and parcels.
     */
    private final static QName _ProductBrandName_QNAME = new QName("http://www.garmevo.com", "BrandName");
    private final static QName _ProductEANList_QNAME = new QName("http://www.garmevo.com", "EANList");
    private final static QName _ProductISBN_QNAME = new QName("http://www.garmevo.com", "ISBN");
    private final static QName _ProductName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _ProductSKU_QNAME = new QName("http://www.garmevo.com", "SKU");
    /**
     * The ProductByIdentifier constants use their own namespace, so BrandName, Name and
     * CategoryCode here are not equal to the main-namespace ones.
     */
    private final static QName _ProductByIdentifierBrandName_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "BrandName");
    private final static QName _ProductByIdentifierCategoryCode_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "CategoryCode");
    private final static QName _ProductByIdentifierColor_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "Color");
    private final static QName _ProductByIdentifierEan_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "Ean");
    private final static QName _ProductByIdentifierErrorMessage_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "ErrorMessage");
    private final static QName _ProductByIdentifierFatherProductId_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "FatherProductId");
    private final static QName _ProductByIdentifierImageUrl_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "ImageUrl");
    private final static QName _ProductByIdentifierName_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "Name");
    private final static QName _ProductByIdentifierProductType_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "ProductType");
    private final static QName _ProductByIdentifierSize_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "Size");
    private final static QName _ProductFilterCategoryCode_QNAME = new QName("http://www.garmevo.com", "CategoryCode");
    private final static QName _ProductIntegrationReportMessagePackageIntegrationStatus_QNAME = new QName("http://www.garmevo.com", "PackageIntegrationStatus");
    private final static QName _ProductIntegrationReportMessageProductLogList_QNAME = new QName("http://www.garmevo.com", "ProductLogList");
    private final static QName _ProductListByIdentifierMessageProductListByIdentifier_QNAME = new QName("http://www.garmevo.com/ProductByIdentifier", "ProductListByIdentifier");
    private final static QName _ProductListMessageProductList_QNAME = new QName("http://www.garmevo.com", "ProductList");
    private final static QName _ProductMatchingColor_QNAME = new QName("http://www.garmevo.com", "Color");
    private final static QName _ProductMatchingComment_QNAME = new QName("http://www.garmevo.com", "Comment");
    private final static QName _ProductMatchingSize_QNAME = new QName("http://www.garmevo.com", "Size");
    private final static QName _ProductMatchingFileMessageProductMatchingList_QNAME = new QName("http://www.garmevo.com", "ProductMatchingList");
    private final static QName _ProductModelCategoryCode_QNAME = new QName("http://www.garmevo.com", "CategoryCode");
    private final static QName _ProductModelDefinition_QNAME = new QName("http://www.garmevo.com", "Definition");
    private final static QName _ProductModelName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _ProductModelProductXmlStructure_QNAME = new QName("http://www.garmevo.com", "ProductXmlStructure");
    private final static QName _ProductModelVariationValueList_QNAME = new QName("http://www.garmevo.com", "VariationValueList");
    private final static QName _ProductModelVersion_QNAME = new QName("http://www.garmevo.com", "Version");
    private final static QName _ProductModelListMessageModelList_QNAME = new QName("http://www.garmevo.com", "ModelList");
    private final static QName _ProductPackageRequestZipFileFullPath_QNAME = new QName("http://www.garmevo.com", "ZipFileFullPath");
    private final static QName _ProductReportLogProductIntegrationStatus_QNAME = new QName("http://www.garmevo.com", "ProductIntegrationStatus");
    private final static QName _ProductReportLogPropertyList_QNAME = new QName("http://www.garmevo.com", "PropertyList");
    private final static QName _ProductReportLogSKU_QNAME = new QName("http://www.garmevo.com", "SKU");
    private final static QName _ProductReportPropertyLogLogMessage_QNAME = new QName("http://www.garmevo.com", "LogMessage");
    private final static QName _ProductReportPropertyLogName_QNAME = new QName("http://www.garmevo.com", "Name");
    private final static QName _ProductReportPropertyLogPropertyCode_QNAME = new QName("http://www.garmevo.com", "PropertyCode");
    private final static QName _ProductReportPropertyLogPropertyError_QNAME = new QName("http://www.garmevo.com", "PropertyError");
    private final static QName _RelayIntegrationLogRelayId_QNAME = new QName("http://www.garmevo.com", "RelayId");
    private final static QName _RelayIntegrationReportMessageRelayLogList_QNAME = new QName("http://www.garmevo.com", "RelayLogList");
    private final static QName _RelaysFileIntegrationRequestRelaysFileURI_QNAME = new QName("http://www.garmevo.com", "RelaysFileURI");
    /**
     * Seller names; Email and PhoneNumber equal the Customer and ParcelShop constants.
     */
    private final static QName _SellerEmail_QNAME = new QName("http://www.garmevo.com", "Email");
    private final static QName _SellerLogin_QNAME = new QName("http://www.garmevo.com", "Login");
    private final static QName _SellerMobileNumber_QNAME = new QName("http://www.garmevo.com", "MobileNumber");
    private final static QName _SellerPhoneNumber_QNAME = new QName("http://www.garmevo.com", "PhoneNumber");
    private final static QName _SellerSellerAddress_QNAME = new QName("http://www.garmevo.com", "SellerAddress");
    private final static QName _SellerShopName_QNAME = new QName("http://www.garmevo.com", "ShopName");
    private final static QName _SellerShopUrl_QNAME = new QName("http://www.garmevo.com", "ShopUrl");
    private final static QName _SellerSiretNumber_QNAME = new QName("http://www.garmevo.com", "SiretNumber");
    /**
     * Indicator names, with two value windows and a threshold.
     */
    private final static QName _SellerIndicatorComputationDate_QNAME = new QName("http://www.garmevo.com", "ComputationDate");
    private final static QName _SellerIndicatorDescription_QNAME = new QName("http://www.garmevo.com", "Description");
    private final static QName _SellerIndicatorThreshold_QNAME = new QName("http://www.garmevo.com", "Threshold");
    private final static QName _SellerIndicatorValueD30_QNAME = new QName("http://www.garmevo.com", "ValueD30");
    private final static QName _SellerIndicatorValueD60_QNAME = new QName("http://www.garmevo.com", "ValueD60");
    private final static QName _SellerIndicatorsMessageSellerIndicators_QNAME = new QName("http://www.garmevo.com", "SellerIndicators");
    private final static QName _SellerMessageDeliveryModes_QNAME = new QName("http://www.garmevo.com", "DeliveryModes");
    private final static QName _SellerMessageOfferPoolList_QNAME = new QName("http://www.garmevo.com", "OfferPoolList");
    private final static QName _SellerMessageSeller_QNAME = new QName("http://www.garmevo.com", "Seller");
    private final static QName _SellerRefundOrderLineEan_QNAME = new QName("http://www.garmevo.com", "Ean");
    private final static QName _SellerRefundOrderLineRefundShippingCharges_QNAME = new QName("http://www.garmevo.com", "RefundShippingCharges");
    /**
     * Names of the shared base result message; ErrorList is the usual place where call errors come
     * back.
     */
    private final static QName _ServiceBaseAPIMessageErrorList_QNAME = new QName("http://www.garmevo.com", "ErrorList");
    private final static QName _ServiceBaseAPIMessageSellerLogin_QNAME = new QName("http://www.garmevo.com", "SellerLogin");
    private final static QName _ServiceBaseAPIMessageTokenId_QNAME = new QName("http://www.garmevo.com", "TokenId");
    private final static QName _ServiceMessageErrorMessage_QNAME = new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", "ErrorMessage");
    private final static QName _ShippingInformationDeliveryMode_QNAME = new QName("http://www.garmevo.com", "DeliveryMode");
    private final static QName _SubmitOfferPackageHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _SubmitOfferPackageOfferPackageRequest_QNAME = new QName("http://www.garmevo.com", "offerPackageRequest");
    private final static QName _SubmitOfferPackageResponseSubmitOfferPackageResult_QNAME = new QName("http://www.garmevo.com", "SubmitOfferPackageResult");
    private final static QName _SubmitProductPackageHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _SubmitProductPackageProductPackageRequest_QNAME = new QName("http://www.garmevo.com", "productPackageRequest");
    private final static QName _SubmitProductPackageResponseSubmitProductPackageResult_QNAME = new QName("http://www.garmevo.com", "SubmitProductPackageResult");
    private final static QName _SubmitRelaysFileHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _SubmitRelaysFileRelaysFileRequest_QNAME = new QName("http://www.garmevo.com", "relaysFileRequest");
    private final static QName _SubmitRelaysFileResponseSubmitRelaysFileResult_QNAME = new QName("http://www.garmevo.com", "SubmitRelaysFileResult");
    /**
     * Order validation names; OrderLineList and OrderNumber equal the Order constants but carry
     * different types.
     */
    private final static QName _ValidateOrderCarrierName_QNAME = new QName("http://www.garmevo.com", "CarrierName");
    private final static QName _ValidateOrderOrderLineList_QNAME = new QName("http://www.garmevo.com", "OrderLineList");
    private final static QName _ValidateOrderOrderNumber_QNAME = new QName("http://www.garmevo.com", "OrderNumber");
    private final static QName _ValidateOrderTrackingNumber_QNAME = new QName("http://www.garmevo.com", "TrackingNumber");
    private final static QName _ValidateOrderTrackingUrl_QNAME = new QName("http://www.garmevo.com", "TrackingUrl");
    private final static QName _ValidateOrderLineSellerProductId_QNAME = new QName("http://www.garmevo.com", "SellerProductId");
    private final static QName _ValidateOrderLineTypeOfReturn_QNAME = new QName("http://www.garmevo.com", "TypeOfReturn");
    private final static QName _ValidateOrderLineResultErrors_QNAME = new QName("http://www.garmevo.com", "Errors");
    private final static QName _ValidateOrderLineResultSellerProductId_QNAME = new QName("http://www.garmevo.com", "SellerProductId");
    private final static QName _ValidateOrderListHeaderMessage_QNAME = new QName("http://www.garmevo.com", "headerMessage");
    private final static QName _ValidateOrderListValidateOrderListMessage_QNAME = new QName("http://www.garmevo.com", "validateOrderListMessage");
    private final static QName _ValidateOrderListMessageOrderList_QNAME = new QName("http://www.garmevo.com", "OrderList");
    private final static QName _ValidateOrderListResponseValidateOrderListResult_QNAME = new QName("http://www.garmevo.com", "ValidateOrderListResult");
    private final static QName _ValidateOrderResultErrors_QNAME = new QName("http://www.garmevo.com", "Errors");
    private final static QName _ValidateOrderResultOrderNumber_QNAME = new QName("http://www.garmevo.com", "OrderNumber");
    private final static QName _ValidateOrderResultValidateOrderLineResults_QNAME = new QName("http://www.garmevo.com", "ValidateOrderLineResults");
    private final static QName _ValidateOrderResultWarnings_QNAME = new QName("http://www.garmevo.com", "Warnings");
    private final static QName _ValidationResultMessageValidateOrderResults_QNAME = new QName("http://www.garmevo.com", "ValidateOrderResults");
    private final static QName _VariationDescriptionVariantValueDescription_QNAME = new QName("http://www.garmevo.com", "VariantValueDescription");
    /**
     * Voucher names.
     */
    private final static QName _VoucherCreateDate_QNAME = new QName("http://www.garmevo.com", "CreateDate");
    private final static QName _VoucherSource_QNAME = new QName("http://www.garmevo.com", "Source");

    /**
     * JAXB creates the registry with this constructor when it builds a context from the package.
     */
    public ObjectFactory() {
    }

    /**
     * Empty status list; the one-argument overload further down wraps such a list as the
     * StatusList element of a discussion filter.
     */
    public ArrayOfDiscussionStateFilter createArrayOfDiscussionStateFilter() {
        return new ArrayOfDiscussionStateFilter();
    }

    /**
     * Empty order-state list, to be filled and then wrapped by createOrderFilterStates.
     */
    public ArrayOfOrderStateEnum createArrayOfOrderStateEnum() {
        return new ArrayOfOrderStateEnum();
    }

    /**
     * Empty list for the commercial gesture element, wrapped afterwards by
     * createCreateRefundVoucherRequestCommercialGestureList.
     */
    public ArrayOfRefundInformation createArrayOfRefundInformation() {
        return new ArrayOfRefundInformation();
    }

    /**
     * Empty list for seller refunds, wrapped afterwards by
     * createCreateRefundVoucherRequestSellerRefundList.
     */
    public ArrayOfSellerRefundRequest createArrayOfSellerRefundRequest() {
        return new ArrayOfSellerRefundRequest();
    }

    /**
     * Empty list of orders to validate, wrapped by createValidateOrderListMessageOrderList.
     */
    public ArrayOfValidateOrder createArrayOfValidateOrder() {
        return new ArrayOfValidateOrder();
    }

    /**
     * Empty list of lines for one ValidateOrder, wrapped by createValidateOrderOrderLineList.
     */
    public ArrayOfValidateOrderLine createArrayOfValidateOrderLine() {
        return new ArrayOfValidateOrderLine();
    }

    /**
     * Empty refund request; its two lists are attached through the CommercialGestureList and
     * SellerRefundList wrappers.
     */
    public CreateRefundVoucherRequest createCreateRefundVoucherRequest() {
        return new CreateRefundVoucherRequest();
    }

    /**
     * Empty identifier request; its ValueList goes in through createIdentifierRequestValueList,
     * and the request itself through createGetProductListByIdentifierIdentifierRequest.
     */
    public IdentifierRequest createIdentifierRequest() {
        return new IdentifierRequest();
    }

    /**
     * Empty offer package request; the zip path goes in through
     * createOfferPackageRequestZipFileFullPath.
     */
    public OfferPackageRequest createOfferPackageRequest() {
        return new OfferPackageRequest();
    }

    /**
     * Empty offer question filter, whose EAN and seller-reference lists are string-list wrappers.
     */
    public OfferQuestionFilter createOfferQuestionFilter() {
        return new OfferQuestionFilter();
    }

    /**
     * Empty claim filter, with one optional Boolean wrapper declared for it further down.
     */
    public OrderClaimFilter createOrderClaimFilter() {
        return new OrderClaimFilter();
    }

    /**
     * Empty order filter, whose dates, states, order type and reference lists are each set through
     * their own wrappers.
     */
    public OrderFilter createOrderFilter() {
        return new OrderFilter();
    }

    /**
     * Empty order question filter, holding only an order number list wrapper.
     */
    public OrderQuestionFilter createOrderQuestionFilter() {
        return new OrderQuestionFilter();
    }

    /**
     * Empty package filter. The same type is the argument of three operations: offer package
     * results, product package results and product matching data.
     */
    public PackageFilter createPackageFilter() {
        return new PackageFilter();
    }

    public RefundInformation createRefundInformation() {
        return new RefundInformation();
    }

    /**
     * Empty validation entry for one order, with carrier, line list, order number and tracking
     * wrappers declared further down.
     */
    public ValidateOrder createValidateOrder() {
        return new ValidateOrder();
    }

    /**
     * Empty validation line, with seller product id and return type wrappers.
     */
    public ValidateOrderLine createValidateOrderLine() {
        return new ValidateOrderLine();
    }

    /**
     * Empty outer validation message; its OrderList wrapper holds an ArrayOfValidateOrder.
     */
    public ValidateOrderListMessage createValidateOrderListMessage() {
        return new ValidateOrderListMessage();
    }

    /**
     * First street line of an Address. A null argument gives a wrapper that JAXBElement reports as
     * nil, which differs from leaving the Address field null.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Address1", scope = Address.class)
    public JAXBElement<String> createAddressAddress1(String value) {
        return new JAXBElement<String>(_AddressAddress1_QNAME, String.class, Address.class, value);
    }

    /**
     * Second address line, free text passed through without checks.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Address2", scope = Address.class)
    public JAXBElement<String> createAddressAddress2(String value) {
        return new JAXBElement<String>(_AddressAddress2_QNAME, String.class, Address.class, value);
    }

    /**
     * Apartment number is text, so a value such as 12B is sent unchanged.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ApartmentNumber", scope = Address.class)
    public JAXBElement<String> createAddressApartmentNumber(String value) {
        return new JAXBElement<String>(_AddressApartmentNumber_QNAME, String.class, Address.class, value);
    }

    /**
     * Building as text; an empty string writes an empty element, while null writes a nil one.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Building", scope = Address.class)
    public JAXBElement<String> createAddressBuilding(String value) {
        return new JAXBElement<String>(_AddressBuilding_QNAME, String.class, Address.class, value);
    }

    /**
     * City shares its QName with ParcelShop City; the Address scope selects this declaration
     * inside an Address.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "City", scope = Address.class)
    public JAXBElement<String> createAddressCity(String value) {
        return new JAXBElement<String>(_AddressCity_QNAME, String.class, Address.class, value);
    }

    /**
     * Company name, declared as String, so JAXB writes it with no conversion.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CompanyName", scope = Address.class)
    public JAXBElement<String> createAddressCompanyName(String value) {
        return new JAXBElement<String>(_AddressCompanyName_QNAME, String.class, Address.class, value);
    }

    /**
     * Country is typed String here, not the Country enum, so a value like FR is not checked
     * against that enum or its framework namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Country", scope = Address.class)
    public JAXBElement<String> createAddressCountry(String value) {
        return new JAXBElement<String>(_AddressCountry_QNAME, String.class, Address.class, value);
    }

    /**
     * County is its own element despite the near-identical local part to Country; a country code
     * passed here goes out under County.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "County", scope = Address.class)
    public JAXBElement<String> createAddressCounty(String value) {
        return new JAXBElement<String>(_AddressCounty_QNAME, String.class, Address.class, value);
    }

    /**
     * Equal QName to Customer FirstName; the Address.class scope passed to the constructor keeps
     * the two declarations apart.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "FirstName", scope = Address.class)
    public JAXBElement<String> createAddressFirstName(String value) {
        return new JAXBElement<String>(_AddressFirstName_QNAME, String.class, Address.class, value);
    }

    /**
     * Delivery instructions as free text; leaving the Address field null omits the element
     * altogether.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Instructions", scope = Address.class)
    public JAXBElement<String> createAddressInstructions(String value) {
        return new JAXBElement<String>(_AddressInstructions_QNAME, String.class, Address.class, value);
    }

    /**
     * Equal QName to Customer LastName, told apart by the Address scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "LastName", scope = Address.class)
    public JAXBElement<String> createAddressLastName(String value) {
        return new JAXBElement<String>(_AddressLastName_QNAME, String.class, Address.class, value);
    }

    /**
     * Place name as text; like each wrapper here it is only paired with name, type and scope, with
     * no validation.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PlaceName", scope = Address.class)
    public JAXBElement<String> createAddressPlaceName(String value) {
        return new JAXBElement<String>(_AddressPlaceName_QNAME, String.class, Address.class, value);
    }

    /**
     * Equal QName to RelayIntegrationLog RelayId, also a String, so only the scope decides which
     * class receives it when reading.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "RelayId", scope = Address.class)
    public JAXBElement<String> createAddressRelayId(String value) {
        return new JAXBElement<String>(_AddressRelayId_QNAME, String.class, Address.class, value);
    }

    /**
     * Street as its own element, separate from Address1 and Address2.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Street", scope = Address.class)
    public JAXBElement<String> createAddressStreet(String value) {
        return new JAXBElement<String>(_AddressStreet_QNAME, String.class, Address.class, value);
    }

    /**
     * ZipCode is a String, so leading zeros as in 01000 survive where a numeric type would drop
     * them; same QName as ParcelShop ZipCode.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ZipCode", scope = Address.class)
    public JAXBElement<String> createAddressZipCode(String value) {
        return new JAXBElement<String>(_AddressZipCode_QNAME, String.class, Address.class, value);
    }

    /**
     * Brand name text; the ProductByIdentifier BrandName is a different QName because of its
     * namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BrandName", scope = Brand.class)
    public JAXBElement<String> createBrandBrandName(String value) {
        return new JAXBElement<String>(_BrandBrandName_QNAME, String.class, Brand.class, value);
    }

    /**
     * Brand list for a BrandListMessage; readers check the field for null (absent) before calling
     * getValue.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BrandList", scope = BrandListMessage.class)
    public JAXBElement<ArrayOfBrand> createBrandListMessageBrandList(ArrayOfBrand value) {
        return new JAXBElement<ArrayOfBrand>(_BrandListMessageBrandList_QNAME, ArrayOfBrand.class, BrandListMessage.class, value);
    }

    /**
     * Default URL as plain text; nothing parses it, so a malformed value is sent as given.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "DefaultURL", scope = Carrier.class)
    public JAXBElement<String> createCarrierDefaultURL(String value) {
        return new JAXBElement<String>(_CarrierDefaultURL_QNAME, String.class, Carrier.class, value);
    }

    /**
     * Equal QName to the other Name declarations in the main namespace; only the Carrier scope
     * routes it to Carrier.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = Carrier.class)
    public JAXBElement<String> createCarrierName(String value) {
        return new JAXBElement<String>(_CarrierName_QNAME, String.class, Carrier.class, value);
    }

    /**
     * Children of a CategoryTree node, typed ArrayOfCategoryTree, so a tree nests one such wrapper
     * per level.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ChildrenCategoryList", scope = CategoryTree.class)
    public JAXBElement<ArrayOfCategoryTree> createCategoryTreeChildrenCategoryList(ArrayOfCategoryTree value) {
        return new JAXBElement<ArrayOfCategoryTree>(_CategoryTreeChildrenCategoryList_QNAME, ArrayOfCategoryTree.class, CategoryTree.class, value);
    }

    /**
     * Equal QName to DeliveryModeInformation and OfferOrder Code; the CategoryTree scope separates
     * it.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Code", scope = CategoryTree.class)
    public JAXBElement<String> createCategoryTreeCode(String value) {
        return new JAXBElement<String>(_CategoryTreeCode_QNAME, String.class, CategoryTree.class, value);
    }

    /**
     * Node name; CategoryTree.getName returns exactly this kind of wrapper.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = CategoryTree.class)
    public JAXBElement<String> createCategoryTreeName(String value) {
        return new JAXBElement<String>(_CategoryTreeName_QNAME, String.class, CategoryTree.class, value);
    }

    /**
     * Root node of a CategoryTreeMessage; nested nodes use the same CategoryTree type, so the
     * whole tree hangs off this one wrapper.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CategoryTree", scope = CategoryTreeMessage.class)
    public JAXBElement<CategoryTree> createCategoryTreeMessageCategoryTree(CategoryTree value) {
        return new JAXBElement<CategoryTree>(_CategoryTreeMessageCategoryTree_QNAME, CategoryTree.class, CategoryTreeMessage.class, value);
    }

    /**
     * Ids as an ArrayOflong; for example, adding 101L and 102L through getLong gives two long
     * children under DiscussionIds.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "DiscussionIds", scope = CloseDiscussionRequest.class)
    public JAXBElement<ArrayOflong> createCloseDiscussionRequestDiscussionIds(ArrayOflong value) {
        return new JAXBElement<ArrayOflong>(_CloseDiscussionRequestDiscussionIds_QNAME, ArrayOflong.class, CloseDiscussionRequest.class, value);
    }

    /**
     * Result list of a CloseDiscussionResultMessage; CloseDiscussionResult itself holds one
     * optional Long DiscussionId.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CloseDiscussionResults", scope = CloseDiscussionResultMessage.class)
    public JAXBElement<ArrayOfCloseDiscussionResult> createCloseDiscussionResultMessageCloseDiscussionResults(ArrayOfCloseDiscussionResult value) {
        return new JAXBElement<ArrayOfCloseDiscussionResult>(_CloseDiscussionResultMessageCloseDiscussionResults_QNAME, ArrayOfCloseDiscussionResult.class, CloseDiscussionResultMessage.class, value);
    }

    /**
     * Framework-namespace catalog id for ContextMessage.setCatalogID; a null Integer becomes nil,
     * unlike SiteID, which is a plain field.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", name = "CatalogID", scope = ContextMessage.class)
    public JAXBElement<Integer> createContextMessageCatalogID(Integer value) {
        return new JAXBElement<Integer>(_ContextMessageCatalogID_QNAME, Integer.class, ContextMessage.class, value);
    }

    /**
     * Same pattern as CatalogID: build the wrapper here and pass it to setCustomerPoolID; 0 is
     * sent as 0, and null as nil.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", name = "CustomerPoolID", scope = ContextMessage.class)
    public JAXBElement<Integer> createContextMessageCustomerPoolID(Integer value) {
        return new JAXBElement<Integer>(_ContextMessageCustomerPoolID_QNAME, Integer.class, ContextMessage.class, value);
    }

    /**
     * Equal QName to OrderFilter CorporationCode; the Corporation scope applies inside a
     * Corporation element.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CorporationCode", scope = Corporation.class)
    public JAXBElement<String> createCorporationCorporationCode(String value) {
        return new JAXBElement<String>(_CorporationCorporationCode_QNAME, String.class, Corporation.class, value);
    }

    /**
     * Corporation name text, wrapped so that absent and nil stay distinct.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CorporationName", scope = Corporation.class)
    public JAXBElement<String> createCorporationCorporationName(String value) {
        return new JAXBElement<String>(_CorporationCorporationName_QNAME, String.class, Corporation.class, value);
    }

    /**
     * ArrayOfRefundInformation for a CreateRefundVoucherRequest; start from
     * createArrayOfRefundInformation and fill the list before sending.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CommercialGestureList", scope = CreateRefundVoucherRequest.class)
    public JAXBElement<ArrayOfRefundInformation> createCreateRefundVoucherRequestCommercialGestureList(ArrayOfRefundInformation value) {
        return new JAXBElement<ArrayOfRefundInformation>(_CreateRefundVoucherRequestCommercialGestureList_QNAME, ArrayOfRefundInformation.class, CreateRefundVoucherRequest.class, value);
    }

    /**
     * ArrayOfSellerRefundRequest for the same request, started with
     * createArrayOfSellerRefundRequest.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerRefundList", scope = CreateRefundVoucherRequest.class)
    public JAXBElement<ArrayOfSellerRefundRequest> createCreateRefundVoucherRequestSellerRefundList(ArrayOfSellerRefundRequest value) {
        return new JAXBElement<ArrayOfSellerRefundRequest>(_CreateRefundVoucherRequestSellerRefundList_QNAME, ArrayOfSellerRefundRequest.class, CreateRefundVoucherRequest.class, value);
    }

    /**
     * Response payload of type CreateRefundVoucherMessage, held by CreateRefundVoucherResponse.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CreateRefundVoucherResult", scope = CreateRefundVoucherResponse.class)
    public JAXBElement<CreateRefundVoucherMessage> createCreateRefundVoucherResponseCreateRefundVoucherResult(CreateRefundVoucherMessage value) {
        return new JAXBElement<CreateRefundVoucherMessage>(_CreateRefundVoucherResponseCreateRefundVoucherResult_QNAME, CreateRefundVoucherMessage.class, CreateRefundVoucherResponse.class, value);
    }

    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Civility", scope = Customer.class)
    public JAXBElement<Civility> createCustomerCivility(Civility value) {
        return new JAXBElement<Civility>(_CustomerCivility_QNAME, Civility.class, Customer.class, value);
    }

    /**
     * Customer id kept as text, so ids with letters or leading zeros pass unchanged.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CustomerId", scope = Customer.class)
    public JAXBElement<String> createCustomerCustomerId(String value) {
        return new JAXBElement<String>(_CustomerCustomerId_QNAME, String.class, Customer.class, value);
    }

    /**
     * Equal QName to Seller Email; the Customer scope picks this declaration.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Email", scope = Customer.class)
    public JAXBElement<String> createCustomerEmail(String value) {
        return new JAXBElement<String>(_CustomerEmail_QNAME, String.class, Customer.class, value);
    }

    /**
     * A separate element from Email even though both are Strings; which one gets filled depends on
     * the wrapper chosen here.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "EncryptedEmail", scope = Customer.class)
    public JAXBElement<String> createCustomerEncryptedEmail(String value) {
        return new JAXBElement<String>(_CustomerEncryptedEmail_QNAME, String.class, Customer.class, value);
    }

    /**
     * Equal QName to Address FirstName, separated by the Customer scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "FirstName", scope = Customer.class)
    public JAXBElement<String> createCustomerFirstName(String value) {
        return new JAXBElement<String>(_CustomerFirstName_QNAME, String.class, Customer.class, value);
    }

    /**
     * Equal QName to Address LastName, separated by the Customer scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "LastName", scope = Customer.class)
    public JAXBElement<String> createCustomerLastName(String value) {
        return new JAXBElement<String>(_CustomerLastName_QNAME, String.class, Customer.class, value);
    }

    /**
     * Mobile number as text; formatting such as spaces or a leading plus sign is kept as given.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MobilePhone", scope = Customer.class)
    public JAXBElement<String> createCustomerMobilePhone(String value) {
        return new JAXBElement<String>(_CustomerMobilePhone_QNAME, String.class, Customer.class, value);
    }

    /**
     * Fixed-line phone, a separate element from MobilePhone.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Phone", scope = Customer.class)
    public JAXBElement<String> createCustomerPhone(String value) {
        return new JAXBElement<String>(_CustomerPhone_QNAME, String.class, Customer.class, value);
    }

    /**
     * ShippingFirstName is its own local part, so it never collides with FirstName.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShippingFirstName", scope = Customer.class)
    public JAXBElement<String> createCustomerShippingFirstName(String value) {
        return new JAXBElement<String>(_CustomerShippingFirstName_QNAME, String.class, Customer.class, value);
    }

    /**
     * ShippingLastName, likewise distinct from LastName.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShippingLastName", scope = Customer.class)
    public JAXBElement<String> createCustomerShippingLastName(String value) {
        return new JAXBElement<String>(_CustomerShippingLastName_QNAME, String.class, Customer.class, value);
    }

    /**
     * Equal QName to the CategoryTree and OfferOrder Code; the DeliveryModeInformation scope keeps
     * it apart.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Code", scope = DeliveryModeInformation.class)
    public JAXBElement<String> createDeliveryModeInformationCode(String value) {
        return new JAXBElement<String>(_DeliveryModeInformationCode_QNAME, String.class, DeliveryModeInformation.class, value);
    }

    /**
     * Another of the shared Name QNames, here scoped to DeliveryModeInformation.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = DeliveryModeInformation.class)
    public JAXBElement<String> createDeliveryModeInformationName(String value) {
        return new JAXBElement<String>(_DeliveryModeInformationName_QNAME, String.class, DeliveryModeInformation.class, value);
    }

    /**
     * XMLGregorianCalendar values are usually built with
     * DatatypeFactory.newInstance().newXMLGregorianCalendar; the value is written in xsd:dateTime
     * text form.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BeginCreationDate", scope = DiscussionFilterBase.class)
    public JAXBElement<XMLGregorianCalendar> createDiscussionFilterBaseBeginCreationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_DiscussionFilterBaseBeginCreationDate_QNAME, XMLGregorianCalendar.class, DiscussionFilterBase.class, value);
    }

    /**
     * Lower bound on modification date, the same QName as in OrderFilter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BeginModificationDate", scope = DiscussionFilterBase.class)
    public JAXBElement<XMLGregorianCalendar> createDiscussionFilterBaseBeginModificationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_DiscussionFilterBaseBeginModificationDate_QNAME, XMLGregorianCalendar.class, DiscussionFilterBase.class, value);
    }

    /**
     * Upper bound on creation date; pairing it with BeginCreationDate gives a window such as one
     * day.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "EndCreationDate", scope = DiscussionFilterBase.class)
    public JAXBElement<XMLGregorianCalendar> createDiscussionFilterBaseEndCreationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_DiscussionFilterBaseEndCreationDate_QNAME, XMLGregorianCalendar.class, DiscussionFilterBase.class, value);
    }

    /**
     * Upper bound on modification date, the same QName as in OrderFilter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "EndModificationDate", scope = DiscussionFilterBase.class)
    public JAXBElement<XMLGregorianCalendar> createDiscussionFilterBaseEndModificationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_DiscussionFilterBaseEndModificationDate_QNAME, XMLGregorianCalendar.class, DiscussionFilterBase.class, value);
    }

    /**
     * Overload of the no-argument factory of the same name: this one wraps the list as StatusList
     * for a DiscussionFilterBase, and Java tells the two apart by their parameters.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "StatusList", scope = DiscussionFilterBase.class)
    public JAXBElement<ArrayOfDiscussionStateFilter> createArrayOfDiscussionStateFilter(ArrayOfDiscussionStateFilter value) {
        return new JAXBElement<ArrayOfDiscussionStateFilter>(_DiscussionFilterBaseStatusList_QNAME, ArrayOfDiscussionStateFilter.class, DiscussionFilterBase.class, value);
    }

    /**
     * Mail address text of a DiscussionMail entry.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MailAddress", scope = DiscussionMail.class)
    public JAXBElement<String> createDiscussionMailMailAddress(String value) {
        return new JAXBElement<String>(_DiscussionMailMailAddress_QNAME, String.class, DiscussionMail.class, value);
    }

    /**
     * Mail contract namespace, for DiscussionMailGuidCreationRequestMessage.setScopusId; the
     * ManageParcelRequest ScopusId wrapper would carry the wrong namespace.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", name = "ScopusId", scope = DiscussionMailGuidCreationRequestMessage.class)
    public JAXBElement<String> createDiscussionMailGuidCreationRequestMessageScopusId(String value) {
        return new JAXBElement<String>(_DiscussionMailGuidCreationRequestMessageScopusId_QNAME, String.class, DiscussionMailGuidCreationRequestMessage.class, value);
    }

    /**
     * Mail contract namespace, matching the MailGuid field of
     * DiscussionMailGuidCreationResultMessage.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", name = "MailGuid", scope = DiscussionMailGuidCreationResultMessage.class)
    public JAXBElement<String> createDiscussionMailGuidCreationResultMessageMailGuid(String value) {
        return new JAXBElement<String>(_DiscussionMailGuidCreationResultMessageMailGuid_QNAME, String.class, DiscussionMailGuidCreationResultMessage.class, value);
    }

    /**
     * Mail list of a DiscussionMailListMessage, typed ArrayOfDiscussionMail.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "DiscussionMailList", scope = DiscussionMailListMessage.class)
    public JAXBElement<ArrayOfDiscussionMail> createDiscussionMailListMessageDiscussionMailList(ArrayOfDiscussionMail value) {
        return new JAXBElement<ArrayOfDiscussionMail>(_DiscussionMailListMessageDiscussionMailList_QNAME, ArrayOfDiscussionMail.class, DiscussionMailListMessage.class, value);
    }

    /**
     * Close date of a thread; null, meaning nil, is distinct from leaving the field unset.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CloseDate", scope = DiscussionThreadBase.class)
    public JAXBElement<XMLGregorianCalendar> createDiscussionThreadBaseCloseDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_DiscussionThreadBaseCloseDate_QNAME, XMLGregorianCalendar.class, DiscussionThreadBase.class, value);
    }

    /**
     * Equal QName to Order LastUpdatedDate, separated by the DiscussionThreadBase scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "LastUpdatedDate", scope = DiscussionThreadBase.class)
    public JAXBElement<XMLGregorianCalendar> createDiscussionThreadBaseLastUpdatedDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_DiscussionThreadBaseLastUpdatedDate_QNAME, XMLGregorianCalendar.class, DiscussionThreadBase.class, value);
    }

    /**
     * Thread messages as an ArrayOfMessage, whose getMessage list is created on demand.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Messages", scope = DiscussionThreadBase.class)
    public JAXBElement<ArrayOfMessage> createDiscussionThreadBaseMessages(ArrayOfMessage value) {
        return new JAXBElement<ArrayOfMessage>(_DiscussionThreadBaseMessages_QNAME, ArrayOfMessage.class, DiscussionThreadBase.class, value);
    }

    /**
     * Thread subject text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Subject", scope = DiscussionThreadBase.class)
    public JAXBElement<String> createDiscussionThreadBaseSubject(String value) {
        return new JAXBElement<String>(_DiscussionThreadBaseSubject_QNAME, String.class, DiscussionThreadBase.class, value);
    }

    /**
     * Header for the mail GUID operation; the HeaderMessage type is the same for each operation,
     * and only the scope changes.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GenerateDiscussionMailGuid.class)
    public JAXBElement<HeaderMessage> createGenerateDiscussionMailGuidHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GenerateDiscussionMailGuidHeaderMessage_QNAME, HeaderMessage.class, GenerateDiscussionMailGuid.class, value);
    }

    /**
     * Request argument of that operation, carrying the mail-namespace ScopusId.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "request", scope = GenerateDiscussionMailGuid.class)
    public JAXBElement<DiscussionMailGuidCreationRequestMessage> createGenerateDiscussionMailGuidRequest(DiscussionMailGuidCreationRequestMessage value) {
        return new JAXBElement<DiscussionMailGuidCreationRequestMessage>(_GenerateDiscussionMailGuidRequest_QNAME, DiscussionMailGuidCreationRequestMessage.class, GenerateDiscussionMailGuid.class, value);
    }

    /**
     * Response payload whose MailGuid is read through getMailGuid.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GenerateDiscussionMailGuidResult", scope = GenerateDiscussionMailGuidResponse.class)
    public JAXBElement<DiscussionMailGuidCreationResultMessage> createGenerateDiscussionMailGuidResponseGenerateDiscussionMailGuidResult(DiscussionMailGuidCreationResultMessage value) {
        return new JAXBElement<DiscussionMailGuidCreationResultMessage>(_GenerateDiscussionMailGuidResponseGenerateDiscussionMailGuidResult_QNAME, DiscussionMailGuidCreationResultMessage.class, GenerateDiscussionMailGuidResponse.class, value);
    }

    /**
     * Header for the call that returns all allowed category trees.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetAllAllowedCategoryTree.class)
    public JAXBElement<HeaderMessage> createGetAllAllowedCategoryTreeHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetAllAllowedCategoryTreeHeaderMessage_QNAME, HeaderMessage.class, GetAllAllowedCategoryTree.class, value);
    }

    /**
     * Returns a CategoryTreeMessage, the same payload type as the plain allowed-tree call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetAllAllowedCategoryTreeResult", scope = GetAllAllowedCategoryTreeResponse.class)
    public JAXBElement<CategoryTreeMessage> createGetAllAllowedCategoryTreeResponseGetAllAllowedCategoryTreeResult(CategoryTreeMessage value) {
        return new JAXBElement<CategoryTreeMessage>(_GetAllAllowedCategoryTreeResponseGetAllAllowedCategoryTreeResult_QNAME, CategoryTreeMessage.class, GetAllAllowedCategoryTreeResponse.class, value);
    }

    /**
     * Header for the call listing all models.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetAllModelList.class)
    public JAXBElement<HeaderMessage> createGetAllModelListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetAllModelListHeaderMessage_QNAME, HeaderMessage.class, GetAllModelList.class, value);
    }

    /**
     * ProductModelListMessage payload, the same type as the filtered model call returns.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetAllModelListResult", scope = GetAllModelListResponse.class)
    public JAXBElement<ProductModelListMessage> createGetAllModelListResponseGetAllModelListResult(ProductModelListMessage value) {
        return new JAXBElement<ProductModelListMessage>(_GetAllModelListResponseGetAllModelListResult_QNAME, ProductModelListMessage.class, GetAllModelListResponse.class, value);
    }

    /**
     * Header for the allowed category tree call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetAllowedCategoryTree.class)
    public JAXBElement<HeaderMessage> createGetAllowedCategoryTreeHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetAllowedCategoryTreeHeaderMessage_QNAME, HeaderMessage.class, GetAllowedCategoryTree.class, value);
    }

    /**
     * CategoryTreeMessage payload, whose root is reached with getCategoryTree.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetAllowedCategoryTreeResult", scope = GetAllowedCategoryTreeResponse.class)
    public JAXBElement<CategoryTreeMessage> createGetAllowedCategoryTreeResponseGetAllowedCategoryTreeResult(CategoryTreeMessage value) {
        return new JAXBElement<CategoryTreeMessage>(_GetAllowedCategoryTreeResponseGetAllowedCategoryTreeResult_QNAME, CategoryTreeMessage.class, GetAllowedCategoryTreeResponse.class, value);
    }

    /**
     * Header for the brand list call, which takes no other argument here.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetBrandList.class)
    public JAXBElement<HeaderMessage> createGetBrandListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetBrandListHeaderMessage_QNAME, HeaderMessage.class, GetBrandList.class, value);
    }

    /**
     * BrandListMessage payload; its brand list lives in a nullable wrapper.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetBrandListResult", scope = GetBrandListResponse.class)
    public JAXBElement<BrandListMessage> createGetBrandListResponseGetBrandListResult(BrandListMessage value) {
        return new JAXBElement<BrandListMessage>(_GetBrandListResponseGetBrandListResult_QNAME, BrandListMessage.class, GetBrandListResponse.class, value);
    }

    /**
     * Header for the discussion mail list call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetDiscussionMailList.class)
    public JAXBElement<HeaderMessage> createGetDiscussionMailListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetDiscussionMailListHeaderMessage_QNAME, HeaderMessage.class, GetDiscussionMailList.class, value);
    }

    /**
     * Request argument, whose QName equals the mail GUID request QName; the GetDiscussionMailList
     * scope keeps them apart.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "request", scope = GetDiscussionMailList.class)
    public JAXBElement<GetDiscussionMailListRequest> createGetDiscussionMailListRequest(GetDiscussionMailListRequest value) {
        return new JAXBElement<GetDiscussionMailListRequest>(_GetDiscussionMailListRequest_QNAME, GetDiscussionMailListRequest.class, GetDiscussionMailList.class, value);
    }

    /**
     * Equal QName to CloseDiscussionRequest DiscussionIds, also an ArrayOflong, separated by
     * scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "DiscussionIds", scope = GetDiscussionMailListRequest.class)
    public JAXBElement<ArrayOflong> createGetDiscussionMailListRequestDiscussionIds(ArrayOflong value) {
        return new JAXBElement<ArrayOflong>(_GetDiscussionMailListRequestDiscussionIds_QNAME, ArrayOflong.class, GetDiscussionMailListRequest.class, value);
    }

    /**
     * DiscussionMailListMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetDiscussionMailListResult", scope = GetDiscussionMailListResponse.class)
    public JAXBElement<DiscussionMailListMessage> createGetDiscussionMailListResponseGetDiscussionMailListResult(DiscussionMailListMessage value) {
        return new JAXBElement<DiscussionMailListMessage>(_GetDiscussionMailListResponseGetDiscussionMailListResult_QNAME, DiscussionMailListMessage.class, GetDiscussionMailListResponse.class, value);
    }

    /**
     * Header for the global configuration call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetGlobalConfiguration.class)
    public JAXBElement<HeaderMessage> createGetGlobalConfigurationHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetGlobalConfigurationHeaderMessage_QNAME, HeaderMessage.class, GetGlobalConfiguration.class, value);
    }

    /**
     * GlobalConfigurationMessage payload, which holds a carrier list wrapper.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetGlobalConfigurationResult", scope = GetGlobalConfigurationResponse.class)
    public JAXBElement<GlobalConfigurationMessage> createGetGlobalConfigurationResponseGetGlobalConfigurationResult(GlobalConfigurationMessage value) {
        return new JAXBElement<GlobalConfigurationMessage>(_GetGlobalConfigurationResponseGetGlobalConfigurationResult_QNAME, GlobalConfigurationMessage.class, GetGlobalConfigurationResponse.class, value);
    }

    /**
     * Header for the filtered model list call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetModelList.class)
    public JAXBElement<HeaderMessage> createGetModelListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetModelListHeaderMessage_QNAME, HeaderMessage.class, GetModelList.class, value);
    }

    /**
     * ModelFilter argument; its category codes go in through createModelFilterCategoryCodeList.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "modelFilter", scope = GetModelList.class)
    public JAXBElement<ModelFilter> createGetModelListModelFilter(ModelFilter value) {
        return new JAXBElement<ModelFilter>(_GetModelListModelFilter_QNAME, ModelFilter.class, GetModelList.class, value);
    }

    /**
     * The same payload type as the all-models call, under a different element name.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetModelListResult", scope = GetModelListResponse.class)
    public JAXBElement<ProductModelListMessage> createGetModelListResponseGetModelListResult(ProductModelListMessage value) {
        return new JAXBElement<ProductModelListMessage>(_GetModelListResponseGetModelListResult_QNAME, ProductModelListMessage.class, GetModelListResponse.class, value);
    }

    /**
     * Header for the offer list call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetOfferList.class)
    public JAXBElement<HeaderMessage> createGetOfferListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetOfferListHeaderMessage_QNAME, HeaderMessage.class, GetOfferList.class, value);
    }

    /**
     * OfferFilter argument; its QName equals the paginated one, but the declared type here is
     * OfferFilter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "offerFilter", scope = GetOfferList.class)
    public JAXBElement<OfferFilter> createGetOfferListOfferFilter(OfferFilter value) {
        return new JAXBElement<OfferFilter>(_GetOfferListOfferFilter_QNAME, OfferFilter.class, GetOfferList.class, value);
    }

    /**
     * Header for the paginated offer list call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetOfferListPaginated.class)
    public JAXBElement<HeaderMessage> createGetOfferListPaginatedHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetOfferListPaginatedHeaderMessage_QNAME, HeaderMessage.class, GetOfferListPaginated.class, value);
    }

    /**
     * Same offerFilter QName, declared as OfferFilterPaginated; the GetOfferListPaginated scope
     * decides which type JAXB uses.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "offerFilter", scope = GetOfferListPaginated.class)
    public JAXBElement<OfferFilterPaginated> createGetOfferListPaginatedOfferFilter(OfferFilterPaginated value) {
        return new JAXBElement<OfferFilterPaginated>(_GetOfferListPaginatedOfferFilter_QNAME, OfferFilterPaginated.class, GetOfferListPaginated.class, value);
    }

    /**
     * OfferListPaginatedMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetOfferListPaginatedResult", scope = GetOfferListPaginatedResponse.class)
    public JAXBElement<OfferListPaginatedMessage> createGetOfferListPaginatedResponseGetOfferListPaginatedResult(OfferListPaginatedMessage value) {
        return new JAXBElement<OfferListPaginatedMessage>(_GetOfferListPaginatedResponseGetOfferListPaginatedResult_QNAME, OfferListPaginatedMessage.class, GetOfferListPaginatedResponse.class, value);
    }

    /**
     * OfferListMessage payload, with offers inside an OfferList wrapper.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetOfferListResult", scope = GetOfferListResponse.class)
    public JAXBElement<OfferListMessage> createGetOfferListResponseGetOfferListResult(OfferListMessage value) {
        return new JAXBElement<OfferListMessage>(_GetOfferListResponseGetOfferListResult_QNAME, OfferListMessage.class, GetOfferListResponse.class, value);
    }

    /**
     * Header for the offer package result call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetOfferPackageSubmissionResult.class)
    public JAXBElement<HeaderMessage> createGetOfferPackageSubmissionResultHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetOfferPackageSubmissionResultHeaderMessage_QNAME, HeaderMessage.class, GetOfferPackageSubmissionResult.class, value);
    }

    /**
     * PackageFilter argument, the same type that the product package calls take.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "offerPackageFilter", scope = GetOfferPackageSubmissionResult.class)
    public JAXBElement<PackageFilter> createGetOfferPackageSubmissionResultOfferPackageFilter(PackageFilter value) {
        return new JAXBElement<PackageFilter>(_GetOfferPackageSubmissionResultOfferPackageFilter_QNAME, PackageFilter.class, GetOfferPackageSubmissionResult.class, value);
    }

    /**
     * OfferIntegrationReportMessage payload, the same type the submit call returns.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetOfferPackageSubmissionResultResult", scope = GetOfferPackageSubmissionResultResponse.class)
    public JAXBElement<OfferIntegrationReportMessage> createGetOfferPackageSubmissionResultResponseGetOfferPackageSubmissionResultResult(OfferIntegrationReportMessage value) {
        return new JAXBElement<OfferIntegrationReportMessage>(_GetOfferPackageSubmissionResultResponseGetOfferPackageSubmissionResultResult_QNAME, OfferIntegrationReportMessage.class, GetOfferPackageSubmissionResultResponse.class, value);
    }

    /**
     * Header for the offer question call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetOfferQuestionList.class)
    public JAXBElement<HeaderMessage> createGetOfferQuestionListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetOfferQuestionListHeaderMessage_QNAME, HeaderMessage.class, GetOfferQuestionList.class, value);
    }

    /**
     * OfferQuestionFilter argument, built from createOfferQuestionFilter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "offerQuestionFilter", scope = GetOfferQuestionList.class)
    public JAXBElement<OfferQuestionFilter> createGetOfferQuestionListOfferQuestionFilter(OfferQuestionFilter value) {
        return new JAXBElement<OfferQuestionFilter>(_GetOfferQuestionListOfferQuestionFilter_QNAME, OfferQuestionFilter.class, GetOfferQuestionList.class, value);
    }

    /**
     * OfferQuestionListMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetOfferQuestionListResult", scope = GetOfferQuestionListResponse.class)
    public JAXBElement<OfferQuestionListMessage> createGetOfferQuestionListResponseGetOfferQuestionListResult(OfferQuestionListMessage value) {
        return new JAXBElement<OfferQuestionListMessage>(_GetOfferQuestionListResponseGetOfferQuestionListResult_QNAME, OfferQuestionListMessage.class, GetOfferQuestionListResponse.class, value);
    }

    /**
     * Header for the order claim call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetOrderClaimList.class)
    public JAXBElement<HeaderMessage> createGetOrderClaimListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetOrderClaimListHeaderMessage_QNAME, HeaderMessage.class, GetOrderClaimList.class, value);
    }

    /**
     * OrderClaimFilter argument, built from createOrderClaimFilter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "orderClaimFilter", scope = GetOrderClaimList.class)
    public JAXBElement<OrderClaimFilter> createGetOrderClaimListOrderClaimFilter(OrderClaimFilter value) {
        return new JAXBElement<OrderClaimFilter>(_GetOrderClaimListOrderClaimFilter_QNAME, OrderClaimFilter.class, GetOrderClaimList.class, value);
    }

    /**
     * OrderClaimListMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetOrderClaimListResult", scope = GetOrderClaimListResponse.class)
    public JAXBElement<OrderClaimListMessage> createGetOrderClaimListResponseGetOrderClaimListResult(OrderClaimListMessage value) {
        return new JAXBElement<OrderClaimListMessage>(_GetOrderClaimListResponseGetOrderClaimListResult_QNAME, OrderClaimListMessage.class, GetOrderClaimListResponse.class, value);
    }

    /**
     * Header for the order list call; send it with the orderFilter wrapper in the same
     * GetOrderList.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetOrderList.class)
    public JAXBElement<HeaderMessage> createGetOrderListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetOrderListHeaderMessage_QNAME, HeaderMessage.class, GetOrderList.class, value);
    }

    /**
     * OrderFilter argument; its dates, states and references are each set through their own
     * wrappers.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "orderFilter", scope = GetOrderList.class)
    public JAXBElement<OrderFilter> createGetOrderListOrderFilter(OrderFilter value) {
        return new JAXBElement<OrderFilter>(_GetOrderListOrderFilter_QNAME, OrderFilter.class, GetOrderList.class, value);
    }

    /**
     * OrderListMessage payload; its OrderList wrapper holds an ArrayOfOrder, whose getOrder gives
     * the orders.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetOrderListResult", scope = GetOrderListResponse.class)
    public JAXBElement<OrderListMessage> createGetOrderListResponseGetOrderListResult(OrderListMessage value) {
        return new JAXBElement<OrderListMessage>(_GetOrderListResponseGetOrderListResult_QNAME, OrderListMessage.class, GetOrderListResponse.class, value);
    }

    /**
     * Header for the order question call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetOrderQuestionList.class)
    public JAXBElement<HeaderMessage> createGetOrderQuestionListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetOrderQuestionListHeaderMessage_QNAME, HeaderMessage.class, GetOrderQuestionList.class, value);
    }

    /**
     * OrderQuestionFilter argument, holding an order number list.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "orderQuestionFilter", scope = GetOrderQuestionList.class)
    public JAXBElement<OrderQuestionFilter> createGetOrderQuestionListOrderQuestionFilter(OrderQuestionFilter value) {
        return new JAXBElement<OrderQuestionFilter>(_GetOrderQuestionListOrderQuestionFilter_QNAME, OrderQuestionFilter.class, GetOrderQuestionList.class, value);
    }

    /**
     * OrderQuestionListMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetOrderQuestionListResult", scope = GetOrderQuestionListResponse.class)
    public JAXBElement<OrderQuestionListMessage> createGetOrderQuestionListResponseGetOrderQuestionListResult(OrderQuestionListMessage value) {
        return new JAXBElement<OrderQuestionListMessage>(_GetOrderQuestionListResponseGetOrderQuestionListResult_QNAME, OrderQuestionListMessage.class, GetOrderQuestionListResponse.class, value);
    }

    /**
     * Header for the parcel shop call, which takes no filter here.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetParcelShopList.class)
    public JAXBElement<HeaderMessage> createGetParcelShopListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetParcelShopListHeaderMessage_QNAME, HeaderMessage.class, GetParcelShopList.class, value);
    }

    /**
     * ParcelShopListMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetParcelShopListResult", scope = GetParcelShopListResponse.class)
    public JAXBElement<ParcelShopListMessage> createGetParcelShopListResponseGetParcelShopListResult(ParcelShopListMessage value) {
        return new JAXBElement<ParcelShopListMessage>(_GetParcelShopListResponseGetParcelShopListResult_QNAME, ParcelShopListMessage.class, GetParcelShopListResponse.class, value);
    }

    /**
     * Header for the product list call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetProductList.class)
    public JAXBElement<HeaderMessage> createGetProductListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetProductListHeaderMessage_QNAME, HeaderMessage.class, GetProductList.class, value);
    }

    /**
     * ProductFilter argument, with one CategoryCode wrapper declared for it.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "productFilter", scope = GetProductList.class)
    public JAXBElement<ProductFilter> createGetProductListProductFilter(ProductFilter value) {
        return new JAXBElement<ProductFilter>(_GetProductListProductFilter_QNAME, ProductFilter.class, GetProductList.class, value);
    }

    /**
     * Header for the product-by-identifier call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetProductListByIdentifier.class)
    public JAXBElement<HeaderMessage> createGetProductListByIdentifierHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetProductListByIdentifierHeaderMessage_QNAME, HeaderMessage.class, GetProductListByIdentifier.class, value);
    }

    /**
     * IdentifierRequest argument; its values go in through createIdentifierRequestValueList.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "identifierRequest", scope = GetProductListByIdentifier.class)
    public JAXBElement<IdentifierRequest> createGetProductListByIdentifierIdentifierRequest(IdentifierRequest value) {
        return new JAXBElement<IdentifierRequest>(_GetProductListByIdentifierIdentifierRequest_QNAME, IdentifierRequest.class, GetProductListByIdentifier.class, value);
    }

    /**
     * ProductListByIdentifierMessage payload, whose list sits in the ProductByIdentifier
     * namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetProductListByIdentifierResult", scope = GetProductListByIdentifierResponse.class)
    public JAXBElement<ProductListByIdentifierMessage> createGetProductListByIdentifierResponseGetProductListByIdentifierResult(ProductListByIdentifierMessage value) {
        return new JAXBElement<ProductListByIdentifierMessage>(_GetProductListByIdentifierResponseGetProductListByIdentifierResult_QNAME, ProductListByIdentifierMessage.class, GetProductListByIdentifierResponse.class, value);
    }

    /**
     * ProductListMessage payload; its ProductList wrapper holds an ArrayOfProduct.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetProductListResult", scope = GetProductListResponse.class)
    public JAXBElement<ProductListMessage> createGetProductListResponseGetProductListResult(ProductListMessage value) {
        return new JAXBElement<ProductListMessage>(_GetProductListResponseGetProductListResult_QNAME, ProductListMessage.class, GetProductListResponse.class, value);
    }

    /**
     * Header for the product matching data call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetProductPackageProductMatchingFileData.class)
    public JAXBElement<HeaderMessage> createGetProductPackageProductMatchingFileDataHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetProductPackageProductMatchingFileDataHeaderMessage_QNAME, HeaderMessage.class, GetProductPackageProductMatchingFileData.class, value);
    }

    /**
     * PackageFilter argument, under the productPackageFilter name.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "productPackageFilter", scope = GetProductPackageProductMatchingFileData.class)
    public JAXBElement<PackageFilter> createGetProductPackageProductMatchingFileDataProductPackageFilter(PackageFilter value) {
        return new JAXBElement<PackageFilter>(_GetProductPackageProductMatchingFileDataProductPackageFilter_QNAME, PackageFilter.class, GetProductPackageProductMatchingFileData.class, value);
    }

    /**
     * ProductMatchingFileMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetProductPackageProductMatchingFileDataResult", scope = GetProductPackageProductMatchingFileDataResponse.class)
    public JAXBElement<ProductMatchingFileMessage> createGetProductPackageProductMatchingFileDataResponseGetProductPackageProductMatchingFileDataResult(ProductMatchingFileMessage value) {
        return new JAXBElement<ProductMatchingFileMessage>(_GetProductPackageProductMatchingFileDataResponseGetProductPackageProductMatchingFileDataResult_QNAME, ProductMatchingFileMessage.class, GetProductPackageProductMatchingFileDataResponse.class, value);
    }

    /**
     * Header for the product package result call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetProductPackageSubmissionResult.class)
    public JAXBElement<HeaderMessage> createGetProductPackageSubmissionResultHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetProductPackageSubmissionResultHeaderMessage_QNAME, HeaderMessage.class, GetProductPackageSubmissionResult.class, value);
    }

    /**
     * The same productPackageFilter QName as the matching call, separated by scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "productPackageFilter", scope = GetProductPackageSubmissionResult.class)
    public JAXBElement<PackageFilter> createGetProductPackageSubmissionResultProductPackageFilter(PackageFilter value) {
        return new JAXBElement<PackageFilter>(_GetProductPackageSubmissionResultProductPackageFilter_QNAME, PackageFilter.class, GetProductPackageSubmissionResult.class, value);
    }

    /**
     * ProductIntegrationReportMessage payload, the same type the submit call returns.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetProductPackageSubmissionResultResult", scope = GetProductPackageSubmissionResultResponse.class)
    public JAXBElement<ProductIntegrationReportMessage> createGetProductPackageSubmissionResultResponseGetProductPackageSubmissionResultResult(ProductIntegrationReportMessage value) {
        return new JAXBElement<ProductIntegrationReportMessage>(_GetProductPackageSubmissionResultResponseGetProductPackageSubmissionResultResult_QNAME, ProductIntegrationReportMessage.class, GetProductPackageSubmissionResultResponse.class, value);
    }

    /**
     * Header for the relays file result call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetRelaysFileSubmissionResult.class)
    public JAXBElement<HeaderMessage> createGetRelaysFileSubmissionResultHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetRelaysFileSubmissionResultHeaderMessage_QNAME, HeaderMessage.class, GetRelaysFileSubmissionResult.class, value);
    }

    /**
     * RelaysFileFilter argument.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "relaysFileFilter", scope = GetRelaysFileSubmissionResult.class)
    public JAXBElement<RelaysFileFilter> createGetRelaysFileSubmissionResultRelaysFileFilter(RelaysFileFilter value) {
        return new JAXBElement<RelaysFileFilter>(_GetRelaysFileSubmissionResultRelaysFileFilter_QNAME, RelaysFileFilter.class, GetRelaysFileSubmissionResult.class, value);
    }

    /**
     * RelayIntegrationReportMessage payload, holding a relay log list.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetRelaysFileSubmissionResultResult", scope = GetRelaysFileSubmissionResultResponse.class)
    public JAXBElement<RelayIntegrationReportMessage> createGetRelaysFileSubmissionResultResponseGetRelaysFileSubmissionResultResult(RelayIntegrationReportMessage value) {
        return new JAXBElement<RelayIntegrationReportMessage>(_GetRelaysFileSubmissionResultResponseGetRelaysFileSubmissionResultResult_QNAME, RelayIntegrationReportMessage.class, GetRelaysFileSubmissionResultResponse.class, value);
    }

    /**
     * Header for the seller indicators call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetSellerIndicators.class)
    public JAXBElement<HeaderMessage> createGetSellerIndicatorsHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetSellerIndicatorsHeaderMessage_QNAME, HeaderMessage.class, GetSellerIndicators.class, value);
    }

    /**
     * SellerIndicatorsMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetSellerIndicatorsResult", scope = GetSellerIndicatorsResponse.class)
    public JAXBElement<SellerIndicatorsMessage> createGetSellerIndicatorsResponseGetSellerIndicatorsResult(SellerIndicatorsMessage value) {
        return new JAXBElement<SellerIndicatorsMessage>(_GetSellerIndicatorsResponseGetSellerIndicatorsResult_QNAME, SellerIndicatorsMessage.class, GetSellerIndicatorsResponse.class, value);
    }

    /**
     * Header for the seller information call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = GetSellerInformation.class)
    public JAXBElement<HeaderMessage> createGetSellerInformationHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_GetSellerInformationHeaderMessage_QNAME, HeaderMessage.class, GetSellerInformation.class, value);
    }

    /**
     * SellerMessage payload, carrying the seller, delivery modes and offer pools.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "GetSellerInformationResult", scope = GetSellerInformationResponse.class)
    public JAXBElement<SellerMessage> createGetSellerInformationResponseGetSellerInformationResult(SellerMessage value) {
        return new JAXBElement<SellerMessage>(_GetSellerInformationResponseGetSellerInformationResult_QNAME, SellerMessage.class, GetSellerInformationResponse.class, value);
    }

    /**
     * Carrier list of the global configuration, typed ArrayOfCarrier.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CarrierList", scope = GlobalConfigurationMessage.class)
    public JAXBElement<ArrayOfCarrier> createGlobalConfigurationMessageCarrierList(ArrayOfCarrier value) {
        return new JAXBElement<ArrayOfCarrier>(_GlobalConfigurationMessageCarrierList_QNAME, ArrayOfCarrier.class, GlobalConfigurationMessage.class, value);
    }

    /**
     * Wraps a SecurityContext as the framework-namespace Security element of a HeaderMessage; the
     * method name breaks the usual class-plus-property pattern, so look for it by type.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", name = "Security", scope = HeaderMessage.class)
    public JAXBElement<SecurityContext> createSecurityContext(SecurityContext value) {
        return new JAXBElement<SecurityContext>(_HeaderMessageSecurity_QNAME, SecurityContext.class, HeaderMessage.class, value);
    }

    /**
     * String list of identifier values; for example, two EAN strings yield two string children.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ValueList", scope = IdentifierRequest.class)
    public JAXBElement<ArrayOfstring> createIdentifierRequestValueList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_IdentifierRequestValueList_QNAME, ArrayOfstring.class, IdentifierRequest.class, value);
    }

    /**
     * Culture name text in the framework namespace.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", name = "CultureName", scope = LocalizationMessage.class)
    public JAXBElement<String> createLocalizationMessageCultureName(String value) {
        return new JAXBElement<String>(_LocalizationMessageCultureName_QNAME, String.class, LocalizationMessage.class, value);
    }

    /**
     * Integer decimal position in the framework namespace; 2 is sent as 2, and null as nil.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", name = "DecimalPosition", scope = LocalizationMessage.class)
    public JAXBElement<Integer> createLocalizationMessageDecimalPosition(Integer value) {
        return new JAXBElement<Integer>(_LocalizationMessageDecimalPosition_QNAME, Integer.class, LocalizationMessage.class, value);
    }

    /**
     * Header for the parcel management call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = ManageParcel.class)
    public JAXBElement<HeaderMessage> createManageParcelHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_ManageParcelHeaderMessage_QNAME, HeaderMessage.class, ManageParcel.class, value);
    }

    /**
     * ManageParcelRequest argument.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "manageParcelRequest", scope = ManageParcel.class)
    public JAXBElement<ManageParcelRequest> createManageParcelManageParcelRequest(ManageParcelRequest value) {
        return new JAXBElement<ManageParcelRequest>(_ManageParcelManageParcelRequest_QNAME, ManageParcelRequest.class, ManageParcel.class, value);
    }

    /**
     * Parcel action list, typed ArrayOfParcelInfos.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelActionsList", scope = ManageParcelRequest.class)
    public JAXBElement<ArrayOfParcelInfos> createManageParcelRequestParcelActionsList(ArrayOfParcelInfos value) {
        return new JAXBElement<ArrayOfParcelInfos>(_ManageParcelRequestParcelActionsList_QNAME, ArrayOfParcelInfos.class, ManageParcelRequest.class, value);
    }

    /**
     * Main-namespace ScopusId; it is not interchangeable with the mail contract one.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ScopusId", scope = ManageParcelRequest.class)
    public JAXBElement<String> createManageParcelRequestScopusId(String value) {
        return new JAXBElement<String>(_ManageParcelRequestScopusId_QNAME, String.class, ManageParcelRequest.class, value);
    }

    /**
     * ManageParcelResultMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ManageParcelResult", scope = ManageParcelResponse.class)
    public JAXBElement<ManageParcelResultMessage> createManageParcelResponseManageParcelResult(ManageParcelResultMessage value) {
        return new JAXBElement<ManageParcelResultMessage>(_ManageParcelResponseManageParcelResult_QNAME, ManageParcelResultMessage.class, ManageParcelResponse.class, value);
    }

    /**
     * Per-parcel action results, typed ArrayOfParcelActionResult.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelActionResultList", scope = ManageParcelResultMessage.class)
    public JAXBElement<ArrayOfParcelActionResult> createManageParcelResultMessageParcelActionResultList(ArrayOfParcelActionResult value) {
        return new JAXBElement<ArrayOfParcelActionResult>(_ManageParcelResultMessageParcelActionResultList_QNAME, ArrayOfParcelActionResult.class, ManageParcelResultMessage.class, value);
    }

    /**
     * Message body text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Content", scope = Message.class)
    public JAXBElement<String> createMessageContent(String value) {
        return new JAXBElement<String>(_MessageContent_QNAME, String.class, Message.class, value);
    }

    /**
     * Sender text of a message.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Sender", scope = Message.class)
    public JAXBElement<String> createMessageSender(String value) {
        return new JAXBElement<String>(_MessageSender_QNAME, String.class, Message.class, value);
    }

    /**
     * Property-to-values dictionary; a property with two allowed values becomes one entry whose
     * ArrayOfstring holds both.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ListProperties", scope = ModelDefinition.class)
    public JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> createModelDefinitionListProperties(ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 value) {
        return new JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1>(_ModelDefinitionListProperties_QNAME, ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1.class, ModelDefinition.class, value);
    }

    /**
     * Mandatory property names as a plain string list.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MandatoryModelProperties", scope = ModelDefinition.class)
    public JAXBElement<ArrayOfstring> createModelDefinitionMandatoryModelProperties(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_ModelDefinitionMandatoryModelProperties_QNAME, ArrayOfstring.class, ModelDefinition.class, value);
    }

    /**
     * The same dictionary type as ListProperties, under a different element.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MultipleFreeTextProperties", scope = ModelDefinition.class)
    public JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> createModelDefinitionMultipleFreeTextProperties(ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 value) {
        return new JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1>(_ModelDefinitionMultipleFreeTextProperties_QNAME, ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1.class, ModelDefinition.class, value);
    }

    /**
     * The same dictionary type again, for single free-text properties.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SingleFreeTextProperties", scope = ModelDefinition.class)
    public JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> createModelDefinitionSingleFreeTextProperties(ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 value) {
        return new JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1>(_ModelDefinitionSingleFreeTextProperties_QNAME, ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1.class, ModelDefinition.class, value);
    }

    /**
     * Category code list of a ModelFilter; for example, adding two codes asks for both.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CategoryCodeList", scope = ModelFilter.class)
    public JAXBElement<ArrayOfstring> createModelFilterCategoryCodeList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_ModelFilterCategoryCodeList_QNAME, ArrayOfstring.class, ModelFilter.class, value);
    }

    /**
     * Offer comment text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Comments", scope = Offer.class)
    public JAXBElement<String> createOfferComments(String value) {
        return new JAXBElement<String>(_OfferComments_QNAME, String.class, Offer.class, value);
    }

    /**
     * Discounts typed ArrayOfDiscountComponent.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "DiscountList", scope = Offer.class)
    public JAXBElement<ArrayOfDiscountComponent> createOfferDiscountList(ArrayOfDiscountComponent value) {
        return new JAXBElement<ArrayOfDiscountComponent>(_OfferDiscountList_QNAME, ArrayOfDiscountComponent.class, Offer.class, value);
    }

    /**
     * BigDecimal keeps the decimal text exact, so 19.90 is not rounded through a double.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MinimumPriceForPriceAlignment", scope = Offer.class)
    public JAXBElement<BigDecimal> createOfferMinimumPriceForPriceAlignment(BigDecimal value) {
        return new JAXBElement<BigDecimal>(_OfferMinimumPriceForPriceAlignment_QNAME, BigDecimal.class, Offer.class, value);
    }

    /**
     * Price benchmark, typed OfferPriceBenchMark.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferBenchMark", scope = Offer.class)
    public JAXBElement<OfferPriceBenchMark> createOfferOfferBenchMark(OfferPriceBenchMark value) {
        return new JAXBElement<OfferPriceBenchMark>(_OfferOfferBenchMark_QNAME, OfferPriceBenchMark.class, Offer.class, value);
    }

    /**
     * Equal QName to SellerMessage OfferPoolList and the same list type, separated by scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferPoolList", scope = Offer.class)
    public JAXBElement<ArrayOfOfferPool> createOfferOfferPoolList(ArrayOfOfferPool value) {
        return new JAXBElement<ArrayOfOfferPool>(_OfferOfferPoolList_QNAME, ArrayOfOfferPool.class, Offer.class, value);
    }

    /**
     * Parent product id as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParentProductId", scope = Offer.class)
    public JAXBElement<String> createOfferParentProductId(String value) {
        return new JAXBElement<String>(_OfferParentProductId_QNAME, String.class, Offer.class, value);
    }

    /**
     * Equal QName to OrderLine and OfferReportLog ProductEan; text, so leading zeros are kept.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductEan", scope = Offer.class)
    public JAXBElement<String> createOfferProductEan(String value) {
        return new JAXBElement<String>(_OfferProductEan_QNAME, String.class, Offer.class, value);
    }

    /**
     * Equal QName to OrderLine ProductId.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductId", scope = Offer.class)
    public JAXBElement<String> createOfferProductId(String value) {
        return new JAXBElement<String>(_OfferProductId_QNAME, String.class, Offer.class, value);
    }

    /**
     * One of five equal SellerProductId QNames; here it is scoped to Offer.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerProductId", scope = Offer.class)
    public JAXBElement<String> createOfferSellerProductId(String value) {
        return new JAXBElement<String>(_OfferSellerProductId_QNAME, String.class, Offer.class, value);
    }

    /**
     * Shipping list, typed ArrayOfShippingInformation.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShippingInformationList", scope = Offer.class)
    public JAXBElement<ArrayOfShippingInformation> createOfferShippingInformationList(ArrayOfShippingInformation value) {
        return new JAXBElement<ArrayOfShippingInformation>(_OfferShippingInformationList_QNAME, ArrayOfShippingInformation.class, Offer.class, value);
    }

    /**
     * Struck-out price as BigDecimal, exact like the alignment minimum.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "StrikedPrice", scope = Offer.class)
    public JAXBElement<BigDecimal> createOfferStrikedPrice(BigDecimal value) {
        return new JAXBElement<BigDecimal>(_OfferStrikedPrice_QNAME, BigDecimal.class, Offer.class, value);
    }

    /**
     * Boxed pool id; 0 is sent as 0 and null as nil, and the QName equals the paginated filter's
     * OfferPoolId.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferPoolId", scope = OfferFilter.class)
    public JAXBElement<Integer> createOfferFilterOfferPoolId(Integer value) {
        return new JAXBElement<Integer>(_OfferFilterOfferPoolId_QNAME, Integer.class, OfferFilter.class, value);
    }

    /**
     * Seller product id list as strings.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerProductIdList", scope = OfferFilter.class)
    public JAXBElement<ArrayOfstring> createOfferFilterSellerProductIdList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_OfferFilterSellerProductIdList_QNAME, ArrayOfstring.class, OfferFilter.class, value);
    }

    /**
     * Criterion typed OfferFilterCriterion, only on the paginated filter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferFilterCriterion", scope = OfferFilterPaginated.class)
    public JAXBElement<OfferFilterCriterion> createOfferFilterPaginatedOfferFilterCriterion(OfferFilterCriterion value) {
        return new JAXBElement<OfferFilterCriterion>(_OfferFilterPaginatedOfferFilterCriterion_QNAME, OfferFilterCriterion.class, OfferFilterPaginated.class, value);
    }

    /**
     * Same QName and Integer type as OfferFilter's pool id, separated by scope.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferPoolId", scope = OfferFilterPaginated.class)
    public JAXBElement<Integer> createOfferFilterPaginatedOfferPoolId(Integer value) {
        return new JAXBElement<Integer>(_OfferFilterPaginatedOfferPoolId_QNAME, Integer.class, OfferFilterPaginated.class, value);
    }

    /**
     * Sort order typed OfferSortOrder.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferSortOrder", scope = OfferFilterPaginated.class)
    public JAXBElement<OfferSortOrder> createOfferFilterPaginatedOfferSortOrder(OfferSortOrder value) {
        return new JAXBElement<OfferSortOrder>(_OfferFilterPaginatedOfferSortOrder_QNAME, OfferSortOrder.class, OfferFilterPaginated.class, value);
    }

    /**
     * Per-offer log list, typed ArrayOfOfferReportLog.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferLogList", scope = OfferIntegrationReportMessage.class)
    public JAXBElement<ArrayOfOfferReportLog> createOfferIntegrationReportMessageOfferLogList(ArrayOfOfferReportLog value) {
        return new JAXBElement<ArrayOfOfferReportLog>(_OfferIntegrationReportMessageOfferLogList_QNAME, ArrayOfOfferReportLog.class, OfferIntegrationReportMessage.class, value);
    }

    /**
     * Package status as free text and not an enum, so any value the service sends is accepted.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PackageIntegrationStatus", scope = OfferIntegrationReportMessage.class)
    public JAXBElement<String> createOfferIntegrationReportMessagePackageIntegrationStatus(String value) {
        return new JAXBElement<String>(_OfferIntegrationReportMessagePackageIntegrationStatus_QNAME, String.class, OfferIntegrationReportMessage.class, value);
    }

    /**
     * Offer list, typed ArrayOfOffer.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferList", scope = OfferListMessage.class)
    public JAXBElement<ArrayOfOffer> createOfferListMessageOfferList(ArrayOfOffer value) {
        return new JAXBElement<ArrayOfOffer>(_OfferListMessageOfferList_QNAME, ArrayOfOffer.class, OfferListMessage.class, value);
    }

    /**
     * Equal QName to the other main-namespace Code declarations.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Code", scope = OfferOrder.class)
    public JAXBElement<String> createOfferOrderCode(String value) {
        return new JAXBElement<String>(_OfferOrderCode_QNAME, String.class, OfferOrder.class, value);
    }

    /**
     * Typed String and not a calendar, so the date text passes through without parsing.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CreationDate", scope = OfferOrder.class)
    public JAXBElement<String> createOfferOrderCreationDate(String value) {
        return new JAXBElement<String>(_OfferOrderCreationDate_QNAME, String.class, OfferOrder.class, value);
    }

    /**
     * Also String, so no date conversion happens in either direction.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExpirationDate", scope = OfferOrder.class)
    public JAXBElement<String> createOfferOrderExpirationDate(String value) {
        return new JAXBElement<String>(_OfferOrderExpirationDate_QNAME, String.class, OfferOrder.class, value);
    }

    /**
     * Zip path as text; the product package request has an equal QName.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ZipFileFullPath", scope = OfferPackageRequest.class)
    public JAXBElement<String> createOfferPackageRequestZipFileFullPath(String value) {
        return new JAXBElement<String>(_OfferPackageRequestZipFileFullPath_QNAME, String.class, OfferPackageRequest.class, value);
    }

    /**
     * Pool description text; SellerIndicator has an equal Description QName.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Description", scope = OfferPool.class)
    public JAXBElement<String> createOfferPoolDescription(String value) {
        return new JAXBElement<String>(_OfferPoolDescription_QNAME, String.class, OfferPool.class, value);
    }

    /**
     * Upper-case EAN variant, a different QName from ProductEan.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductEAN", scope = OfferQuestion.class)
    public JAXBElement<String> createOfferQuestionProductEAN(String value) {
        return new JAXBElement<String>(_OfferQuestionProductEAN_QNAME, String.class, OfferQuestion.class, value);
    }

    /**
     * Seller reference text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductSellerReference", scope = OfferQuestion.class)
    public JAXBElement<String> createOfferQuestionProductSellerReference(String value) {
        return new JAXBElement<String>(_OfferQuestionProductSellerReference_QNAME, String.class, OfferQuestion.class, value);
    }

    /**
     * EAN list for the question filter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductEANList", scope = OfferQuestionFilter.class)
    public JAXBElement<ArrayOfstring> createOfferQuestionFilterProductEANList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_OfferQuestionFilterProductEANList_QNAME, ArrayOfstring.class, OfferQuestionFilter.class, value);
    }

    /**
     * Seller reference list for the question filter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductSellerReferenceList", scope = OfferQuestionFilter.class)
    public JAXBElement<ArrayOfstring> createOfferQuestionFilterProductSellerReferenceList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_OfferQuestionFilterProductSellerReferenceList_QNAME, ArrayOfstring.class, OfferQuestionFilter.class, value);
    }

    /**
     * Question list, typed ArrayOfOfferQuestion.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferQuestionList", scope = OfferQuestionListMessage.class)
    public JAXBElement<ArrayOfOfferQuestion> createOfferQuestionListMessageOfferQuestionList(ArrayOfOfferQuestion value) {
        return new JAXBElement<ArrayOfOfferQuestion>(_OfferQuestionListMessageOfferQuestionList_QNAME, ArrayOfOfferQuestion.class, OfferQuestionListMessage.class, value);
    }

    /**
     * Per-offer status as free text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferIntegrationStatus", scope = OfferReportLog.class)
    public JAXBElement<String> createOfferReportLogOfferIntegrationStatus(String value) {
        return new JAXBElement<String>(_OfferReportLogOfferIntegrationStatus_QNAME, String.class, OfferReportLog.class, value);
    }

    /**
     * Equal QName to Offer ProductEan, scoped to the report log.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductEan", scope = OfferReportLog.class)
    public JAXBElement<String> createOfferReportLogProductEan(String value) {
        return new JAXBElement<String>(_OfferReportLogProductEan_QNAME, String.class, OfferReportLog.class, value);
    }

    /**
     * Equal QName to ProductReportLog PropertyList, but typed ArrayOfOfferReportPropertyLog.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PropertyList", scope = OfferReportLog.class)
    public JAXBElement<ArrayOfOfferReportPropertyLog> createOfferReportLogPropertyList(ArrayOfOfferReportPropertyLog value) {
        return new JAXBElement<ArrayOfOfferReportPropertyLog>(_OfferReportLogPropertyList_QNAME, ArrayOfOfferReportPropertyLog.class, OfferReportLog.class, value);
    }

    /**
     * Another of the five SellerProductId declarations.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerProductId", scope = OfferReportLog.class)
    public JAXBElement<String> createOfferReportLogSellerProductId(String value) {
        return new JAXBElement<String>(_OfferReportLogSellerProductId_QNAME, String.class, OfferReportLog.class, value);
    }

    /**
     * Lowercase-k Sku, shared with order lines and parcels.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Sku", scope = OfferReportLog.class)
    public JAXBElement<String> createOfferReportLogSku(String value) {
        return new JAXBElement<String>(_OfferReportLogSku_QNAME, String.class, OfferReportLog.class, value);
    }

    /**
     * Equal QName to the ProductReportPropertyLog LogMessage.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "LogMessage", scope = OfferReportPropertyLog.class)
    public JAXBElement<String> createOfferReportPropertyLogLogMessage(String value) {
        return new JAXBElement<String>(_OfferReportPropertyLogLogMessage_QNAME, String.class, OfferReportPropertyLog.class, value);
    }

    /**
     * A shared Name QName, here on an offer property log.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = OfferReportPropertyLog.class)
    public JAXBElement<String> createOfferReportPropertyLogName(String value) {
        return new JAXBElement<String>(_OfferReportPropertyLogName_QNAME, String.class, OfferReportPropertyLog.class, value);
    }

    /**
     * Property code text, also declared for product property logs.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PropertyCode", scope = OfferReportPropertyLog.class)
    public JAXBElement<String> createOfferReportPropertyLogPropertyCode(String value) {
        return new JAXBElement<String>(_OfferReportPropertyLogPropertyCode_QNAME, String.class, OfferReportPropertyLog.class, value);
    }

    /**
     * Property error text, also declared for product property logs.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PropertyError", scope = OfferReportPropertyLog.class)
    public JAXBElement<String> createOfferReportPropertyLogPropertyError(String value) {
        return new JAXBElement<String>(_OfferReportPropertyLogPropertyError_QNAME, String.class, OfferReportPropertyLog.class, value);
    }

    /**
     * Billing address; ShippingAddress uses the same Address type under another name.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BillingAddress", scope = Order.class)
    public JAXBElement<Address> createOrderBillingAddress(Address value) {
        return new JAXBElement<Address>(_OrderBillingAddress_QNAME, Address.class, Order.class, value);
    }

    /**
     * Corporation record of an order.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Corporation", scope = Order.class)
    public JAXBElement<Corporation> createOrderCorporation(Corporation value) {
        return new JAXBElement<Corporation>(_OrderCorporation_QNAME, Corporation.class, Order.class, value);
    }

    /**
     * Currency code as text; a value such as EUR is not checked.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CurrencyCode", scope = Order.class)
    public JAXBElement<String> createOrderCurrencyCode(String value) {
        return new JAXBElement<String>(_OrderCurrencyCode_QNAME, String.class, Order.class, value);
    }

    /**
     * Customer record of an order.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Customer", scope = Order.class)
    public JAXBElement<Customer> createOrderCustomer(Customer value) {
        return new JAXBElement<Customer>(_OrderCustomer_QNAME, Customer.class, Order.class, value);
    }

    /**
     * Equal QName to DiscussionThreadBase LastUpdatedDate.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "LastUpdatedDate", scope = Order.class)
    public JAXBElement<XMLGregorianCalendar> createOrderLastUpdatedDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderLastUpdatedDate_QNAME, XMLGregorianCalendar.class, Order.class, value);
    }

    /**
     * Free text from the order record.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ModGesLog", scope = Order.class)
    public JAXBElement<String> createOrderModGesLog(String value) {
        return new JAXBElement<String>(_OrderModGesLog_QNAME, String.class, Order.class, value);
    }

    /**
     * Modification date as a calendar value.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ModifiedDate", scope = Order.class)
    public JAXBElement<XMLGregorianCalendar> createOrderModifiedDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderModifiedDate_QNAME, XMLGregorianCalendar.class, Order.class, value);
    }

    /**
     * Typed OfferOrder, whose dates are plain strings.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Offer", scope = Order.class)
    public JAXBElement<OfferOrder> createOrderOffer(OfferOrder value) {
        return new JAXBElement<OfferOrder>(_OrderOffer_QNAME, OfferOrder.class, Order.class, value);
    }

    /**
     * Order lines typed ArrayOfOrderLine, each of which may nest child lines.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderLineList", scope = Order.class)
    public JAXBElement<ArrayOfOrderLine> createOrderOrderLineList(ArrayOfOrderLine value) {
        return new JAXBElement<ArrayOfOrderLine>(_OrderOrderLineList_QNAME, ArrayOfOrderLine.class, Order.class, value);
    }

    /**
     * Order number as text; several scopes share this QName.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderNumber", scope = Order.class)
    public JAXBElement<String> createOrderOrderNumber(String value) {
        return new JAXBElement<String>(_OrderOrderNumber_QNAME, String.class, Order.class, value);
    }

    /**
     * Order state typed OrderStateEnum.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderState", scope = Order.class)
    public JAXBElement<OrderStateEnum> createOrderOrderState(OrderStateEnum value) {
        return new JAXBElement<OrderStateEnum>(_OrderOrderState_QNAME, OrderStateEnum.class, Order.class, value);
    }

    /**
     * Parcel list, typed ArrayOfParcel.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelList", scope = Order.class)
    public JAXBElement<ArrayOfParcel> createOrderParcelList(ArrayOfParcel value) {
        return new JAXBElement<ArrayOfParcel>(_OrderParcelList_QNAME, ArrayOfParcel.class, Order.class, value);
    }

    /**
     * Equal QName to OrderFilter PartnerOrderRef.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PartnerOrderRef", scope = Order.class)
    public JAXBElement<String> createOrderPartnerOrderRef(String value) {
        return new JAXBElement<String>(_OrderPartnerOrderRef_QNAME, String.class, Order.class, value);
    }

    /**
     * Shipping address, the same Address type as billing.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShippingAddress", scope = Order.class)
    public JAXBElement<Address> createOrderShippingAddress(Address value) {
        return new JAXBElement<Address>(_OrderShippingAddress_QNAME, Address.class, Order.class, value);
    }

    /**
     * Shipping code as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShippingCode", scope = Order.class)
    public JAXBElement<String> createOrderShippingCode(String value) {
        return new JAXBElement<String>(_OrderShippingCode_QNAME, String.class, Order.class, value);
    }

    /**
     * Upper bound of the shipping window.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShippingDateMax", scope = Order.class)
    public JAXBElement<XMLGregorianCalendar> createOrderShippingDateMax(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderShippingDateMax_QNAME, XMLGregorianCalendar.class, Order.class, value);
    }

    /**
     * Lower bound of the shipping window.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShippingDateMin", scope = Order.class)
    public JAXBElement<XMLGregorianCalendar> createOrderShippingDateMin(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderShippingDateMin_QNAME, XMLGregorianCalendar.class, Order.class, value);
    }

    /**
     * Boxed Integer; null becomes nil.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "VisaCegid", scope = Order.class)
    public JAXBElement<Integer> createOrderVisaCegid(Integer value) {
        return new JAXBElement<Integer>(_OrderVisaCegid_QNAME, Integer.class, Order.class, value);
    }

    /**
     * Voucher list; ArrayOfVoucher.getVoucher never returns null.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "VoucherList", scope = Order.class)
    public JAXBElement<ArrayOfVoucher> createOrderVoucherList(ArrayOfVoucher value) {
        return new JAXBElement<ArrayOfVoucher>(_OrderVoucherList_QNAME, ArrayOfVoucher.class, Order.class, value);
    }

    /**
     * Boxed Boolean; null writes nil, which differs from false.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OnlyWithMessageFromCdsCustomerService", scope = OrderClaimFilter.class)
    public JAXBElement<Boolean> createOrderClaimFilterOnlyWithMessageFromCdsCustomerService(Boolean value) {
        return new JAXBElement<Boolean>(_OrderClaimFilterOnlyWithMessageFromCdsCustomerService_QNAME, Boolean.class, OrderClaimFilter.class, value);
    }

    /**
     * Claim list, typed ArrayOfOrderClaim.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderClaimList", scope = OrderClaimListMessage.class)
    public JAXBElement<ArrayOfOrderClaim> createOrderClaimListMessageOrderClaimList(ArrayOfOrderClaim value) {
        return new JAXBElement<ArrayOfOrderClaim>(_OrderClaimListMessageOrderClaimList_QNAME, ArrayOfOrderClaim.class, OrderClaimListMessage.class, value);
    }

    /**
     * Window start on creation date, as an XMLGregorianCalendar.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BeginCreationDate", scope = OrderFilter.class)
    public JAXBElement<XMLGregorianCalendar> createOrderFilterBeginCreationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderFilterBeginCreationDate_QNAME, XMLGregorianCalendar.class, OrderFilter.class, value);
    }

    /**
     * Window start on modification date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BeginModificationDate", scope = OrderFilter.class)
    public JAXBElement<XMLGregorianCalendar> createOrderFilterBeginModificationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderFilterBeginModificationDate_QNAME, XMLGregorianCalendar.class, OrderFilter.class, value);
    }

    /**
     * Equal QName to Corporation CorporationCode.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CorporationCode", scope = OrderFilter.class)
    public JAXBElement<String> createOrderFilterCorporationCode(String value) {
        return new JAXBElement<String>(_OrderFilterCorporationCode_QNAME, String.class, OrderFilter.class, value);
    }

    /**
     * Window end on creation date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "EndCreationDate", scope = OrderFilter.class)
    public JAXBElement<XMLGregorianCalendar> createOrderFilterEndCreationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderFilterEndCreationDate_QNAME, XMLGregorianCalendar.class, OrderFilter.class, value);
    }

    /**
     * Window end on modification date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "EndModificationDate", scope = OrderFilter.class)
    public JAXBElement<XMLGregorianCalendar> createOrderFilterEndModificationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_OrderFilterEndModificationDate_QNAME, XMLGregorianCalendar.class, OrderFilter.class, value);
    }

    /**
     * Order reference strings; for example, two numbers yield two string children.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderReferenceList", scope = OrderFilter.class)
    public JAXBElement<ArrayOfstring> createOrderFilterOrderReferenceList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_OrderFilterOrderReferenceList_QNAME, ArrayOfstring.class, OrderFilter.class, value);
    }

    /**
     * Order type typed OrderTypeEnum.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderType", scope = OrderFilter.class)
    public JAXBElement<OrderTypeEnum> createOrderFilterOrderType(OrderTypeEnum value) {
        return new JAXBElement<OrderTypeEnum>(_OrderFilterOrderType_QNAME, OrderTypeEnum.class, OrderFilter.class, value);
    }

    /**
     * Equal QName to Order PartnerOrderRef.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PartnerOrderRef", scope = OrderFilter.class)
    public JAXBElement<String> createOrderFilterPartnerOrderRef(String value) {
        return new JAXBElement<String>(_OrderFilterPartnerOrderRef_QNAME, String.class, OrderFilter.class, value);
    }

    /**
     * State list typed ArrayOfOrderStateEnum, started with createArrayOfOrderStateEnum.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "States", scope = OrderFilter.class)
    public JAXBElement<ArrayOfOrderStateEnum> createOrderFilterStates(ArrayOfOrderStateEnum value) {
        return new JAXBElement<ArrayOfOrderStateEnum>(_OrderFilterStates_QNAME, ArrayOfOrderStateEnum.class, OrderFilter.class, value);
    }

    /**
     * Acceptation state typed AcceptationStateEnum.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "AcceptationState", scope = OrderLine.class)
    public JAXBElement<AcceptationStateEnum> createOrderLineAcceptationState(AcceptationStateEnum value) {
        return new JAXBElement<AcceptationStateEnum>(_OrderLineAcceptationState_QNAME, AcceptationStateEnum.class, OrderLine.class, value);
    }

    /**
     * Category code; ProductFilter and ProductModel share this QName.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CategoryCode", scope = OrderLine.class)
    public JAXBElement<String> createOrderLineCategoryCode(String value) {
        return new JAXBElement<String>(_OrderLineCategoryCode_QNAME, String.class, OrderLine.class, value);
    }

    /**
     * Initial price as exact BigDecimal.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "InitialPrice", scope = OrderLine.class)
    public JAXBElement<BigDecimal> createOrderLineInitialPrice(BigDecimal value) {
        return new JAXBElement<BigDecimal>(_OrderLineInitialPrice_QNAME, BigDecimal.class, OrderLine.class, value);
    }

    /**
     * Boxed Boolean; nil and false are distinct.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "IsNegotiated", scope = OrderLine.class)
    public JAXBElement<Boolean> createOrderLineIsNegotiated(Boolean value) {
        return new JAXBElement<Boolean>(_OrderLineIsNegotiated_QNAME, Boolean.class, OrderLine.class, value);
    }

    /**
     * A shared Name QName, scoped to OrderLine.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = OrderLine.class)
    public JAXBElement<String> createOrderLineName(String value) {
        return new JAXBElement<String>(_OrderLineName_QNAME, String.class, OrderLine.class, value);
    }

    /**
     * Child lines use the same ArrayOfOrderLine type, so lines can nest recursively.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderLineChildList", scope = OrderLine.class)
    public JAXBElement<ArrayOfOrderLine> createOrderLineOrderLineChildList(ArrayOfOrderLine value) {
        return new JAXBElement<ArrayOfOrderLine>(_OrderLineOrderLineChildList_QNAME, ArrayOfOrderLine.class, OrderLine.class, value);
    }

    /**
     * Condition typed ProductConditionEnum.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductCondition", scope = OrderLine.class)
    public JAXBElement<ProductConditionEnum> createOrderLineProductCondition(ProductConditionEnum value) {
        return new JAXBElement<ProductConditionEnum>(_OrderLineProductCondition_QNAME, ProductConditionEnum.class, OrderLine.class, value);
    }

    /**
     * Equal QName to Offer ProductEan.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductEan", scope = OrderLine.class)
    public JAXBElement<String> createOrderLineProductEan(String value) {
        return new JAXBElement<String>(_OrderLineProductEan_QNAME, String.class, OrderLine.class, value);
    }

    /**
     * Equal QName to Offer ProductId.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductId", scope = OrderLine.class)
    public JAXBElement<String> createOrderLineProductId(String value) {
        return new JAXBElement<String>(_OrderLineProductId_QNAME, String.class, OrderLine.class, value);
    }

    /**
     * Equal QName to the SellerRefundOrderLine flag, also Boolean.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "RefundShippingCharges", scope = OrderLine.class)
    public JAXBElement<Boolean> createOrderLineRefundShippingCharges(Boolean value) {
        return new JAXBElement<Boolean>(_OrderLineRefundShippingCharges_QNAME, Boolean.class, OrderLine.class, value);
    }

    /**
     * Another SellerProductId declaration, scoped to OrderLine.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerProductId", scope = OrderLine.class)
    public JAXBElement<String> createOrderLineSellerProductId(String value) {
        return new JAXBElement<String>(_OrderLineSellerProductId_QNAME, String.class, OrderLine.class, value);
    }

    /**
     * Lowercase-k Sku of the line.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Sku", scope = OrderLine.class)
    public JAXBElement<String> createOrderLineSku(String value) {
        return new JAXBElement<String>(_OrderLineSku_QNAME, String.class, OrderLine.class, value);
    }

    /**
     * Parent sku text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SkuParent", scope = OrderLine.class)
    public JAXBElement<String> createOrderLineSkuParent(String value) {
        return new JAXBElement<String>(_OrderLineSkuParent_QNAME, String.class, OrderLine.class, value);
    }

    /**
     * Equal QName to the validation message OrderList, but typed ArrayOfOrder.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderList", scope = OrderListMessage.class)
    public JAXBElement<ArrayOfOrder> createOrderListMessageOrderList(ArrayOfOrder value) {
        return new JAXBElement<ArrayOfOrder>(_OrderListMessageOrderList_QNAME, ArrayOfOrder.class, OrderListMessage.class, value);
    }

    /**
     * Order number of a question.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderNumber", scope = OrderQuestion.class)
    public JAXBElement<String> createOrderQuestionOrderNumber(String value) {
        return new JAXBElement<String>(_OrderQuestionOrderNumber_QNAME, String.class, OrderQuestion.class, value);
    }

    /**
     * Order number list for the question filter.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderNumberList", scope = OrderQuestionFilter.class)
    public JAXBElement<ArrayOfstring> createOrderQuestionFilterOrderNumberList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_OrderQuestionFilterOrderNumberList_QNAME, ArrayOfstring.class, OrderQuestionFilter.class, value);
    }

    /**
     * Question list, typed ArrayOfOrderQuestion.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderQuestionList", scope = OrderQuestionListMessage.class)
    public JAXBElement<ArrayOfOrderQuestion> createOrderQuestionListMessageOrderQuestionList(ArrayOfOrderQuestion value) {
        return new JAXBElement<ArrayOfOrderQuestion>(_OrderQuestionListMessageOrderQuestionList_QNAME, ArrayOfOrderQuestion.class, OrderQuestionListMessage.class, value);
    }

    /**
     * Customer number text on a parcel.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CustomerNum", scope = Parcel.class)
    public JAXBElement<String> createParcelCustomerNum(String value) {
        return new JAXBElement<String>(_ParcelCustomerNum_QNAME, String.class, Parcel.class, value);
    }

    /**
     * Carrier name text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExternalCarrierName", scope = Parcel.class)
    public JAXBElement<String> createParcelExternalCarrierName(String value) {
        return new JAXBElement<String>(_ParcelExternalCarrierName_QNAME, String.class, Parcel.class, value);
    }

    /**
     * Tracking URL as plain text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExternalCarrierTrackingUrl", scope = Parcel.class)
    public JAXBElement<String> createParcelExternalCarrierTrackingUrl(String value) {
        return new JAXBElement<String>(_ParcelExternalCarrierTrackingUrl_QNAME, String.class, Parcel.class, value);
    }

    /**
     * Parcel items, typed ArrayOfParcelItem.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelItemList", scope = Parcel.class)
    public JAXBElement<ArrayOfParcelItem> createParcelParcelItemList(ArrayOfParcelItem value) {
        return new JAXBElement<ArrayOfParcelItem>(_ParcelParcelItemList_QNAME, ArrayOfParcelItem.class, Parcel.class, value);
    }

    /**
     * Status typed ParcelStatus.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelStatus", scope = Parcel.class)
    public JAXBElement<ParcelStatus> createParcelParcelStatus(ParcelStatus value) {
        return new JAXBElement<ParcelStatus>(_ParcelParcelStatus_QNAME, ParcelStatus.class, Parcel.class, value);
    }

    /**
     * Carrier code text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "RealCarrierCode", scope = Parcel.class)
    public JAXBElement<String> createParcelRealCarrierCode(String value) {
        return new JAXBElement<String>(_ParcelRealCarrierCode_QNAME, String.class, Parcel.class, value);
    }

    /**
     * Equal QName to ParcelInfos ParcelNumber.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelNumber", scope = ParcelActionResult.class)
    public JAXBElement<String> createParcelActionResultParcelNumber(String value) {
        return new JAXBElement<String>(_ParcelActionResultParcelNumber_QNAME, String.class, ParcelActionResult.class, value);
    }

    /**
     * Parcel number of a parcel action.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelNumber", scope = ParcelInfos.class)
    public JAXBElement<String> createParcelInfosParcelNumber(String value) {
        return new JAXBElement<String>(_ParcelInfosParcelNumber_QNAME, String.class, ParcelInfos.class, value);
    }

    /**
     * Lowercase-k Sku of the parcel action.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Sku", scope = ParcelInfos.class)
    public JAXBElement<String> createParcelInfosSku(String value) {
        return new JAXBElement<String>(_ParcelInfosSku_QNAME, String.class, ParcelInfos.class, value);
    }

    /**
     * Product name text of a parcel item.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductName", scope = ParcelItem.class)
    public JAXBElement<String> createParcelItemProductName(String value) {
        return new JAXBElement<String>(_ParcelItemProductName_QNAME, String.class, ParcelItem.class, value);
    }

    /**
     * Lowercase-k Sku of a parcel item.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Sku", scope = ParcelItem.class)
    public JAXBElement<String> createParcelItemSku(String value) {
        return new JAXBElement<String>(_ParcelItemSku_QNAME, String.class, ParcelItem.class, value);
    }

    /**
     * Address complement text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "AddressComplement", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopAddressComplement(String value) {
        return new JAXBElement<String>(_ParcelShopAddressComplement_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Equal QName to Address City.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "City", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopCity(String value) {
        return new JAXBElement<String>(_ParcelShopCity_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Closing date as a calendar value.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ClosingDate", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopClosingDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopClosingDate_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * First of five exceptional closing dates, each its own element.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExceptionalClosingDate1", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopExceptionalClosingDate1(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopExceptionalClosingDate1_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Second exceptional closing date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExceptionalClosingDate2", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopExceptionalClosingDate2(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopExceptionalClosingDate2_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Third exceptional closing date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExceptionalClosingDate3", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopExceptionalClosingDate3(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopExceptionalClosingDate3_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Fourth exceptional closing date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExceptionalClosingDate4", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopExceptionalClosingDate4(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopExceptionalClosingDate4_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Fifth and last exceptional closing date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ExceptionalClosingDate5", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopExceptionalClosingDate5(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopExceptionalClosingDate5_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Hours are typed String, so a value such as 18:30 passes through unparsed.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "FridayAfternoonClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopFridayAfternoonClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopFridayAfternoonClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Friday afternoon opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "FridayAfternoonOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopFridayAfternoonOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopFridayAfternoonOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Friday morning closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "FridayMorningClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopFridayMorningClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopFridayMorningClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Friday morning opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "FridayMorningOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopFridayMorningOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopFridayMorningOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Boxed Double; 0.0 is sent as 0.0 and null as nil.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Latitude", scope = ParcelShop.class)
    public JAXBElement<Double> createParcelShopLatitude(Double value) {
        return new JAXBElement<Double>(_ParcelShopLatitude_QNAME, Double.class, ParcelShop.class, value);
    }

    /**
     * Locality text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Locality", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopLocality(String value) {
        return new JAXBElement<String>(_ParcelShopLocality_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Boxed Double, like latitude.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Longitude", scope = ParcelShop.class)
    public JAXBElement<Double> createParcelShopLongitude(Double value) {
        return new JAXBElement<Double>(_ParcelShopLongitude_QNAME, Double.class, ParcelShop.class, value);
    }

    /**
     * Monday afternoon closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MondayAfternoonClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopMondayAfternoonClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopMondayAfternoonClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Monday afternoon opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MondayAfternoonOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopMondayAfternoonOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopMondayAfternoonOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Monday morning closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MondayMorningClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopMondayMorningClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopMondayMorningClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Monday morning opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MondayMorningOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopMondayMorningOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopMondayMorningOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * A shared Name QName, scoped to ParcelShop.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopName(String value) {
        return new JAXBElement<String>(_ParcelShopName_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Opening date as a calendar value.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OpeningDate", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopOpeningDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopOpeningDate_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Equal QName to Seller PhoneNumber.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PhoneNumber", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopPhoneNumber(String value) {
        return new JAXBElement<String>(_ParcelShopPhoneNumber_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Shop reference text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Reference", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopReference(String value) {
        return new JAXBElement<String>(_ParcelShopReference_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Saturday afternoon closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SaturdayAfternoonClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSaturdayAfternoonClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopSaturdayAfternoonClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Saturday afternoon opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SaturdayAfternoonOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSaturdayAfternoonOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopSaturdayAfternoonOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Saturday morning closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SaturdayMorningClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSaturdayMorningClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopSaturdayMorningClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Saturday morning opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SaturdayMorningOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSaturdayMorningOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopSaturdayMorningOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Street and number as one string.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "StreetAndStreetNumber", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopStreetAndStreetNumber(String value) {
        return new JAXBElement<String>(_ParcelShopStreetAndStreetNumber_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Sunday afternoon closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SundayAfternoonClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSundayAfternoonClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopSundayAfternoonClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Sunday afternoon opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SundayAfternoonOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSundayAfternoonOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopSundayAfternoonOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Sunday morning closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SundayMorningClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSundayMorningClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopSundayMorningClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Sunday morning opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SundayMorningOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopSundayMorningOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopSundayMorningOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * End of a temporary closure.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TemporaryClosingEndDate", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopTemporaryClosingEndDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopTemporaryClosingEndDate_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Start of a temporary closure.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TemporaryClosingStartDate", scope = ParcelShop.class)
    public JAXBElement<XMLGregorianCalendar> createParcelShopTemporaryClosingStartDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ParcelShopTemporaryClosingStartDate_QNAME, XMLGregorianCalendar.class, ParcelShop.class, value);
    }

    /**
     * Thursday afternoon closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ThursdayAfternoonClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopThursdayAfternoonClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopThursdayAfternoonClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Thursday afternoon opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ThursdayAfternoonOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopThursdayAfternoonOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopThursdayAfternoonOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Thursday morning closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ThursdayMorningClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopThursdayMorningClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopThursdayMorningClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Thursday morning opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ThursdayMorningOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopThursdayMorningOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopThursdayMorningOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Tuesday afternoon closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TuesdayAfternoonClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopTuesdayAfternoonClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopTuesdayAfternoonClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Tuesday afternoon opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TuesdayAfternoonOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopTuesdayAfternoonOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopTuesdayAfternoonOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Tuesday morning closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TuesdayMorningClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopTuesdayMorningClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopTuesdayMorningClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Tuesday morning opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TuesdayMorningOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopTuesdayMorningOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopTuesdayMorningOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Wednesday afternoon closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "WednesdayAfternoonClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopWednesdayAfternoonClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopWednesdayAfternoonClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Wednesday afternoon opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "WednesdayAfternoonOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopWednesdayAfternoonOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopWednesdayAfternoonOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Wednesday morning closing, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "WednesdayMorningClosingHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopWednesdayMorningClosingHour(String value) {
        return new JAXBElement<String>(_ParcelShopWednesdayMorningClosingHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Wednesday morning opening, text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "WednesdayMorningOpeningHour", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopWednesdayMorningOpeningHour(String value) {
        return new JAXBElement<String>(_ParcelShopWednesdayMorningOpeningHour_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Equal QName to Address ZipCode.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ZipCode", scope = ParcelShop.class)
    public JAXBElement<String> createParcelShopZipCode(String value) {
        return new JAXBElement<String>(_ParcelShopZipCode_QNAME, String.class, ParcelShop.class, value);
    }

    /**
     * Shop list, typed ArrayOfParcelShop.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ParcelShopList", scope = ParcelShopListMessage.class)
    public JAXBElement<ArrayOfParcelShop> createParcelShopListMessageParcelShopList(ArrayOfParcelShop value) {
        return new JAXBElement<ArrayOfParcelShop>(_ParcelShopListMessageParcelShopList_QNAME, ArrayOfParcelShop.class, ParcelShopListMessage.class, value);
    }

    /**
     * Equal QName to Brand BrandName.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "BrandName", scope = Product.class)
    public JAXBElement<String> createProductBrandName(String value) {
        return new JAXBElement<String>(_ProductBrandName_QNAME, String.class, Product.class, value);
    }

    /**
     * EAN list as strings.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "EANList", scope = Product.class)
    public JAXBElement<ArrayOfstring> createProductEANList(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(_ProductEANList_QNAME, ArrayOfstring.class, Product.class, value);
    }

    /**
     * ISBN as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ISBN", scope = Product.class)
    public JAXBElement<String> createProductISBN(String value) {
        return new JAXBElement<String>(_ProductISBN_QNAME, String.class, Product.class, value);
    }

    /**
     * A shared Name QName, scoped to Product.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = Product.class)
    public JAXBElement<String> createProductName(String value) {
        return new JAXBElement<String>(_ProductName_QNAME, String.class, Product.class, value);
    }

    /**
     * Upper-case SKU, distinct from Sku.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SKU", scope = Product.class)
    public JAXBElement<String> createProductSKU(String value) {
        return new JAXBElement<String>(_ProductSKU_QNAME, String.class, Product.class, value);
    }

    /**
     * ProductByIdentifier namespace, so this BrandName is not equal to the main one.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "BrandName", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierBrandName(String value) {
        return new JAXBElement<String>(_ProductByIdentifierBrandName_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Category code in the ProductByIdentifier namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "CategoryCode", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierCategoryCode(String value) {
        return new JAXBElement<String>(_ProductByIdentifierCategoryCode_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Colour in the ProductByIdentifier namespace, distinct from ProductMatching Color.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "Color", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierColor(String value) {
        return new JAXBElement<String>(_ProductByIdentifierColor_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Ean, mixed case, in its own namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "Ean", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierEan(String value) {
        return new JAXBElement<String>(_ProductByIdentifierEan_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Per-product error text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "ErrorMessage", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierErrorMessage(String value) {
        return new JAXBElement<String>(_ProductByIdentifierErrorMessage_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Father product id text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "FatherProductId", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierFatherProductId(String value) {
        return new JAXBElement<String>(_ProductByIdentifierFatherProductId_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Image URL as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "ImageUrl", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierImageUrl(String value) {
        return new JAXBElement<String>(_ProductByIdentifierImageUrl_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Name in the ProductByIdentifier namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "Name", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierName(String value) {
        return new JAXBElement<String>(_ProductByIdentifierName_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * Product type typed ProductTypeEnum.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "ProductType", scope = ProductByIdentifier.class)
    public JAXBElement<ProductTypeEnum> createProductByIdentifierProductType(ProductTypeEnum value) {
        return new JAXBElement<ProductTypeEnum>(_ProductByIdentifierProductType_QNAME, ProductTypeEnum.class, ProductByIdentifier.class, value);
    }

    /**
     * Size in the ProductByIdentifier namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "Size", scope = ProductByIdentifier.class)
    public JAXBElement<String> createProductByIdentifierSize(String value) {
        return new JAXBElement<String>(_ProductByIdentifierSize_QNAME, String.class, ProductByIdentifier.class, value);
    }

    /**
     * The filter's single category code.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CategoryCode", scope = ProductFilter.class)
    public JAXBElement<String> createProductFilterCategoryCode(String value) {
        return new JAXBElement<String>(_ProductFilterCategoryCode_QNAME, String.class, ProductFilter.class, value);
    }

    /**
     * Equal QName to the offer report PackageIntegrationStatus.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PackageIntegrationStatus", scope = ProductIntegrationReportMessage.class)
    public JAXBElement<String> createProductIntegrationReportMessagePackageIntegrationStatus(String value) {
        return new JAXBElement<String>(_ProductIntegrationReportMessagePackageIntegrationStatus_QNAME, String.class, ProductIntegrationReportMessage.class, value);
    }

    /**
     * Product log list, typed ArrayOfProductReportLog.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductLogList", scope = ProductIntegrationReportMessage.class)
    public JAXBElement<ArrayOfProductReportLog> createProductIntegrationReportMessageProductLogList(ArrayOfProductReportLog value) {
        return new JAXBElement<ArrayOfProductReportLog>(_ProductIntegrationReportMessageProductLogList_QNAME, ArrayOfProductReportLog.class, ProductIntegrationReportMessage.class, value);
    }

    /**
     * ProductByIdentifier-namespace list, typed ArrayOfProductByIdentifier.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com/ProductByIdentifier", name = "ProductListByIdentifier", scope = ProductListByIdentifierMessage.class)
    public JAXBElement<ArrayOfProductByIdentifier> createProductListByIdentifierMessageProductListByIdentifier(ArrayOfProductByIdentifier value) {
        return new JAXBElement<ArrayOfProductByIdentifier>(_ProductListByIdentifierMessageProductListByIdentifier_QNAME, ArrayOfProductByIdentifier.class, ProductListByIdentifierMessage.class, value);
    }

    /**
     * Product list; ArrayOfProduct.getProduct never returns null.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductList", scope = ProductListMessage.class)
    public JAXBElement<ArrayOfProduct> createProductListMessageProductList(ArrayOfProduct value) {
        return new JAXBElement<ArrayOfProduct>(_ProductListMessageProductList_QNAME, ArrayOfProduct.class, ProductListMessage.class, value);
    }

    /**
     * Main-namespace Color.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Color", scope = ProductMatching.class)
    public JAXBElement<String> createProductMatchingColor(String value) {
        return new JAXBElement<String>(_ProductMatchingColor_QNAME, String.class, ProductMatching.class, value);
    }

    /**
     * Comment text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Comment", scope = ProductMatching.class)
    public JAXBElement<String> createProductMatchingComment(String value) {
        return new JAXBElement<String>(_ProductMatchingComment_QNAME, String.class, ProductMatching.class, value);
    }

    /**
     * Main-namespace Size.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Size", scope = ProductMatching.class)
    public JAXBElement<String> createProductMatchingSize(String value) {
        return new JAXBElement<String>(_ProductMatchingSize_QNAME, String.class, ProductMatching.class, value);
    }

    /**
     * Matching list, typed ArrayOfProductMatching.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductMatchingList", scope = ProductMatchingFileMessage.class)
    public JAXBElement<ArrayOfProductMatching> createProductMatchingFileMessageProductMatchingList(ArrayOfProductMatching value) {
        return new JAXBElement<ArrayOfProductMatching>(_ProductMatchingFileMessageProductMatchingList_QNAME, ArrayOfProductMatching.class, ProductMatchingFileMessage.class, value);
    }

    /**
     * Model category code.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CategoryCode", scope = ProductModel.class)
    public JAXBElement<String> createProductModelCategoryCode(String value) {
        return new JAXBElement<String>(_ProductModelCategoryCode_QNAME, String.class, ProductModel.class, value);
    }

    /**
     * Definition typed ModelDefinition, which holds the property dictionaries.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Definition", scope = ProductModel.class)
    public JAXBElement<ModelDefinition> createProductModelDefinition(ModelDefinition value) {
        return new JAXBElement<ModelDefinition>(_ProductModelDefinition_QNAME, ModelDefinition.class, ProductModel.class, value);
    }

    /**
     * A shared Name QName, scoped to ProductModel.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = ProductModel.class)
    public JAXBElement<String> createProductModelName(String value) {
        return new JAXBElement<String>(_ProductModelName_QNAME, String.class, ProductModel.class, value);
    }

    /**
     * XML structure held as one string, not as parsed elements.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductXmlStructure", scope = ProductModel.class)
    public JAXBElement<String> createProductModelProductXmlStructure(String value) {
        return new JAXBElement<String>(_ProductModelProductXmlStructure_QNAME, String.class, ProductModel.class, value);
    }

    /**
     * Variation list, typed ArrayOfVariationDescription.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "VariationValueList", scope = ProductModel.class)
    public JAXBElement<ArrayOfVariationDescription> createProductModelVariationValueList(ArrayOfVariationDescription value) {
        return new JAXBElement<ArrayOfVariationDescription>(_ProductModelVariationValueList_QNAME, ArrayOfVariationDescription.class, ProductModel.class, value);
    }

    /**
     * Version as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Version", scope = ProductModel.class)
    public JAXBElement<String> createProductModelVersion(String value) {
        return new JAXBElement<String>(_ProductModelVersion_QNAME, String.class, ProductModel.class, value);
    }

    /**
     * Model list, typed ArrayOfProductModel.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ModelList", scope = ProductModelListMessage.class)
    public JAXBElement<ArrayOfProductModel> createProductModelListMessageModelList(ArrayOfProductModel value) {
        return new JAXBElement<ArrayOfProductModel>(_ProductModelListMessageModelList_QNAME, ArrayOfProductModel.class, ProductModelListMessage.class, value);
    }

    /**
     * Equal QName to the offer package zip path.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ZipFileFullPath", scope = ProductPackageRequest.class)
    public JAXBElement<String> createProductPackageRequestZipFileFullPath(String value) {
        return new JAXBElement<String>(_ProductPackageRequestZipFileFullPath_QNAME, String.class, ProductPackageRequest.class, value);
    }

    /**
     * Per-product status text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ProductIntegrationStatus", scope = ProductReportLog.class)
    public JAXBElement<String> createProductReportLogProductIntegrationStatus(String value) {
        return new JAXBElement<String>(_ProductReportLogProductIntegrationStatus_QNAME, String.class, ProductReportLog.class, value);
    }

    /**
     * Equal QName to the OfferReportLog PropertyList but typed ArrayOfProductReportPropertyLog.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PropertyList", scope = ProductReportLog.class)
    public JAXBElement<ArrayOfProductReportPropertyLog> createProductReportLogPropertyList(ArrayOfProductReportPropertyLog value) {
        return new JAXBElement<ArrayOfProductReportPropertyLog>(_ProductReportLogPropertyList_QNAME, ArrayOfProductReportPropertyLog.class, ProductReportLog.class, value);
    }

    /**
     * Upper-case SKU, like Product.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SKU", scope = ProductReportLog.class)
    public JAXBElement<String> createProductReportLogSKU(String value) {
        return new JAXBElement<String>(_ProductReportLogSKU_QNAME, String.class, ProductReportLog.class, value);
    }

    /**
     * Equal QName to the offer log message.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "LogMessage", scope = ProductReportPropertyLog.class)
    public JAXBElement<String> createProductReportPropertyLogLogMessage(String value) {
        return new JAXBElement<String>(_ProductReportPropertyLogLogMessage_QNAME, String.class, ProductReportPropertyLog.class, value);
    }

    /**
     * A shared Name QName, scoped to ProductReportPropertyLog.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Name", scope = ProductReportPropertyLog.class)
    public JAXBElement<String> createProductReportPropertyLogName(String value) {
        return new JAXBElement<String>(_ProductReportPropertyLogName_QNAME, String.class, ProductReportPropertyLog.class, value);
    }

    /**
     * Property code text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PropertyCode", scope = ProductReportPropertyLog.class)
    public JAXBElement<String> createProductReportPropertyLogPropertyCode(String value) {
        return new JAXBElement<String>(_ProductReportPropertyLogPropertyCode_QNAME, String.class, ProductReportPropertyLog.class, value);
    }

    /**
     * Property error text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PropertyError", scope = ProductReportPropertyLog.class)
    public JAXBElement<String> createProductReportPropertyLogPropertyError(String value) {
        return new JAXBElement<String>(_ProductReportPropertyLogPropertyError_QNAME, String.class, ProductReportPropertyLog.class, value);
    }

    /**
     * Equal QName to Address RelayId.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "RelayId", scope = RelayIntegrationLog.class)
    public JAXBElement<String> createRelayIntegrationLogRelayId(String value) {
        return new JAXBElement<String>(_RelayIntegrationLogRelayId_QNAME, String.class, RelayIntegrationLog.class, value);
    }

    /**
     * Relay log list, typed ArrayOfRelayIntegrationLog.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "RelayLogList", scope = RelayIntegrationReportMessage.class)
    public JAXBElement<ArrayOfRelayIntegrationLog> createRelayIntegrationReportMessageRelayLogList(ArrayOfRelayIntegrationLog value) {
        return new JAXBElement<ArrayOfRelayIntegrationLog>(_RelayIntegrationReportMessageRelayLogList_QNAME, ArrayOfRelayIntegrationLog.class, RelayIntegrationReportMessage.class, value);
    }

    /**
     * File URI as plain text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "RelaysFileURI", scope = RelaysFileIntegrationRequest.class)
    public JAXBElement<String> createRelaysFileIntegrationRequestRelaysFileURI(String value) {
        return new JAXBElement<String>(_RelaysFileIntegrationRequestRelaysFileURI_QNAME, String.class, RelaysFileIntegrationRequest.class, value);
    }

    /**
     * Equal QName to Customer Email.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Email", scope = Seller.class)
    public JAXBElement<String> createSellerEmail(String value) {
        return new JAXBElement<String>(_SellerEmail_QNAME, String.class, Seller.class, value);
    }

    /**
     * Login text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Login", scope = Seller.class)
    public JAXBElement<String> createSellerLogin(String value) {
        return new JAXBElement<String>(_SellerLogin_QNAME, String.class, Seller.class, value);
    }

    /**
     * Mobile number text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "MobileNumber", scope = Seller.class)
    public JAXBElement<String> createSellerMobileNumber(String value) {
        return new JAXBElement<String>(_SellerMobileNumber_QNAME, String.class, Seller.class, value);
    }

    /**
     * Equal QName to ParcelShop PhoneNumber.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "PhoneNumber", scope = Seller.class)
    public JAXBElement<String> createSellerPhoneNumber(String value) {
        return new JAXBElement<String>(_SellerPhoneNumber_QNAME, String.class, Seller.class, value);
    }

    /**
     * Address type reused for the seller.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerAddress", scope = Seller.class)
    public JAXBElement<Address> createSellerSellerAddress(Address value) {
        return new JAXBElement<Address>(_SellerSellerAddress_QNAME, Address.class, Seller.class, value);
    }

    /**
     * Shop name text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShopName", scope = Seller.class)
    public JAXBElement<String> createSellerShopName(String value) {
        return new JAXBElement<String>(_SellerShopName_QNAME, String.class, Seller.class, value);
    }

    /**
     * Shop URL as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ShopUrl", scope = Seller.class)
    public JAXBElement<String> createSellerShopUrl(String value) {
        return new JAXBElement<String>(_SellerShopUrl_QNAME, String.class, Seller.class, value);
    }

    /**
     * Kept as a String, so leading zeros are preserved.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SiretNumber", scope = Seller.class)
    public JAXBElement<String> createSellerSiretNumber(String value) {
        return new JAXBElement<String>(_SellerSiretNumber_QNAME, String.class, Seller.class, value);
    }

    /**
     * Computation date of an indicator.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ComputationDate", scope = SellerIndicator.class)
    public JAXBElement<XMLGregorianCalendar> createSellerIndicatorComputationDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_SellerIndicatorComputationDate_QNAME, XMLGregorianCalendar.class, SellerIndicator.class, value);
    }

    /**
     * Equal QName to OfferPool Description.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Description", scope = SellerIndicator.class)
    public JAXBElement<String> createSellerIndicatorDescription(String value) {
        return new JAXBElement<String>(_SellerIndicatorDescription_QNAME, String.class, SellerIndicator.class, value);
    }

    /**
     * Exact BigDecimal threshold.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Threshold", scope = SellerIndicator.class)
    public JAXBElement<BigDecimal> createSellerIndicatorThreshold(BigDecimal value) {
        return new JAXBElement<BigDecimal>(_SellerIndicatorThreshold_QNAME, BigDecimal.class, SellerIndicator.class, value);
    }

    /**
     * Thirty-day value as BigDecimal.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ValueD30", scope = SellerIndicator.class)
    public JAXBElement<BigDecimal> createSellerIndicatorValueD30(BigDecimal value) {
        return new JAXBElement<BigDecimal>(_SellerIndicatorValueD30_QNAME, BigDecimal.class, SellerIndicator.class, value);
    }

    /**
     * Sixty-day value as BigDecimal.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ValueD60", scope = SellerIndicator.class)
    public JAXBElement<BigDecimal> createSellerIndicatorValueD60(BigDecimal value) {
        return new JAXBElement<BigDecimal>(_SellerIndicatorValueD60_QNAME, BigDecimal.class, SellerIndicator.class, value);
    }

    /**
     * Indicator list, typed ArrayOfSellerIndicator.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerIndicators", scope = SellerIndicatorsMessage.class)
    public JAXBElement<ArrayOfSellerIndicator> createSellerIndicatorsMessageSellerIndicators(ArrayOfSellerIndicator value) {
        return new JAXBElement<ArrayOfSellerIndicator>(_SellerIndicatorsMessageSellerIndicators_QNAME, ArrayOfSellerIndicator.class, SellerIndicatorsMessage.class, value);
    }

    /**
     * Delivery modes, typed ArrayOfDeliveryModeInformation.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "DeliveryModes", scope = SellerMessage.class)
    public JAXBElement<ArrayOfDeliveryModeInformation> createSellerMessageDeliveryModes(ArrayOfDeliveryModeInformation value) {
        return new JAXBElement<ArrayOfDeliveryModeInformation>(_SellerMessageDeliveryModes_QNAME, ArrayOfDeliveryModeInformation.class, SellerMessage.class, value);
    }

    /**
     * Equal QName and type to Offer OfferPoolList.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OfferPoolList", scope = SellerMessage.class)
    public JAXBElement<ArrayOfOfferPool> createSellerMessageOfferPoolList(ArrayOfOfferPool value) {
        return new JAXBElement<ArrayOfOfferPool>(_SellerMessageOfferPoolList_QNAME, ArrayOfOfferPool.class, SellerMessage.class, value);
    }

    /**
     * Seller record.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Seller", scope = SellerMessage.class)
    public JAXBElement<Seller> createSellerMessageSeller(Seller value) {
        return new JAXBElement<Seller>(_SellerMessageSeller_QNAME, Seller.class, SellerMessage.class, value);
    }

    /**
     * Mixed-case Ean in the main namespace.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Ean", scope = SellerRefundOrderLine.class)
    public JAXBElement<String> createSellerRefundOrderLineEan(String value) {
        return new JAXBElement<String>(_SellerRefundOrderLineEan_QNAME, String.class, SellerRefundOrderLine.class, value);
    }

    /**
     * Equal QName to the OrderLine flag.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "RefundShippingCharges", scope = SellerRefundOrderLine.class)
    public JAXBElement<Boolean> createSellerRefundOrderLineRefundShippingCharges(Boolean value) {
        return new JAXBElement<Boolean>(_SellerRefundOrderLineRefundShippingCharges_QNAME, Boolean.class, SellerRefundOrderLine.class, value);
    }

    /**
     * Errors of any result message that extends ServiceBaseAPIMessage; ArrayOfError.getError gives
     * an empty list when none arrived.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ErrorList", scope = ServiceBaseAPIMessage.class)
    public JAXBElement<ArrayOfError> createServiceBaseAPIMessageErrorList(ArrayOfError value) {
        return new JAXBElement<ArrayOfError>(_ServiceBaseAPIMessageErrorList_QNAME, ArrayOfError.class, ServiceBaseAPIMessage.class, value);
    }

    /**
     * Seller login echoed in the base result.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerLogin", scope = ServiceBaseAPIMessage.class)
    public JAXBElement<String> createServiceBaseAPIMessageSellerLogin(String value) {
        return new JAXBElement<String>(_ServiceBaseAPIMessageSellerLogin_QNAME, String.class, ServiceBaseAPIMessage.class, value);
    }

    /**
     * Token id text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TokenId", scope = ServiceBaseAPIMessage.class)
    public JAXBElement<String> createServiceBaseAPIMessageTokenId(String value) {
        return new JAXBElement<String>(_ServiceBaseAPIMessageTokenId_QNAME, String.class, ServiceBaseAPIMessage.class, value);
    }

    /**
     * Framework-namespace error text.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", name = "ErrorMessage", scope = ServiceMessage.class)
    public JAXBElement<String> createServiceMessageErrorMessage(String value) {
        return new JAXBElement<String>(_ServiceMessageErrorMessage_QNAME, String.class, ServiceMessage.class, value);
    }

    /**
     * Delivery mode record of a shipping entry.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "DeliveryMode", scope = ShippingInformation.class)
    public JAXBElement<DeliveryModeInformation> createShippingInformationDeliveryMode(DeliveryModeInformation value) {
        return new JAXBElement<DeliveryModeInformation>(_ShippingInformationDeliveryMode_QNAME, DeliveryModeInformation.class, ShippingInformation.class, value);
    }

    /**
     * Header for the offer package submission.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = SubmitOfferPackage.class)
    public JAXBElement<HeaderMessage> createSubmitOfferPackageHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_SubmitOfferPackageHeaderMessage_QNAME, HeaderMessage.class, SubmitOfferPackage.class, value);
    }

    /**
     * OfferPackageRequest argument.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "offerPackageRequest", scope = SubmitOfferPackage.class)
    public JAXBElement<OfferPackageRequest> createSubmitOfferPackageOfferPackageRequest(OfferPackageRequest value) {
        return new JAXBElement<OfferPackageRequest>(_SubmitOfferPackageOfferPackageRequest_QNAME, OfferPackageRequest.class, SubmitOfferPackage.class, value);
    }

    /**
     * The same OfferIntegrationReportMessage type the result call returns.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SubmitOfferPackageResult", scope = SubmitOfferPackageResponse.class)
    public JAXBElement<OfferIntegrationReportMessage> createSubmitOfferPackageResponseSubmitOfferPackageResult(OfferIntegrationReportMessage value) {
        return new JAXBElement<OfferIntegrationReportMessage>(_SubmitOfferPackageResponseSubmitOfferPackageResult_QNAME, OfferIntegrationReportMessage.class, SubmitOfferPackageResponse.class, value);
    }

    /**
     * Header for the product package submission.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = SubmitProductPackage.class)
    public JAXBElement<HeaderMessage> createSubmitProductPackageHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_SubmitProductPackageHeaderMessage_QNAME, HeaderMessage.class, SubmitProductPackage.class, value);
    }

    /**
     * ProductPackageRequest argument.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "productPackageRequest", scope = SubmitProductPackage.class)
    public JAXBElement<ProductPackageRequest> createSubmitProductPackageProductPackageRequest(ProductPackageRequest value) {
        return new JAXBElement<ProductPackageRequest>(_SubmitProductPackageProductPackageRequest_QNAME, ProductPackageRequest.class, SubmitProductPackage.class, value);
    }

    /**
     * The same ProductIntegrationReportMessage type the result call returns.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SubmitProductPackageResult", scope = SubmitProductPackageResponse.class)
    public JAXBElement<ProductIntegrationReportMessage> createSubmitProductPackageResponseSubmitProductPackageResult(ProductIntegrationReportMessage value) {
        return new JAXBElement<ProductIntegrationReportMessage>(_SubmitProductPackageResponseSubmitProductPackageResult_QNAME, ProductIntegrationReportMessage.class, SubmitProductPackageResponse.class, value);
    }

    /**
     * Header for the relays file submission.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = SubmitRelaysFile.class)
    public JAXBElement<HeaderMessage> createSubmitRelaysFileHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_SubmitRelaysFileHeaderMessage_QNAME, HeaderMessage.class, SubmitRelaysFile.class, value);
    }

    /**
     * RelaysFileIntegrationRequest argument.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "relaysFileRequest", scope = SubmitRelaysFile.class)
    public JAXBElement<RelaysFileIntegrationRequest> createSubmitRelaysFileRelaysFileRequest(RelaysFileIntegrationRequest value) {
        return new JAXBElement<RelaysFileIntegrationRequest>(_SubmitRelaysFileRelaysFileRequest_QNAME, RelaysFileIntegrationRequest.class, SubmitRelaysFile.class, value);
    }

    /**
     * RelaysFileDepositMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SubmitRelaysFileResult", scope = SubmitRelaysFileResponse.class)
    public JAXBElement<RelaysFileDepositMessage> createSubmitRelaysFileResponseSubmitRelaysFileResult(RelaysFileDepositMessage value) {
        return new JAXBElement<RelaysFileDepositMessage>(_SubmitRelaysFileResponseSubmitRelaysFileResult_QNAME, RelaysFileDepositMessage.class, SubmitRelaysFileResponse.class, value);
    }

    /**
     * Carrier name text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CarrierName", scope = ValidateOrder.class)
    public JAXBElement<String> createValidateOrderCarrierName(String value) {
        return new JAXBElement<String>(_ValidateOrderCarrierName_QNAME, String.class, ValidateOrder.class, value);
    }

    /**
     * Equal QName to Order OrderLineList but typed ArrayOfValidateOrderLine.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderLineList", scope = ValidateOrder.class)
    public JAXBElement<ArrayOfValidateOrderLine> createValidateOrderOrderLineList(ArrayOfValidateOrderLine value) {
        return new JAXBElement<ArrayOfValidateOrderLine>(_ValidateOrderOrderLineList_QNAME, ArrayOfValidateOrderLine.class, ValidateOrder.class, value);
    }

    /**
     * One of four equal OrderNumber declarations.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderNumber", scope = ValidateOrder.class)
    public JAXBElement<String> createValidateOrderOrderNumber(String value) {
        return new JAXBElement<String>(_ValidateOrderOrderNumber_QNAME, String.class, ValidateOrder.class, value);
    }

    /**
     * Tracking number as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TrackingNumber", scope = ValidateOrder.class)
    public JAXBElement<String> createValidateOrderTrackingNumber(String value) {
        return new JAXBElement<String>(_ValidateOrderTrackingNumber_QNAME, String.class, ValidateOrder.class, value);
    }

    /**
     * Tracking URL as text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TrackingUrl", scope = ValidateOrder.class)
    public JAXBElement<String> createValidateOrderTrackingUrl(String value) {
        return new JAXBElement<String>(_ValidateOrderTrackingUrl_QNAME, String.class, ValidateOrder.class, value);
    }

    /**
     * SellerProductId scoped to the validation line.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerProductId", scope = ValidateOrderLine.class)
    public JAXBElement<String> createValidateOrderLineSellerProductId(String value) {
        return new JAXBElement<String>(_ValidateOrderLineSellerProductId_QNAME, String.class, ValidateOrderLine.class, value);
    }

    /**
     * Return type typed AskingForReturnType.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "TypeOfReturn", scope = ValidateOrderLine.class)
    public JAXBElement<AskingForReturnType> createValidateOrderLineTypeOfReturn(AskingForReturnType value) {
        return new JAXBElement<AskingForReturnType>(_ValidateOrderLineTypeOfReturn_QNAME, AskingForReturnType.class, ValidateOrderLine.class, value);
    }

    /**
     * Line errors as an ArrayOfError.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Errors", scope = ValidateOrderLineResult.class)
    public JAXBElement<ArrayOfError> createValidateOrderLineResultErrors(ArrayOfError value) {
        return new JAXBElement<ArrayOfError>(_ValidateOrderLineResultErrors_QNAME, ArrayOfError.class, ValidateOrderLineResult.class, value);
    }

    /**
     * SellerProductId scoped to the line result.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "SellerProductId", scope = ValidateOrderLineResult.class)
    public JAXBElement<String> createValidateOrderLineResultSellerProductId(String value) {
        return new JAXBElement<String>(_ValidateOrderLineResultSellerProductId_QNAME, String.class, ValidateOrderLineResult.class, value);
    }

    /**
     * Header for the validation call.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "headerMessage", scope = ValidateOrderList.class)
    public JAXBElement<HeaderMessage> createValidateOrderListHeaderMessage(HeaderMessage value) {
        return new JAXBElement<HeaderMessage>(_ValidateOrderListHeaderMessage_QNAME, HeaderMessage.class, ValidateOrderList.class, value);
    }

    /**
     * ValidateOrderListMessage argument, built from createValidateOrderListMessage.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "validateOrderListMessage", scope = ValidateOrderList.class)
    public JAXBElement<ValidateOrderListMessage> createValidateOrderListValidateOrderListMessage(ValidateOrderListMessage value) {
        return new JAXBElement<ValidateOrderListMessage>(_ValidateOrderListValidateOrderListMessage_QNAME, ValidateOrderListMessage.class, ValidateOrderList.class, value);
    }

    /**
     * Equal QName to OrderListMessage OrderList but typed ArrayOfValidateOrder.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderList", scope = ValidateOrderListMessage.class)
    public JAXBElement<ArrayOfValidateOrder> createValidateOrderListMessageOrderList(ArrayOfValidateOrder value) {
        return new JAXBElement<ArrayOfValidateOrder>(_ValidateOrderListMessageOrderList_QNAME, ArrayOfValidateOrder.class, ValidateOrderListMessage.class, value);
    }

    /**
     * ValidationResultMessage payload.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ValidateOrderListResult", scope = ValidateOrderListResponse.class)
    public JAXBElement<ValidationResultMessage> createValidateOrderListResponseValidateOrderListResult(ValidationResultMessage value) {
        return new JAXBElement<ValidationResultMessage>(_ValidateOrderListResponseValidateOrderListResult_QNAME, ValidationResultMessage.class, ValidateOrderListResponse.class, value);
    }

    /**
     * Errors and Warnings share the ArrayOfError type under different names.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Errors", scope = ValidateOrderResult.class)
    public JAXBElement<ArrayOfError> createValidateOrderResultErrors(ArrayOfError value) {
        return new JAXBElement<ArrayOfError>(_ValidateOrderResultErrors_QNAME, ArrayOfError.class, ValidateOrderResult.class, value);
    }

    /**
     * Order number of the result.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "OrderNumber", scope = ValidateOrderResult.class)
    public JAXBElement<String> createValidateOrderResultOrderNumber(String value) {
        return new JAXBElement<String>(_ValidateOrderResultOrderNumber_QNAME, String.class, ValidateOrderResult.class, value);
    }

    /**
     * Per-line results, typed ArrayOfValidateOrderLineResult.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ValidateOrderLineResults", scope = ValidateOrderResult.class)
    public JAXBElement<ArrayOfValidateOrderLineResult> createValidateOrderResultValidateOrderLineResults(ArrayOfValidateOrderLineResult value) {
        return new JAXBElement<ArrayOfValidateOrderLineResult>(_ValidateOrderResultValidateOrderLineResults_QNAME, ArrayOfValidateOrderLineResult.class, ValidateOrderResult.class, value);
    }

    /**
     * Same ArrayOfError type as Errors, kept under its own element.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Warnings", scope = ValidateOrderResult.class)
    public JAXBElement<ArrayOfError> createValidateOrderResultWarnings(ArrayOfError value) {
        return new JAXBElement<ArrayOfError>(_ValidateOrderResultWarnings_QNAME, ArrayOfError.class, ValidateOrderResult.class, value);
    }

    /**
     * Per-order results, typed ArrayOfValidateOrderResult.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "ValidateOrderResults", scope = ValidationResultMessage.class)
    public JAXBElement<ArrayOfValidateOrderResult> createValidationResultMessageValidateOrderResults(ArrayOfValidateOrderResult value) {
        return new JAXBElement<ArrayOfValidateOrderResult>(_ValidationResultMessageValidateOrderResults_QNAME, ArrayOfValidateOrderResult.class, ValidationResultMessage.class, value);
    }

    /**
     * Variant description text.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "VariantValueDescription", scope = VariationDescription.class)
    public JAXBElement<String> createVariationDescriptionVariantValueDescription(String value) {
        return new JAXBElement<String>(_VariationDescriptionVariantValueDescription_QNAME, String.class, VariationDescription.class, value);
    }

    /**
     * Voucher creation date.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "CreateDate", scope = Voucher.class)
    public JAXBElement<XMLGregorianCalendar> createVoucherCreateDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_VoucherCreateDate_QNAME, XMLGregorianCalendar.class, Voucher.class, value);
    }

    /**
     * Source typed VoucherSourceActor.
     */
    @XmlElementDecl(namespace = "http://www.garmevo.com", name = "Source", scope = Voucher.class)
    public JAXBElement<VoucherSourceActor> createVoucherSource(VoucherSourceActor value) {
        return new JAXBElement<VoucherSourceActor>(_VoucherSource_QNAME, VoucherSourceActor.class, Voucher.class, value);
    }

}
