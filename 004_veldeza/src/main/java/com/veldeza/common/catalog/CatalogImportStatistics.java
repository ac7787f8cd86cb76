/*
 * Adds nothing to CoreTimerStatistics and only passes the MessagesContainer to it.
 */
package com.veldeza.common.catalog;

import com.veldeza.common.timer.MessagesContainer;

public class CatalogImportStatistics extends CoreTimerStatistics {

	public CatalogImportStatistics(MessagesContainer messagesContainer) {
		super(messagesContainer);
	}
}
