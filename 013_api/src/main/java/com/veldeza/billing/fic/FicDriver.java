/*
 * Connects a company to a Fatture in Cloud (FIC) account through OAuth, then issues each pending
 * order billing as an FIC document. The authorization flow runs clientAuthorization, then
 * clientAuthentication; after that, every API call gets its parameters from params(), which first
 * refreshes an expired token and saves it. apiInit stores the account's companies, and, once a
 * company is chosen, its payment accounts and VAT types, in extraInfo. processOrders checks the
 * batch, then runs createDocument on each PENDING billing. createDocument relies on buildDocument,
 * buildEntity and findVatType to turn head and rows into the request. Any change to extraInfo
 * reaches the database only through saveExtraInfo, which serializes it into the company billing
 * and flags it modified.
 */
package com.veldeza.billing.fic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.BillingDriverBundle;
import com.veldeza.billing.BillingException;
import com.veldeza.billing.OrderBundleBilling;
import com.veldeza.billing.OrdersBundleBilling;
import com.veldeza.billing.enums.BillingDocumentTypeEnum;
import com.veldeza.billing.enums.BillingReferenceTypeEnum;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.enums.SettingTypeEnum;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.BillingCompany;
import com.veldeza.common.model.json.BillingContextDto;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.common.model.json.BillingPaymentAccount;
import com.veldeza.common.model.json.BillingPaymentMethod;
import com.veldeza.common.model.json.BillingVatType;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthAuthrizationCode;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.common.oauth.exceptions.OAuthException;
import com.veldeza.fic.api.APIServer;
import com.veldeza.fic.api.AccessTokenRequest;
import com.veldeza.fic.api.AccessTokenResponse;
import com.veldeza.fic.api.AuthorizationRequest;
import com.veldeza.fic.api.CreateClientRequest;
import com.veldeza.fic.api.CreateDocumentRequest;
import com.veldeza.fic.api.CreateDocumentResponse;
import com.veldeza.fic.api.FicDocumentCurrency;
import com.veldeza.fic.api.FicDocumentData;
import com.veldeza.fic.api.FicDocumentEIData;
import com.veldeza.fic.api.FicDocumentEntity;
import com.veldeza.fic.api.FicDocumentItem;
import com.veldeza.fic.api.FicDocumentOptions;
import com.veldeza.fic.api.FicDocumentPayment;
import com.veldeza.fic.api.FicEiDataPaymentMethodEnum;
import com.veldeza.fic.api.FicPaymentAccount;
import com.veldeza.fic.api.FicUserCompany;
import com.veldeza.fic.api.FicVatType;
import com.veldeza.fic.api.RequestParameters;
import com.veldeza.fic.api.enums.FicDocumentTypeEnum;
import com.veldeza.fic.api.enums.FicPaymentStatusEnum;
import com.veldeza.fic.api.enums.OAuthScopeLevelEnum;
import com.veldeza.fic.api.enums.OAuthScopeResourceEnum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Fatture in Cloud billing driver (code "Fic"): OAuth authorization of the FIC account and orders
 * issued as FIC documents of the company chosen in billingCompanyId.
 */
public class FicDriver extends BillingDriver {
	private static final Logger logger = LoggerFactory.getLogger(FicDriver.class);

	/** System properties holding the FIC OAuth application's credentials. */
	static final String CLIENT_ID = "fic.client_id";
	static final String CLIENT_SECRET = "fic.client_secret";
	static final String REDIRECT_URI = "fic.redirect_uri";

	/**
	 * One API client per driver instance; every call it makes needs a RequestParameters from
	 * params().
	 */
	private APIServer apiServer = new APIServer();
	/**
	 * VAT types of the chosen company, loaded on the first findVatType call and then reused for
	 * the rest of this driver's life.
	 */
	private List<FicVatType> vatTypes;

	public FicDriver(BillingDriverBundle driverBundle) {
		super(driverBundle);
	}

	public static boolean needApiManagement() {
		return true;
	}

	public static boolean needApiAuthorization() {
		return true;
	}

	public static List<BillingOptionFieldEnum> getAvailableOptions() {
		return Arrays.asList(BillingOptionFieldEnum.excludeBilled
				, BillingOptionFieldEnum.multipleDocuments
				, BillingOptionFieldEnum.defaultVat
				, BillingOptionFieldEnum.shippingVat
				, BillingOptionFieldEnum.reference
				, BillingOptionFieldEnum.numeration
				, BillingOptionFieldEnum.createClient
				, BillingOptionFieldEnum.resetNumeration
				, BillingOptionFieldEnum.paymentMethod);
	}

	@Override
	public List<String> getAllowedDocumentType() {
		return Arrays.asList(BillingDocumentTypeEnum.invoice.toString(), BillingDocumentTypeEnum.order.toString(), BillingDocumentTypeEnum.receipt.toString());
	}

	@Override
	public List<String> getAllowedReferenceType() {
		return Arrays.asList(BillingReferenceTypeEnum.order_code.toString(), BillingReferenceTypeEnum.order_id.toString());
	}

	/**
	 * "resetNumeration" first empties the numerations used so far and the chosen one.
	 */
	@Override
	public BillingContextDto getOptions(String operation) {
		// A null operation fails equalsIgnoreCase, so only an explicit "resetNumeration" clears
		// anything.
		if ("resetNumeration".equalsIgnoreCase(operation)) {
			if (extraInfo.getHistoryNumeration() != null) {
				extraInfo.getHistoryNumeration().clear();
			}
			extraInfo.getBillingOptions().setNumeration("");
			saveExtraInfo();
		}
		BillingContextDto dto = new BillingContextDto();
		// Boolean.TRUE is passed as the fallback for the exclude-billed setting, so it is on when
		// the company has not set it.
		dto.setExcludeBilled(driverBundle.getDefinition(SettingTypeEnum.BILLING.buildPropertyKey(getName(), SettingSectionEnum.GENERAL, SettingPropertyEnum.EXCLUDE_BILLED), Boolean.TRUE));
		dto.setAllowedDocs(getAllowedDocumentType());
		dto.setAllowedRefs(getAllowedReferenceType());
		dto.setOptions(extraInfo.getBillingOptions());
		dto.setHistoryNumeration(extraInfo.getHistoryNumeration());
		// Every FicEiDataPaymentMethodEnum constant is offered, with its name as the id and its
		// description as the label.
		dto.setPaymentMethods(Stream.of(FicEiDataPaymentMethodEnum.values()).map(e -> new BillingPaymentMethod(e.name(), e.getDescription())).collect(Collectors.toList()));
		return dto;
	}

	//OAUTH

	/**
	 * Authorize URL of the FIC application; the state is params' uuid, which authorizeBilling later
	 * looks up in extra_info.access_token.state.
	 */
	@Override
	public OAuthAuthrizationCode clientAuthorization(OAuthParameters params) throws OAuthException {
		try {
			AuthorizationRequest req = new AuthorizationRequest();
			req.setResponseType("code");
			req.setClientId(System.getProperty(CLIENT_ID, ""));
			req.setRedirectUri(System.getProperty(REDIRECT_URI, ""));
			// full_write is requested on clients, invoices, orders and receipts, and only read on
			// settings; the scopes are joined by single spaces.
			req.setScope(Stream.of(OAuthScopeResourceEnum.clients, OAuthScopeResourceEnum.invoices, OAuthScopeResourceEnum.orders, OAuthScopeResourceEnum.doc_receipts)
					.map(r -> OAuthScopeResourceEnum.buildScope(r, OAuthScopeLevelEnum.full_write)).collect(Collectors.joining(" "))
					+ " " + OAuthScopeResourceEnum.buildScope(OAuthScopeResourceEnum.settings, OAuthScopeLevelEnum.read));
			req.setState(params.getUuid());
			return new OAuthAuthrizationCode(apiServer.buildAuthorizationEndpoint(req));
		} catch (Exception ex) {
			// Any failure, including a bad system property or params, becomes one OAuthException
			// that is also recorded as the driver's failure.
			throw oauthException("clientAuthorization", ex);
		}
	}

	/**
	 * Trades the authorization code FIC sent back for the account's tokens.
	 */
	@Override
	public OAuthAccessToken clientAuthentication(OAuthParameters params) throws OAuthException {
		AccessTokenRequest req = tokenRequest("authorization_code");
		// OAuth requires the same redirect URI as the authorization request, so it is read from
		// the same system property.
		req.setRedirectUri(System.getProperty(REDIRECT_URI, ""));
		req.setCode(params.getCode());
		return requestToken("clientAuthentication", req);
	}

	/**
	 * New tokens from the refresh token kept in extra_info.
	 */
	@Override
	public OAuthAccessToken refreshAuthentication(OAuthParameters params) throws OAuthException {
		AccessTokenRequest req = tokenRequest("refresh_token");
		req.setRefreshToken(extraInfo.getAccessToken().getRefreshToken());
		return requestToken("refreshAuthentication", req);
	}

	@Override
	public boolean isTokenExpired(OAuthParameters params) {
		Date expiration = extraInfo.getAccessToken().getExpirationDate();
		// A token with no expiration date is treated as still valid, so params() never refreshes
		// it.
		return expiration != null && expiration.before(new Date());
	}

	private AccessTokenRequest tokenRequest(String grantType) {
		AccessTokenRequest req = new AccessTokenRequest();
		req.setGrantType(grantType);
		req.setClientId(System.getProperty(CLIENT_ID, ""));
		req.setClientSecret(System.getProperty(CLIENT_SECRET, ""));
		return req;
	}

	private OAuthAccessToken requestToken(String function, AccessTokenRequest req) throws OAuthException {
		try {
			AccessTokenResponse res = apiServer.clientAuthentication(req);
			OAuthAccessToken token = new OAuthAccessToken();
			token.setAccessToken(res.getAccessToken());
			token.setTokenType(res.getTokenType());
			token.setRefreshToken(res.getRefreshToken());
			// The expiry date is the value the token response gives back as expires-in.
			token.setExpirationDate(res.getExpiresIn());
			return token;
		} catch (Exception ex) {
			throw oauthException(function, ex);
		}
	}

	private OAuthException oauthException(String function, Exception ex) {
		// The source names class and step, for example "FicDriver.clientAuthentication";
		// getSimpleName gives a subclass's name when one is used.
		OAuthException oex = new OAuthException(RESULTS.BI_APP_ERROR, this.getClass().getSimpleName() + "." + function, exceptionMessageNoStack(ex), ex);
		setFailureException(oex);
		return oex;
	}

	/**
	 * Parameters of a call on the chosen FIC company; an expired access token is refreshed first
	 * and the new one saved in the company billing.
	 */
	private RequestParameters params() throws OAuthException {
		SettingAccessToken sat = extraInfo.getAccessToken();
		// The null argument is fine here because isTokenExpired and refreshAuthentication read
		// only extraInfo, not params.
		if (isTokenExpired(null)) {
			OAuthAccessToken token = refreshAuthentication(null);
			sat.setAccessToken(token.getAccessToken());
			sat.setTokenType(token.getTokenType());
			sat.setRefreshToken(token.getRefreshToken());
			sat.setExpiresIn(token.getExpiresIn());
			sat.setExpirationDate(token.getExpirationDate());
			saveExtraInfo();
		}
		RequestParameters params = new RequestParameters();
		params.setAccessToken(sat.getAccessToken());
		// With no company chosen this is null instead of "null", so company-scoped calls carry no
		// company id.
		params.setCompanyId(Objects.toString(driverBundle.getBillingCompanyId(), null));
		return params;
	}

	private void saveExtraInfo() {
		try {
			// The whole extraInfo is written, so changes made by earlier steps are saved with this
			// one.
			driverBundle.getCompanyBilling().setExtra_info(mapper.writeValueAsString(extraInfo));
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
		// The flag is what tells the caller to persist the company billing; setting extra_info
		// alone is not enough.
		driverBundle.setCompanyBillingModified(true);
	}

	//API MANAGEMENT

	@Override
	public Boolean checkCredential() {
		try {
			// Listing companies is the cheapest call that proves the token works; params() may
			// refresh and save the token on the way.
			apiServer.getCompanies(params());
			return true;
		} catch (Exception ex) {
			setFailureException(ex);
			return false;
		}
	}

	/**
	 * Keeps in extra_info the companies the account reaches (an accountant's controlled ones too)
	 * and, once a company is chosen, its payment accounts and VAT types.
	 */
	@Override
	public Boolean apiInit() throws BillingException {
		try {
			List<BillingCompany> companies = new ArrayList<>();
			// Controlled companies are flattened one level into the same list as the account's own
			// companies.
			for (FicUserCompany company : apiServer.getCompanies(params()).getData().getCompanies()) {
				companies.add(billingCompany(company));
				if (company.getControlledCompanies() != null) {
					company.getControlledCompanies().forEach(c -> companies.add(billingCompany(c)));
				}
			}
			extraInfo.setBillingCompanies(companies);
			// Payment accounts and VAT types are per company, so they are read only after a
			// company is chosen.
			if (driverBundle.getBillingCompanyId() != null) {
				extraInfo.setBillingPaymentAccounts(apiServer.getPaymentAccounts(params()).getData().stream().map(a -> {
					BillingPaymentAccount account = new BillingPaymentAccount();
					account.setId(a.getId().longValue());
					account.setName(a.getName());
					return account;
				}).collect(Collectors.toList()));
				extraInfo.setBillingVatTypes(apiServer.getVatTypes(params()).getData().stream().map(v -> {
					BillingVatType vat = new BillingVatType();
					vat.setId(v.getId().longValue());
					vat.setValue(v.getValue());
					vat.setDescription(v.getDescription());
					return vat;
				}).collect(Collectors.toList()));
			}
			// Saved even with no company chosen, so the company list is kept for the next
			// selection.
			saveExtraInfo();
			return true;
		} catch (Exception ex) {
			throw new BillingException(RESULTS.BI_APP_ERROR, "FicDriver.apiInit", "Failed reading the Fatture in Cloud account: " + exceptionMessageNoStack(ex), ex);
		}
	}

	private BillingCompany billingCompany(FicUserCompany company) {
		BillingCompany res = new BillingCompany();
		res.setId(company.getId().longValue());
		res.setName(company.getName());
		return res;
	}

	/**
	 * Withdraws the FIC documents of the given billings.
	 */
	@Override
	public void deleteBillings(List<Billing_info> billings) throws Exception {
		// Billings without a document id are skipped; a failing delete throws and the remaining
		// billings are not attempted.
		for (Billing_info info : billings) {
			if (StringUtils.isNotBlank(info.getDocument_id())) {
				RequestParameters params = params();
				params.setsValue(info.getDocument_id());
				apiServer.deleteDocument(params);
			}
		}
	}

	//ORDERS

	@Override
	public OrdersBundleBilling processOrders(OrdersBundleBilling ordersBundleBilling) throws Exception {
		String criticalError = "";
		// First pass only gathers the ids of bundles with no billing_info, joined with "<br>".
		for (OrderBundleBilling obb : ordersBundleBilling.getOrderBundles()) {
			if (obb.getBilling_info() == null)
				criticalError += (criticalError.equals("") ? "" : "<br>") + "missing billing_info for order_head.id=" + obb.getOrder_head().getId();
		}
		if (StringUtils.isNotBlank(criticalError)) {
			// Bundles that do have billing_info all get the combined error, so none of them is
			// issued in a batch with a gap.
			for (OrderBundleBilling obb : ordersBundleBilling.getOrderBundles()) {
				if (obb.getBilling_info() == null)
					continue;
				obb.getBilling_info().setMessage_code("BILLING_DRIVER_ERROR");
				obb.getBilling_info().setMessage_class("error");
				obb.getBilling_info().setMessage_content(criticalError);
			}
			exception("BILLING_DRIVER_ERROR", "processOrders", "BILLING_DRIVER_ERROR" + "<br>" + criticalError);
		}

		String errorMessages = "";
		for (OrderBundleBilling obb : ordersBundleBilling.getOrderBundles()) {
			Billing_info info = obb.getBilling_info();
			try {
				// Bundles already in error or fatal skip issuing, but still get the driver name
				// and end as FAILED below.
				if (!info.getMessage_class().equals("error") && !info.getMessage_class().equals("fatal")) {
					// Only PENDING is issued; any other status is flagged fatal rather than issued
					// twice.
					if (info.getStatus() == Billing_info.STATUS.PENDING) {
						info.setMessage_content("");
						info.setMessage_code("");
						info.setMessage_class("none");
						createDocument(obb);
					} else {
						info.setMessage_code("BILLING_DRIVER_ERROR");
						info.setMessage_class("fatal");
						info.setMessage_content("Status " + info.getStatus() + " not managed");
					}
				}
				BillingInfoDriverInfo driver_info = new BillingInfoDriverInfo(info);
				driver_info.setProperty(BillingInfoDriverInfo.Property.DRIVER_NAME, getName());
				driver_info.update(info);
			} catch (Exception ex) {
				// Per-bundle exceptions are collected, joined by line separators, so one bad order
				// does not stop the others.
				errorMessages += (errorMessages.equals("") ? "" : System.lineSeparator()) + exceptionMessageNoStack(ex);
			}
			// Also catches the error createDocument leaves on the billing, turning it into FAILED.
			if (info.getMessage_class().equals("error") || info.getMessage_class().equals("fatal"))
				info.setStatus(Billing_info.STATUS.FAILED);
		}
		if (!errorMessages.equals(""))
			exception("BILLING_DRIVER_ERROR", "processOrders", "Unmanaged Errors occurred" + "<br>" + errorMessages);
		return ordersBundleBilling;
	}

	/**
	 * Issues the order's document on FIC: its id becomes the document id and the billing is
	 * processed; any failure is left on the billing as an error.
	 */
	protected void createDocument(OrderBundleBilling obb) {
		Billing_info info = obb.getBilling_info();
		BillingInfoDriverInfo driver_info = new BillingInfoDriverInfo(info);
		try {
			// An existing document id means the order was already issued; refusing here prevents a
			// second FIC document.
			if (StringUtils.isNotBlank(info.getDocument_id()))
				throw new RuntimeException("document already created");
			CreateDocumentRequest req = buildDocument(obb);
			driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_DATE, sdf.format(new Date()));
			if (Boolean.TRUE.equals(driverBundle.getDebugMode()))
				driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_REQUEST, mapper.convertValue(req, JsonNode.class));

			CreateDocumentResponse res = apiServer.createDocument(params(), req);
			driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_RESPONSE, mapper.convertValue(res.getData(), JsonNode.class));

			// The billing becomes PROCESSED only after FIC returns the new document, so a failed
			// call leaves it unchanged apart from the message.
			info.setDocument_id(res.getData().getId().toString());
			info.setDate_document(res.getData().getDate());
			info.setStatus(Billing_info.STATUS.PROCESSED);
			driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS_DATE, sdf.format(new Date()));
			driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS, info.getStatus());

			if (StringUtils.isNotBlank(billingOptions.getNumeration())) {
				if (extraInfo.getHistoryNumeration() == null) {
					extraInfo.setHistoryNumeration(new HashSet<>());
				}
				// The history is a set, so add returns false for a numeration already used, and
				// nothing is saved then.
				if (extraInfo.getHistoryNumeration().add(billingOptions.getNumeration())) {
					saveExtraInfo();
				}
			}
		} catch (Exception ex) {
			// Status is not changed here; processOrders turns this error into FAILED.
			info.setMessage_content("createDocument: " + exceptionMessageNoStack(ex));
			info.setMessage_code("BILLING_DRIVER_ERROR");
			info.setMessage_class("error");
		}
		// Runs on failure too, so the request date and anything gathered before the error are
		// kept.
		updateDriverInfo(info, driver_info);
		info.setModified(new Date());
	}

	/**
	 * The FIC document of an order. Prices are sent gross and FIC takes the VAT out; the VAT of
	 * each row is the FIC VAT type of the defaultVat code when set, else of the row's rate.
	 */
	private CreateDocumentRequest buildDocument(OrderBundleBilling obb) throws Exception {
		Order_head oh = obb.getOrder_head();
		// The billing type must name a BillingDocumentTypeEnum constant with a same-named FIC
		// type, for example "invoice"; otherwise getDocumentType throws.
		FicDocumentTypeEnum type = getDocumentType(obb.getBilling_info().getDocument_type());

		FicDocumentData data = new FicDocumentData();
		data.setType(type);
		data.setEntity(buildEntity(oh));
		if (StringUtils.isNotBlank(billingOptions.getNumeration()))
			data.setNumeration(billingOptions.getNumeration());

		BillingReferenceTypeEnum ref = BillingReferenceTypeEnum.order_code;
		// A missing reference option makes valueOf throw; that failure and an unknown name both
		// keep order_code.
		try {
			ref = BillingReferenceTypeEnum.valueOf(billingOptions.getReference());
		} catch (Exception ex) {
			logger.warn("BillingReferenceTypeEnum {} not found", billingOptions.getReference());
		}
		// For example, order_id with id 42 gives "Ordine 42", while order_code gives "Ordine "
		// plus the order code.
		data.setVisibleSubject("Ordine " + (BillingReferenceTypeEnum.order_id.equals(ref) ? oh.getId().toString() : oh.getCode()));

		if (StringUtils.isNotBlank(oh.getCurrency())) {
			FicDocumentCurrency currency = new FicDocumentCurrency();
			currency.setId(oh.getCurrency());
			data.setCurrency(currency);
		}
		data.setUseGrossPrices(Boolean.TRUE);

		String vatCode = billingOptions.getVatCode();
		List<FicDocumentItem> items = new ArrayList<>();
		for (Order_row or : obb.getOrder_rows()) {
			FicDocumentItem item = new FicDocumentItem();
			item.setName(or.getTitle());
			item.setCode(or.getSku());
			item.setQty(or.getQuantity().doubleValue());
			// Unit gross price is the row total divided by quantity to 8 places, HALF_UP: 30.50
			// over 2 gives 15.25, 10 over 3 gives 3.33333333; a zero quantity throws, and
			// createDocument records it as an error.
			item.setGrossPrice(BigDecimal.valueOf(or.getPrice_total()).divide(BigDecimal.valueOf(or.getQuantity()), 8, RoundingMode.HALF_UP).doubleValue());
			// Order of choice: the defaultVat code, then "0" for rows marked no_vat, then the
			// row's rate as text, such as "22.0".
			item.setVat(findVatType(StringUtils.isNotBlank(vatCode) ? vatCode : (or.getNo_vat() == 1 ? "0" : or.getVat_perc().toString())));
			items.add(item);
		}
		// Shipping and cash-on-delivery fee follow defaultVat too, else the shippingVat rate (22 when blank).
		String feeVat = StringUtils.isNotBlank(vatCode) ? vatCode : StringUtils.defaultIfBlank(billingOptions.getShippingVat(), "22");
		// Zero fees add no row; non-zero shipping and cash-on-delivery fees become single-quantity
		// rows.
		if (oh.getShipping_price() != 0)
			items.add(feeItem("Spese di spedizione per ordine " + oh.getCode(), oh.getShipping_price(), feeVat));
		if (oh.getCod_price() != 0)
			items.add(feeItem("Spese aggiuntive per pagamento alla consegna", oh.getCod_price(), feeVat));
		data.setItemsList(items);

		// One payment of the order's total, paid on the payment date when the order has one.
		FicDocumentPayment payment = new FicDocumentPayment();
		payment.setAmount(oh.getPrice());
		// Without a payment date the due date is today and the payment is sent as not paid.
		payment.setDueDate(oh.getDate_payment() != null ? oh.getDate_payment() : new Date());
		if (oh.getDate_payment() != null) {
			payment.setStatus(FicPaymentStatusEnum.paid);
			payment.setPaidDate(oh.getDate_payment());
			if (!CollectionUtils.isEmpty(extraInfo.getBillingPaymentAccounts())) {
				FicPaymentAccount account = new FicPaymentAccount();
				// A paid payment goes to the first payment account apiInit stored; with none
				// stored no account is set.
				account.setId(extraInfo.getBillingPaymentAccounts().get(0).getId().intValue());
				payment.setPaymentAccount(account);
			}
		} else {
			payment.setStatus(FicPaymentStatusEnum.not_paid);
		}
		data.setPaymentsList(List.of(payment));

		// Invoices are electronic, with the chosen payment method.
		if (FicDocumentTypeEnum.invoice.equals(type)) {
			data.seteInvoice(Boolean.TRUE);
			FicDocumentEIData eiData = new FicDocumentEIData();
			if (StringUtils.isNotBlank(billingOptions.getPaymentMethod()))
				eiData.setPaymentMethod(billingOptions.getPaymentMethod());
			data.setEiData(eiData);
		}

		CreateDocumentRequest req = new CreateDocumentRequest();
		req.setData(data);
		FicDocumentOptions options = new FicDocumentOptions();
		options.setFixPayments(Boolean.TRUE);
		req.setOptions(options);
		return req;
	}

	private FicDocumentTypeEnum getDocumentType(String type) {
		try {
			return FicDocumentTypeEnum.valueOf(BillingDocumentTypeEnum.valueOf(type).name());
		} catch (Exception e) {
			throw new BillingException(RESULTS.BI_APP_ERROR, "FicDriver.getDocumentType", "Document type not recognized: " + type, e);
		}
	}

	private FicDocumentItem feeItem(String name, Double price, String vatCode) {
		FicDocumentItem item = new FicDocumentItem();
		item.setName(name);
		item.setQty(1.0);
		item.setGrossPrice(price);
		item.setVat(findVatType(vatCode));
		return item;
	}

	/**
	 * The buyer as document client: a company when it has a VAT number. With createClient it is
	 * also linked to the FIC client registry, found by VAT number or tax code, else added to it.
	 */
	private FicDocumentEntity buildEntity(Order_head oh) throws Exception {
		FicDocumentEntity entity = new FicDocumentEntity();
		// Having a VAT number is the only thing that makes the client a company.
		entity.setType(StringUtils.isNotBlank(oh.getBuyer_vat()) ? "company" : "person");
		entity.setName(oh.getBuyer_name());
		entity.setVatNumber(oh.getBuyer_vat());
		entity.setTaxCode(oh.getBuyer_fiscal_code());
		entity.setAddressStreet(oh.getBuyer_address1() + (StringUtils.isBlank(oh.getBuyer_address2()) ? "" : ", " + oh.getBuyer_address2()));
		entity.setAddressPostalCode(oh.getBuyer_zip());
		entity.setAddressCity(oh.getBuyer_city());
		entity.setAddressProvince(oh.getBuyer_province());
		entity.setCountryIso(getCountryISO2(oh.getBuyer_country()));
		entity.setEmail(oh.getBuyer_email());
		entity.setCertifiedEmail(oh.getBuyer_pec());
		// The landline is used when set, else the mobile.
		entity.setPhone(StringUtils.defaultIfBlank(oh.getBuyer_phone(), oh.getBuyer_mobile()));
		entity.setEiCode(oh.getBuyer_invoice_ecode());

		if (Boolean.TRUE.equals(billingOptions.getCreateClient())) {
			List<FicDocumentEntity> found = new ArrayList<>();
			// Search by VAT number when there is one, else by tax code.
			String field = StringUtils.isNotBlank(oh.getBuyer_vat()) ? "vat_number" : "tax_code";
			String value = StringUtils.isNotBlank(oh.getBuyer_vat()) ? oh.getBuyer_vat() : oh.getBuyer_fiscal_code();
			if (StringUtils.isNotBlank(value)) {
				RequestParameters params = params();
				// Single quotes are stripped from the value so it cannot end the quoted literal:
				// "AB'12" gives "vat_number = 'AB12'".
				params.setQ(field + " = '" + value.replace("'", "") + "'");
				found = apiServer.getClientsList(params);
			}
			// With several matches the first one is linked; with no VAT number or tax code there
			// is no search, so a new client is created on every order.
			if (!CollectionUtils.isEmpty(found)) {
				entity.setId(found.get(0).getId());
			} else {
				CreateClientRequest req = new CreateClientRequest();
				req.setData(entity);
				// The entity built above is sent as the new client, then receives the id FIC
				// assigns.
				entity.setId(apiServer.createClient(params(), req).getData().getId());
			}
		}
		return entity;
	}

	/**
	 * The enabled FIC VAT type of a rate ("22") or of an e-invoice nature code ("N4").
	 */
	private FicVatType findVatType(String code) {
		if (vatTypes == null) {
			// Loaded once; VAT types added on FIC later are not seen by this driver instance.
			vatTypes = apiServer.getVatTypes(params()).getData();
		}
		// Numeric codes such as "22" or "22.0" match on value; others such as "N4" match the
		// e-invoice type case-insensitively.
		boolean isRate = NumberUtils.isCreatable(code);
		for (FicVatType vatType : vatTypes) {
			// Disabled VAT types are skipped, and the first enabled match in FIC's order wins.
			if (Boolean.TRUE.equals(vatType.getIsDisabled()))
				continue;
			if (isRate ? vatType.getValue() != null && vatType.getValue() == Double.parseDouble(code) : code.equalsIgnoreCase(vatType.getEiType()))
				return vatType;
		}
		// No match stops the document; inside createDocument this becomes the billing's error.
		throw new BillingException(RESULTS.BI_APP_ERROR, "FicDriver.findVatType", "Fatture in Cloud has no VAT type for " + code);
	}
}
