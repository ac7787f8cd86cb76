package com.veldeza.company.ws.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * One item printed on a sticker: an order field, a label or a barcode, placed in centimetres
 * from the sticker's top-left corner.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class StickerField {
	private String name;
	private String type;
	private String field;
	private String label;
	private String labelAlign;
	private String contentAlign;
	/**
	 * Offsets default to 0, the top-left corner. The primitive booleans below default to false
	 * when absent, while the boxed ones stay null.
	 */
	private Float left = 0f;
	private Float top = 0f;
	private Integer sizeFont;
	private Integer maxLines;
	private boolean multiline;
	private boolean boldLabel;
	private Boolean upperCase;
	private Boolean newPage;
}
