/*
 * Pairs each remote API operation with its HTTP verb and a relative path template, both read back
 * through the getters. Paths have no leading slash and carry brace placeholders such as
 * {company_id}, {document_id} and {client_id}; the enum does no substitution, so filling them is
 * left to whoever builds the request.
 */
package com.veldeza.fic.api.enums;

import org.springframework.http.HttpMethod;

/**
 * <p>
 * Enumeration of all Fatture in Cloud API Methods.
 * </p>
 */
public enum FicApiMethodEnum {

    authorize(HttpMethod.GET, "oauth/authorize"),
    token(HttpMethod.POST, "oauth/token"),
    companies(HttpMethod.GET, "user/companies"),
    /**
     * Same path as get_doc_list, and create_client shares its path with list_clients; only the
     * verb tells each pair apart, so a lookup by path alone is ambiguous.
     */
    create_doc(HttpMethod.POST, "c/{company_id}/issued_documents"),
    get_doc(HttpMethod.GET, "c/{company_id}/issued_documents/{document_id}"),
    get_doc_list(HttpMethod.GET, "c/{company_id}/issued_documents"),
    payment_accounts(HttpMethod.GET, "c/{company_id}/info/payment_accounts"),
    document_info(HttpMethod.GET, "c/{company_id}/issued_documents/info"),
    create_vat(HttpMethod.POST, "c/{company_id}/settings/vat_types"),
    vat_types(HttpMethod.GET, "c/{company_id}/info/vat_types"),
    payment_methods(HttpMethod.GET, "c/{company_id}/info/payment_methods"),
    verify_document(HttpMethod.GET, "c/{company_id}/issued_documents/{document_id}/e_invoice/xml_verify"),
    modify_doc(HttpMethod.PUT, "c/{company_id}/issued_documents/{document_id}"),
    send_einvoice(HttpMethod.POST, "c/{company_id}/issued_documents/{document_id}/e_invoice/send"),
    einvoice_rejection_reason(HttpMethod.GET, "c/{company_id}/issued_documents/{document_id}/e_invoice/error_reason"),
    send_email(HttpMethod.POST, "c/{company_id}/issued_documents/{document_id}/email"),
    create_client(HttpMethod.POST, "c/{company_id}/entities/clients"),
    update_client(HttpMethod.PUT, "c/{company_id}/entities/clients/{client_id}"),
    list_clients(HttpMethod.GET, "c/{company_id}/entities/clients"),
    products(HttpMethod.GET, "c/{company_id}/products"),
    get_client(HttpMethod.GET, "c/{company_id}/entities/clients/{client_id}"),
    delete_doc(HttpMethod.DELETE, "c/{company_id}/issued_documents/{document_id}"),
    create_receipt(HttpMethod.POST, "c/{company_id}/receipts"),
    modify_receipt(HttpMethod.PUT, "c/{company_id}/receipts/{document_id}"),
    delete_receipt(HttpMethod.DELETE, "c/{company_id}/receipts/{document_id}"),
    ;

    private final String endpoint;
    private final HttpMethod httpMethod;

    /**
     * Arguments come verb first, then path, and the path is stored as endpoint.
     */
    FicApiMethodEnum(HttpMethod httpMethod, String url) {
        this.httpMethod = httpMethod;
        this.endpoint = url;
    }


    /**
     * Returns the raw template with its placeholders still unfilled.
     */
    public String getEndPoint() {
        return this.endpoint;
    }

    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }


}
