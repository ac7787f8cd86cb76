package com.veldeza.common.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exported rows, each a map from column label to value, with the columns' metadata.
 */
public class MetaDataBundle {

	/**
	 * Both lists start empty, so a new bundle has no null collections until a setter passes null.
	 */
	private List<SQLColumn> meta = new ArrayList<>();

	private List<Map<String, Object>> data = new ArrayList<>();

	public List<SQLColumn> getMeta() {
		return meta;
	}

	public void setMeta(List<SQLColumn> meta) {
		this.meta = meta;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}
}
