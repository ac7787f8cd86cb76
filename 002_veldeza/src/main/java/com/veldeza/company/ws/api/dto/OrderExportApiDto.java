package com.veldeza.company.ws.api.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One exported order: its head and its rows.
 */
@Getter
@Setter
public class OrderExportApiDto {
	private Order_headApiDto head;
	/**
	 * Rows belonging to head, written inside the same JSON object.
	 */
	private List<Order_rowApiDto> rows;
}
