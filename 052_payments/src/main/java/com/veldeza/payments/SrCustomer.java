/*
 * Carries a customer's id, email, name, phone and description beside the provider's customer
 * object, which the constructor passes to the SrPaymentWrp superclass; the fields start null and
 * are filled only through the setters.
 */
package com.veldeza.payments;

/**
 * Gateway independent customer wrapping the provider's customer object.
 */
public class SrCustomer<T> extends SrPaymentWrp<T> implements ISrCustomer {

	private String id;
	private String email;
	private String name;
	private String phone;
	private String description;

	/**
	 * Nothing here copies values out of the wrapped object; whoever builds the instance must call
	 * the setters.
	 */
	public SrCustomer(T object) {
		super(object);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
