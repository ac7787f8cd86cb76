/*
 * Read-only view of a payment provider's customer record, including its raw JSON.
 */
package com.veldeza.payments;

public interface ISrCustomer {
	public String getId();

	public String getEmail();

	public String getName();

	public String getPhone();

	public String getDescription();

	public String getJson();
}
