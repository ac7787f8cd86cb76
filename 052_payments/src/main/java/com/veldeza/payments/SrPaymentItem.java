package com.veldeza.payments;

/**
 * One line of a manual payment: the service paid, its quantity and amount.
 */
public class SrPaymentItem {

	private String id;
	private String name;
	/**
	 * Boxed types stay null until set, so unboxing an unset quantity or amount throws
	 * NullPointerException.
	 */
	private Integer quantity;
	private Double amount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

}
