package com.veldeza.marketplace.amazon.enums;

/**
 * Enum for selecting the status of the return request
 *
 */
public enum ReportOrderRefundedStatusEnum {

	PendingApproval,
	Approved,
	Closed;
}
