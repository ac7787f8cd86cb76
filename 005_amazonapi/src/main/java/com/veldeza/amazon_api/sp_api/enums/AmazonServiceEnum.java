/*
 * Maps two AWS service constants to the lowercase names that AmazonChannelEnum puts into its host
 * template.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum AmazonServiceEnum {

    sqs("sqs")
	 , sts("sts");

    private final String service;

    AmazonServiceEnum(String service) {
        this.service = service;
    }

    public String getService() {
        return service;
    }
}
