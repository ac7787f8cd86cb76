/*
 * Two constants, MWS and SP_API, with no fields or behaviour.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum AmzApiTypeEnum {

	MWS,
	SP_API
}
