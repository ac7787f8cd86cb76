/*
 * Three plain constants with no fields; name() returns these exact upper-case spellings.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum ListingSubmissionStatusEnum {

	ACCEPTED, INVALID, VALID

}
