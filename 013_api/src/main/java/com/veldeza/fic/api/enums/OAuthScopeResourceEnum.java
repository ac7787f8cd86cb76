/*
 * Lists the OAuth scope resources, each with the scope prefix sent to the server and the access
 * levels it accepts. buildScope joins a resource prefix to a level suffix, so invoices with
 * full_write gives "issued_documents.invoices:a". buildScope never reads levelsAllowed, so
 * situation or emails paired with full_write still yields a string even though those two list only
 * read; any check against the allowed levels has to be done separately with getLevelsAllowed.
 */
package com.veldeza.fic.api.enums;

public enum OAuthScopeResourceEnum {

    /**
     * Only this resource and emails list read alone; every other resource accepts both read and
     * full_write.
     */
    situation("situation", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read}),
    clients("entity.clients", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    suppliers("entity.suppliers", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    products("products", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    stock("stock", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    invoices("issued_documents.invoices", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    credit_notes("issued_documents.credit_notes", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    quotes("issued_documents.quotes", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    proformas("issued_documents.proformas", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    /**
     * The doc_ prefix keeps this constant distinct from receipts below, which maps to the plain
     * "receipts" scope rather than "issued_documents.receipts".
     */
    doc_receipts("issued_documents.receipts", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    delivery_notes("issued_documents.delivery_notes", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    orders("issued_documents.orders", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    work_reports("issued_documents.work_reports", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    supplier_orders("issued_documents.supplier_orders", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    received_documents("received_documents", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    receipts("receipts", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    calendar("calendar", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    archive("archive", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    taxes("taxes", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    emails("emails", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read}),
    cashbook("cashbook", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),
    settings("settings", new OAuthScopeLevelEnum[]{OAuthScopeLevelEnum.read, OAuthScopeLevelEnum.full_write}),

    ;

    private final String scope;
    /**
     * getLevelsAllowed hands out this array itself, so writing into the returned array changes it
     * for every later caller.
     */
    private final OAuthScopeLevelEnum[] levelsAllowed;

    OAuthScopeResourceEnum(String scope, OAuthScopeLevelEnum[] levelsAllowed)
    {
        this.scope = scope;
        this.levelsAllowed = levelsAllowed;
    }

    public OAuthScopeLevelEnum[] getLevelsAllowed() {
        return levelsAllowed;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Concatenates with no separator beyond the suffix's own colon, so clients with read gives
     * "entity.clients:r"; a null resource throws NullPointerException at the getScope call.
     */
    public static String buildScope(OAuthScopeResourceEnum resourceEnum, OAuthScopeLevelEnum level)
    {
        return resourceEnum.getScope() + level.getSuffix();
    }
}
