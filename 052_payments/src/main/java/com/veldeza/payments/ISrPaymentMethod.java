/*
 * Provider-neutral view of a stored payment method, with its type, status, brand, funding and raw
 * JSON.
 */
package com.veldeza.payments;

import com.veldeza.payments.enums.SrPaymentMethodEnum;

public interface ISrPaymentMethod {

		public String getId();

		public SrPaymentMethodEnum getType();

		public String getStatus();

		public String getIdentifier();
		
		public String getFunding();

		public String getAsJson();

		public String getBrand();

}
