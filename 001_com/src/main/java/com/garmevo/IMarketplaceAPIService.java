package com.garmevo;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Interface of Cdiscount MarketPlace API
 */
@WebService(name = "IMarketplaceAPIService", targetNamespace = "http://www.garmevo.com")
@XmlSeeAlso({ ObjectFactory.class })
public interface IMarketplaceAPIService {


    /**
     * Get a list of seller products.
     * 
     * @param profileMessge
     * @param productFilter
     * @return
     *     returns com.garmevo.ProductListMessage
     */
    @WebMethod(operationName = "GetProductList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetProductList")
    @WebResult(name = "GetProductListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetProductList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductList")
    @ResponseWrapper(localName = "GetProductListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductListResponse")
    public ProductListMessage getProductList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage profileMessge,
        @WebParam(name = "productFilter", targetNamespace = "http://www.garmevo.com")
        ProductFilter productFilter);

    /**
     * Submit a package of products.
     * 
     * @param profileMessage
     * @param productPackageRequest
     * @return
     *     returns com.garmevo.ProductIntegrationReportMessage
     */
    @WebMethod(operationName = "SubmitProductPackage", action = "http://www.garmevo.com/IMarketplaceAPIService/SubmitProductPackage")
    @WebResult(name = "SubmitProductPackageResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "SubmitProductPackage", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.SubmitProductPackage")
    @ResponseWrapper(localName = "SubmitProductPackageResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.SubmitProductPackageResponse")
    public ProductIntegrationReportMessage submitProductPackage(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage profileMessage,
        @WebParam(name = "productPackageRequest", targetNamespace = "http://www.garmevo.com")
        ProductPackageRequest productPackageRequest);

    /**
     * Get the submission result of a product package, identified by the package filter.
     * 
     * @param headerMessage
     * @param productPackageFilter
     * @return
     *     returns com.garmevo.ProductIntegrationReportMessage
     */
    @WebMethod(operationName = "GetProductPackageSubmissionResult", action = "http://www.garmevo.com/IMarketplaceAPIService/GetProductPackageSubmissionResult")
    @WebResult(name = "GetProductPackageSubmissionResultResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetProductPackageSubmissionResult", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductPackageSubmissionResult")
    @ResponseWrapper(localName = "GetProductPackageSubmissionResultResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductPackageSubmissionResultResponse")
    public ProductIntegrationReportMessage getProductPackageSubmissionResult(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "productPackageFilter", targetNamespace = "http://www.garmevo.com")
        PackageFilter productPackageFilter);

    /**
     * Get the product matching file data of a product package, identified by the package filter.
     * 
     * @param headerMessage
     * @param productPackageFilter
     * @return
     *     returns com.garmevo.ProductMatchingFileMessage
     */
    @WebMethod(operationName = "GetProductPackageProductMatchingFileData", action = "http://www.garmevo.com/IMarketplaceAPIService/GetProductPackageProductMatchingFileData")
    @WebResult(name = "GetProductPackageProductMatchingFileDataResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetProductPackageProductMatchingFileData", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductPackageProductMatchingFileData")
    @ResponseWrapper(localName = "GetProductPackageProductMatchingFileDataResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductPackageProductMatchingFileDataResponse")
    public ProductMatchingFileMessage getProductPackageProductMatchingFileData(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "productPackageFilter", targetNamespace = "http://www.garmevo.com")
        PackageFilter productPackageFilter);

    /**
     * Lists the allowed categories.
     * 
     * @param headerMessage
     * @return
     *     returns com.garmevo.CategoryTreeMessage
     */
    @WebMethod(operationName = "GetAllowedCategoryTree", action = "http://www.garmevo.com/IMarketplaceAPIService/GetAllowedCategoryTree")
    @WebResult(name = "GetAllowedCategoryTreeResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetAllowedCategoryTree", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetAllowedCategoryTree")
    @ResponseWrapper(localName = "GetAllowedCategoryTreeResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetAllowedCategoryTreeResponse")
    public CategoryTreeMessage getAllowedCategoryTree(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Lists the whole allowed category tree.
     * @param headerMessage
     * @return
     *     returns com.garmevo.CategoryTreeMessage
     */
    @WebMethod(operationName = "GetAllAllowedCategoryTree", action = "http://www.garmevo.com/IMarketplaceAPIService/GetAllAllowedCategoryTree")
    @WebResult(name = "GetAllAllowedCategoryTreeResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetAllAllowedCategoryTree", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetAllAllowedCategoryTree")
    @ResponseWrapper(localName = "GetAllAllowedCategoryTreeResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetAllAllowedCategoryTreeResponse")
    public CategoryTreeMessage getAllAllowedCategoryTree(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Returns a list of product models corresponding to the filter.
     * 
     * @param headerMessage
     * @param modelFilter
     * @return
     *     returns com.garmevo.ProductModelListMessage
     */
    @WebMethod(operationName = "GetModelList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetModelList")
    @WebResult(name = "GetModelListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetModelList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetModelList")
    @ResponseWrapper(localName = "GetModelListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetModelListResponse")
    public ProductModelListMessage getModelList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "modelFilter", targetNamespace = "http://www.garmevo.com")
        ModelFilter modelFilter);

    /**
     * Returns a list of all the product models.
     * @param headerMessage
     * @return
     *     returns com.garmevo.ProductModelListMessage
     */
    @WebMethod(operationName = "GetAllModelList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetAllModelList")
    @WebResult(name = "GetAllModelListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetAllModelList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetAllModelList")
    @ResponseWrapper(localName = "GetAllModelListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetAllModelListResponse")
    public ProductModelListMessage getAllModelList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Returns a list of the brands.
     * 
     * @param headerMessage
     * @return
     *     returns com.garmevo.BrandListMessage
     */
    @WebMethod(operationName = "GetBrandList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetBrandList")
    @WebResult(name = "GetBrandListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetBrandList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetBrandList")
    @ResponseWrapper(localName = "GetBrandListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetBrandListResponse")
    public BrandListMessage getBrandList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Get a list of products identified by their identifier.
     * 
     * @param headerMessage
     * @param identifierRequest
     * @return
     *     returns com.garmevo.ProductListByIdentifierMessage
     */
    @WebMethod(operationName = "GetProductListByIdentifier", action = "http://www.garmevo.com/IMarketplaceAPIService/GetProductListByIdentifier")
    @WebResult(name = "GetProductListByIdentifierResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetProductListByIdentifier", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductListByIdentifier")
    @ResponseWrapper(localName = "GetProductListByIdentifierResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetProductListByIdentifierResponse")
    public ProductListByIdentifierMessage getProductListByIdentifier(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "identifierRequest", targetNamespace = "http://www.garmevo.com")
        IdentifierRequest identifierRequest);

    /**
     * Submit a package of offers.
     * 
     * @param headerMessage
     * @param offerPackageRequest
     * @return
     *     returns com.garmevo.OfferIntegrationReportMessage
     */
    @WebMethod(operationName = "SubmitOfferPackage", action = "http://www.garmevo.com/IMarketplaceAPIService/SubmitOfferPackage")
    @WebResult(name = "SubmitOfferPackageResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "SubmitOfferPackage", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.SubmitOfferPackage")
    @ResponseWrapper(localName = "SubmitOfferPackageResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.SubmitOfferPackageResponse")
    public OfferIntegrationReportMessage submitOfferPackage(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "offerPackageRequest", targetNamespace = "http://www.garmevo.com")
        OfferPackageRequest offerPackageRequest);

    /**
     * Get the submission result of a package of offers.
     * 
     * @param headerMessage
     * @param offerPackageFilter
     * @return
     *     returns com.garmevo.OfferIntegrationReportMessage
     */
    @WebMethod(operationName = "GetOfferPackageSubmissionResult", action = "http://www.garmevo.com/IMarketplaceAPIService/GetOfferPackageSubmissionResult")
    @WebResult(name = "GetOfferPackageSubmissionResultResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetOfferPackageSubmissionResult", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferPackageSubmissionResult")
    @ResponseWrapper(localName = "GetOfferPackageSubmissionResultResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferPackageSubmissionResultResponse")
    public OfferIntegrationReportMessage getOfferPackageSubmissionResult(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "offerPackageFilter", targetNamespace = "http://www.garmevo.com")
        PackageFilter offerPackageFilter);

    /**
     * Returns a list of the offers of the seller.
     * @param headerMessage
     * @param offerFilter
     * @return
     *     returns com.garmevo.OfferListMessage
     */
    @WebMethod(operationName = "GetOfferList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetOfferList")
    @WebResult(name = "GetOfferListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetOfferList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferList")
    @ResponseWrapper(localName = "GetOfferListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferListResponse")
    public OfferListMessage getOfferList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "offerFilter", targetNamespace = "http://www.garmevo.com")
        OfferFilter offerFilter);

    /**
     * Returns the offers of the seller page by page.
     * @param headerMessage
     * @param offerFilter
     * @return
     *     returns com.garmevo.OfferListPaginatedMessage
     */
    @WebMethod(operationName = "GetOfferListPaginated", action = "http://www.garmevo.com/IMarketplaceAPIService/GetOfferListPaginated")
    @WebResult(name = "GetOfferListPaginatedResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetOfferListPaginated", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferListPaginated")
    @ResponseWrapper(localName = "GetOfferListPaginatedResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferListPaginatedResponse")
    public OfferListPaginatedMessage getOfferListPaginated(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "offerFilter", targetNamespace = "http://www.garmevo.com")
        OfferFilterPaginated offerFilter);

    /**
     * Returns the seller profile information.
     * 
     * @param headerMessage
     * @return
     *     returns com.garmevo.SellerMessage
     */
    @WebMethod(operationName = "GetSellerInformation", action = "http://www.garmevo.com/IMarketplaceAPIService/GetSellerInformation")
    @WebResult(name = "GetSellerInformationResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetSellerInformation", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetSellerInformation")
    @ResponseWrapper(localName = "GetSellerInformationResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetSellerInformationResponse")
    public SellerMessage getSellerInformation(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Returns the indicators of the seller.
     * 
     * @param headerMessage
     * @return
     *     returns com.garmevo.SellerIndicatorsMessage
     */
    @WebMethod(operationName = "GetSellerIndicators", action = "http://www.garmevo.com/IMarketplaceAPIService/GetSellerIndicators")
    @WebResult(name = "GetSellerIndicatorsResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetSellerIndicators", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetSellerIndicators")
    @ResponseWrapper(localName = "GetSellerIndicatorsResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetSellerIndicatorsResponse")
    public SellerIndicatorsMessage getSellerIndicators(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Retrieves a list of orders matching the filter.
     * 
     * @param headerMessage
     * @param orderFilter
     * @return
     *     returns com.garmevo.OrderListMessage
     */
    @WebMethod(operationName = "GetOrderList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetOrderList")
    @WebResult(name = "GetOrderListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetOrderList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOrderList")
    @ResponseWrapper(localName = "GetOrderListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOrderListResponse")
    public OrderListMessage getOrderList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "orderFilter", targetNamespace = "http://www.garmevo.com")
        OrderFilter orderFilter);

    /**
     * Validates the state of a list of orders.
     * 
     * @param headerMessage
     * @param validateOrderListMessage
     * @return
     *     returns com.garmevo.ValidationResultMessage
     */
    @WebMethod(operationName = "ValidateOrderList", action = "http://www.garmevo.com/IMarketplaceAPIService/ValidateOrderList")
    @WebResult(name = "ValidateOrderListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "ValidateOrderList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.ValidateOrderList")
    @ResponseWrapper(localName = "ValidateOrderListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.ValidateOrderListResponse")
    public ValidationResultMessage validateOrderList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "validateOrderListMessage", targetNamespace = "http://www.garmevo.com")
        ValidateOrderListMessage validateOrderListMessage);

    /**
     * Manages a parcel of shipped orders.
     * 
     * @param headerMessage
     * @param manageParcelRequest
     * @return
     *     returns com.garmevo.ManageParcelResultMessage
     */
    @WebMethod(operationName = "ManageParcel", action = "http://www.garmevo.com/IMarketplaceAPIService/ManageParcel")
    @WebResult(name = "ManageParcelResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "ManageParcel", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.ManageParcel")
    @ResponseWrapper(localName = "ManageParcelResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.ManageParcelResponse")
    public ManageParcelResultMessage manageParcel(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "manageParcelRequest", targetNamespace = "http://www.garmevo.com")
        ManageParcelRequest manageParcelRequest);

    /**
     * Creates a refund voucher after the shipment of an order.
     * 
     * @param headerMessage
     * @param request
     * @return
     *     returns com.garmevo.SellerRefundResultMessage
     */
    @WebMethod(operationName = "CreateRefundVoucherAfterShipment", action = "http://www.garmevo.com/IMarketplaceAPIService/CreateRefundVoucherAfterShipment")
    @WebResult(name = "CreateRefundVoucherAfterShipmentResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "CreateRefundVoucherAfterShipment", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.CreateRefundVoucherAfterShipment")
    @ResponseWrapper(localName = "CreateRefundVoucherAfterShipmentResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.CreateRefundVoucherAfterShipmentResponse")
    public SellerRefundResultMessage createRefundVoucherAfterShipment(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "request", targetNamespace = "http://www.garmevo.com")
        SellerRefundRequestMessage request);

    /**
     * Creates a refund voucher.
     * @param headerMessage
     * @param request
     * @return
     *     returns com.garmevo.CreateRefundVoucherMessage
     */
    @WebMethod(operationName = "CreateRefundVoucher", action = "http://www.garmevo.com/IMarketplaceAPIService/CreateRefundVoucher")
    @WebResult(name = "CreateRefundVoucherResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "CreateRefundVoucher", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.CreateRefundVoucher")
    @ResponseWrapper(localName = "CreateRefundVoucherResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.CreateRefundVoucherResponse")
    public CreateRefundVoucherMessage createRefundVoucher(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "request", targetNamespace = "http://www.garmevo.com")
        CreateRefundVoucherRequest request);

    /**
     * Returns the global configuration.
     * 
     * @param headerMessage
     * @return
     *     returns com.garmevo.GlobalConfigurationMessage
     */
    @WebMethod(operationName = "GetGlobalConfiguration", action = "http://www.garmevo.com/IMarketplaceAPIService/GetGlobalConfiguration")
    @WebResult(name = "GetGlobalConfigurationResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetGlobalConfiguration", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetGlobalConfiguration")
    @ResponseWrapper(localName = "GetGlobalConfigurationResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetGlobalConfigurationResponse")
    public GlobalConfigurationMessage getGlobalConfiguration(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Generates a discussion mail GUID.
     * 
     * @param headerMessage
     * @param request
     * @return
     *     returns com.garmevo.DiscussionMailGuidCreationResultMessage
     */
    @WebMethod(operationName = "GenerateDiscussionMailGuid", action = "http://www.garmevo.com/IMarketplaceAPIService/GenerateDiscussionMailGuid")
    @WebResult(name = "GenerateDiscussionMailGuidResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GenerateDiscussionMailGuid", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GenerateDiscussionMailGuid")
    @ResponseWrapper(localName = "GenerateDiscussionMailGuidResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GenerateDiscussionMailGuidResponse")
    public DiscussionMailGuidCreationResultMessage generateDiscussionMailGuid(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "request", targetNamespace = "http://www.garmevo.com")
        DiscussionMailGuidCreationRequestMessage request);

    /**
     * Submits a relays file.
     * @param headerMessage
     * @param relaysFileRequest
     * @return
     *     returns com.garmevo.RelaysFileDepositMessage
     */
    @WebMethod(operationName = "SubmitRelaysFile", action = "http://www.garmevo.com/IMarketplaceAPIService/SubmitRelaysFile")
    @WebResult(name = "SubmitRelaysFileResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "SubmitRelaysFile", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.SubmitRelaysFile")
    @ResponseWrapper(localName = "SubmitRelaysFileResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.SubmitRelaysFileResponse")
    public RelaysFileDepositMessage submitRelaysFile(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "relaysFileRequest", targetNamespace = "http://www.garmevo.com")
        RelaysFileIntegrationRequest relaysFileRequest);

    /**
     * Gets the submission result of a relays file.
     * @param headerMessage
     * @param relaysFileFilter
     * @return
     *     returns com.garmevo.RelayIntegrationReportMessage
     */
    @WebMethod(operationName = "GetRelaysFileSubmissionResult", action = "http://www.garmevo.com/IMarketplaceAPIService/GetRelaysFileSubmissionResult")
    @WebResult(name = "GetRelaysFileSubmissionResultResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetRelaysFileSubmissionResult", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetRelaysFileSubmissionResult")
    @ResponseWrapper(localName = "GetRelaysFileSubmissionResultResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetRelaysFileSubmissionResultResponse")
    public RelayIntegrationReportMessage getRelaysFileSubmissionResult(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "relaysFileFilter", targetNamespace = "http://www.garmevo.com")
        RelaysFileFilter relaysFileFilter);

    /**
     * Gets the parcel shop list
     * @param headerMessage
     * @return
     *     returns com.garmevo.ParcelShopListMessage
     */
    @WebMethod(operationName = "GetParcelShopList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetParcelShopList")
    @WebResult(name = "GetParcelShopListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetParcelShopList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetParcelShopList")
    @ResponseWrapper(localName = "GetParcelShopListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetParcelShopListResponse")
    public ParcelShopListMessage getParcelShopList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage);

    /**
     * Closes one or more discussions.
     * @param headerMessage
     * @param closeDiscussionRequest
     * @return
     *     returns com.garmevo.CloseDiscussionResultMessage
     */
    @WebMethod(operationName = "CloseDiscussionList", action = "http://www.garmevo.com/IMarketplaceAPIService/CloseDiscussionList")
    @WebResult(name = "CloseDiscussionListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "CloseDiscussionList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.CloseDiscussionList")
    @ResponseWrapper(localName = "CloseDiscussionListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.CloseDiscussionListResponse")
    public CloseDiscussionResultMessage closeDiscussionList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "closeDiscussionRequest", targetNamespace = "http://www.garmevo.com")
        CloseDiscussionRequest closeDiscussionRequest);

    /**
     * Retrieves a list of order claims matching the filter.
     * 
     * @param headerMessage
     * @param orderClaimFilter
     * @return
     *     returns com.garmevo.OrderClaimListMessage
     */
    @WebMethod(operationName = "GetOrderClaimList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetOrderClaimList")
    @WebResult(name = "GetOrderClaimListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetOrderClaimList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOrderClaimList")
    @ResponseWrapper(localName = "GetOrderClaimListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOrderClaimListResponse")
    public OrderClaimListMessage getOrderClaimList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "orderClaimFilter", targetNamespace = "http://www.garmevo.com")
        OrderClaimFilter orderClaimFilter);

    /**
     * Retrieves the order questions matching the filter.
     * @param headerMessage
     * @param orderQuestionFilter
     * @return
     *     returns com.garmevo.OrderQuestionListMessage
     */
    @WebMethod(operationName = "GetOrderQuestionList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetOrderQuestionList")
    @WebResult(name = "GetOrderQuestionListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetOrderQuestionList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOrderQuestionList")
    @ResponseWrapper(localName = "GetOrderQuestionListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOrderQuestionListResponse")
    public OrderQuestionListMessage getOrderQuestionList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "orderQuestionFilter", targetNamespace = "http://www.garmevo.com")
        OrderQuestionFilter orderQuestionFilter);

    /**
     * Retrieves the offer questions matching the filter.
     * @param headerMessage
     * @param offerQuestionFilter
     * @return
     *     returns com.garmevo.OfferQuestionListMessage
     */
    @WebMethod(operationName = "GetOfferQuestionList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetOfferQuestionList")
    @WebResult(name = "GetOfferQuestionListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetOfferQuestionList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferQuestionList")
    @ResponseWrapper(localName = "GetOfferQuestionListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetOfferQuestionListResponse")
    public OfferQuestionListMessage getOfferQuestionList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "offerQuestionFilter", targetNamespace = "http://www.garmevo.com")
        OfferQuestionFilter offerQuestionFilter);

    /**
     * Retrieves the discussion mails matching the request.
     * 
     * @param headerMessage
     * @param request
     * @return
     *     returns com.garmevo.DiscussionMailListMessage
     */
    @WebMethod(operationName = "GetDiscussionMailList", action = "http://www.garmevo.com/IMarketplaceAPIService/GetDiscussionMailList")
    @WebResult(name = "GetDiscussionMailListResult", targetNamespace = "http://www.garmevo.com")
    @RequestWrapper(localName = "GetDiscussionMailList", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetDiscussionMailList")
    @ResponseWrapper(localName = "GetDiscussionMailListResponse", targetNamespace = "http://www.garmevo.com", className = "com.garmevo.GetDiscussionMailListResponse")
    public DiscussionMailListMessage getDiscussionMailList(
        @WebParam(name = "headerMessage", targetNamespace = "http://www.garmevo.com")
        HeaderMessage headerMessage,
        @WebParam(name = "request", targetNamespace = "http://www.garmevo.com")
        GetDiscussionMailListRequest request);

}
