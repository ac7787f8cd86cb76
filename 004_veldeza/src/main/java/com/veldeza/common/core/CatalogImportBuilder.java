/*
 * Fluent builder for an import request aimed at one catalog id, with object type "catalog". The
 * factory method sets a localized description that names the catalog. The flags and SKU prefixes
 * gathered by the with and add methods become arguments only when init runs during build.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a "catalog_import" run request for one catalog, optionally bypassing the download cache,
 * forcing a full update, and naming B2BHub SKU prefixes removed from the catalog.
 */
public class CatalogImportBuilder extends BaseRunRequestBuilder<CatalogImportBuilder> {

    private final Long catalogId;
    private boolean noCache = false;
    private boolean forceFullUpdate = false;
    private final List<String> b2bhubSkuRemoved = new ArrayList<>();

    /**
     * Private, so every instance comes from createForCatalog and carries its description.
     */
    private CatalogImportBuilder(Company company, Long catalogId) {
        // List.of rejects a null id with a NullPointerException.
        super(company, "catalog", List.of(catalogId));
        this.catalogId = catalogId;
    }

    @Override
    protected CatalogImportBuilder getThis() {
        return this;
    }

    public static CatalogImportBuilder createForCatalog(Company company, Long catalogId) {
        CatalogImportBuilder res = new CatalogImportBuilder(company, catalogId);
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Import catalog _catalog_", "_catalog_", catalogId.toString()));
        return res;
    }

    public Long getCatalogId() {
        return catalogId;
    }

    public CatalogImportBuilder withNoCache() {
        this.noCache = true;
        return this;
    }

    public CatalogImportBuilder withForceFullUpdate() {
        this.forceFullUpdate = true;
        return this;
    }

    public CatalogImportBuilder addB2bhub_sku_removed(String skuPrefix) {
        this.b2bhubSkuRemoved.add(skuPrefix);
        return this;
    }

    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        // Optional keys are written only when set, as in the other builders.
        if (noCache) {
            arguments.put("no_cache", true);
        }
        if (forceFullUpdate) {
            // force_full_update is written as the number 1, while no_cache is a boolean.
            arguments.put("force_full_update", 1);
        }
        // Each prefix is appended to one b2bhub_sku_removed array, which is created on first use;
        // with no prefixes the key is absent.
        b2bhubSkuRemoved.forEach(prefix -> arguments.withArray("b2bhub_sku_removed").add(prefix));
        ret.setOperation(Run_request.OPERATION.CATALOG_IMPORT);
    }
}
