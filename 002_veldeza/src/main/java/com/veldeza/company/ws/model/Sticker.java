package com.veldeza.company.ws.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A sticker layout from the global sticker-configurations setting (label taken from its entry):
 * size and margin in centimetres, page layout and the fields printed on each sticker.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class Sticker {
	private String name;
	private String label;
	private Float width;
	private Float height;
	/**
	 * margin and pageOrientation get these defaults when the entry omits them; width and height
	 * have none and stay null.
	 */
	private Float margin = 0f;
	private String pageOrientation = "vertical";
	private Boolean fitPageToSize;
	private List<StickerField> fields = new ArrayList<>();
}
