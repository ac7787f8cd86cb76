/*
 * Pairs an SP-API notification with a reference string; build creates an instance and sets both
 * through the Lombok setters.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.amazon_api.sp_api.SpApiNotification;

import lombok.Getter;
import lombok.Setter;

public class ApiNotification {

	@Getter @Setter private SpApiNotification notification;
	@Getter @Setter private String reference;
	
	public static ApiNotification build(String reference, SpApiNotification notification) {
		var item = new ApiNotification();
		item.setReference(reference);
		item.setNotification(notification);
		return item;
	}
}
