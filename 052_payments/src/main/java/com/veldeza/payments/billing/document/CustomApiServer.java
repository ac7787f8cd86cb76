/*
 * Forwards document, client, product, VAT type, payment account and payment method calls to an
 * APIServer. Each call is tagged with the company id and access token given at construction. Every
 * public method builds its parameters through buildRequestParameters, adds any per-call value such
 * as a search query or document id, and returns the APIServer result unchanged. Nothing in this
 * class reassigns its fields after construction, so the calls can be made in any order.
 */
package com.veldeza.payments.billing.document;

import com.veldeza.fic.api.APIServer;
import com.veldeza.fic.api.CreateClientRequest;
import com.veldeza.fic.api.CreateClientResponse;
import com.veldeza.fic.api.CreateDocumentRequest;
import com.veldeza.fic.api.CreateDocumentResponse;
import com.veldeza.fic.api.FicDocumentData;
import com.veldeza.fic.api.FicDocumentEntity;
import com.veldeza.fic.api.FicPaymentMethodFull;
import com.veldeza.fic.api.FicProductEntity;
import com.veldeza.fic.api.PaymentAccountsResponse;
import com.veldeza.fic.api.RequestParameters;
import com.veldeza.fic.api.VatTypesResponse;

import java.util.List;

public class CustomApiServer {
	/**
	 * Created along with the wrapper and shared by all of its calls; no method replaces it.
	 */
	private APIServer apiServer = new APIServer();
	private String companyId;
	private String accessToken;

	/**
	 * Stores both values as given, without checks; they are copied into the parameters of every
	 * later call.
	 */
	public CustomApiServer(String companyId, String accessToken) {
		this.companyId = companyId;
		this.accessToken = accessToken;
	}

	public CreateDocumentResponse createDocument(CreateDocumentRequest payload) {
		RequestParameters requestParams = buildRequestParameters();
		return apiServer.createDocument(requestParams, payload);

	}

	public PaymentAccountsResponse getPaymentAccounts() {
		RequestParameters requestParams = buildRequestParameters();
		return apiServer.getPaymentAccounts(requestParams);
	}

	/**
	 * Returns a new object on each call, so a query or document id set for one request never
	 * carries into the next.
	 */
	private RequestParameters buildRequestParameters() {
		RequestParameters requestParams = new RequestParameters();
		requestParams.setCompanyId(this.companyId);
		requestParams.setAccessToken(this.accessToken);
		return requestParams;
	}

	public VatTypesResponse getVatTypes() {
		return apiServer.getVatTypes(buildRequestParameters());
	}

	public List<FicProductEntity> getProducts() {
		return apiServer.getProducts(buildRequestParameters());
	}

	public CreateClientResponse createClient(CreateClientRequest req) {
		return apiServer.createClient(buildRequestParameters(), req);
	}

	public List<FicDocumentEntity> getClientsList(String query) {
		RequestParameters requestParams = buildRequestParameters();
		// The search query travels in the same parameters as the credentials and is set for this
		// request only.
		requestParams.setQ(query);
		return apiServer.getClientsList(requestParams);
	}

	public FicDocumentData getIssuedDocuments(String issuedDocumentId) {
		RequestParameters requestParams = buildRequestParameters();
		// The document id is passed through setsValue; deleteDocument passes its id the same way.
		requestParams.setsValue(issuedDocumentId);
		return apiServer.getIssuedDocuments(requestParams);
	}

	public boolean deleteDocument(String issuedDocumentId) {
		RequestParameters requestParams = buildRequestParameters();
		requestParams.setsValue(issuedDocumentId);
		return apiServer.deleteDocument(requestParams);
	}

	public List<FicPaymentMethodFull> getPaymentMethods() {
		RequestParameters requestParams = buildRequestParameters();
		return apiServer.getPaymentMethods(requestParams);
	}
}
