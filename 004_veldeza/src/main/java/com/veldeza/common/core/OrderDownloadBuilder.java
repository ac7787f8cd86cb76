/*
 * Builds an order_download run request for a single shop. createForShop targets the shop's id and
 * writes a description naming the shop and the credential's merchant id. The credential is used
 * only for that text. init sets the operation and adds no arguments.
 */
package com.veldeza.common.core;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;

import java.util.Arrays;
import java.util.Collection;

public class OrderDownloadBuilder extends BaseRunRequestBuilder<OrderDownloadBuilder> {

    public OrderDownloadBuilder(Company company, String object_type, Collection<Long> object_ids) {
        super(company, object_type, object_ids);
    }

    @Override
    protected OrderDownloadBuilder getThis() {
        return this;
    }

    public static OrderDownloadBuilder createForShop(Company company, Shop shop, Credential credential) {
        // Both shop and credential must be non-null, since their getters are called while the
        // request is built.
        OrderDownloadBuilder res = new OrderDownloadBuilder(company, "shop", Arrays.asList(shop.getId()));
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Download orders for _shop_, _credential_", "_shop_", shop.getName(), "_credential_", credential.getMerchant_id()));
        return res;
    }

    @Override
    protected void init(Run_request ret) {
        ret.getArguments();
        ret.setOperation("order_download");
    }
}
