/*
 * Fluent builder for a system request that downloads the channel categories of one
 * channel_category_root id, which becomes the request's only object id. The factory sets a
 * localized description naming the root, and init writes the action argument and the system
 * operation.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.List;

/**
 * Builds a "system" run request that downloads the channel categories under one
 * channel_category_root.
 */
public class DownloadChannelCategoryBuilder extends BaseRunRequestBuilder<DownloadChannelCategoryBuilder> {

    /**
     * Private; createForChannelCategoryRootId is the only way to get an instance, and it also sets
     * the description.
     */
    private DownloadChannelCategoryBuilder(Company company, Long channelCategoryRootId) {
        super(company, "channel_category_root", List.of(channelCategoryRootId));
    }

    @Override
    protected DownloadChannelCategoryBuilder getThis() {
        return this;
    }

    public static DownloadChannelCategoryBuilder createForChannelCategoryRootId(Company company, Long channelCategoryRootId) {
        DownloadChannelCategoryBuilder res = new DownloadChannelCategoryBuilder(company, channelCategoryRootId);
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Download channel categories for root _root_", "_root_", channelCategoryRootId.toString()));
        return res;
    }

    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        // Written after the common arguments, so an addArgument call with the key action is
        // overwritten here.
        arguments.put("action", "download_channel_category");
        ret.setOperation(Run_request.OPERATION.SYSTEM);
    }
}
