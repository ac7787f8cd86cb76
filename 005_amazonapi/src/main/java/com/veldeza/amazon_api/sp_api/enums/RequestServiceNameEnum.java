/*
 * Pairs three constants with lowercase service names from getServiceName, which differ from the
 * constant names in case and, for EXECUTE_API, in hyphen against underscore.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum RequestServiceNameEnum {

	STS("sts"),
	EXECUTE_API("execute-api"),
	SQS("sqs");

	private final String serviceName;

	RequestServiceNameEnum(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

}
