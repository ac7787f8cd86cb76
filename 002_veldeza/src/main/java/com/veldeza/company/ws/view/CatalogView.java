/*
 * Extends the catalog record with one extra field that carries a catalog template object alongside
 * it.
 */
package com.veldeza.company.ws.view;

import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.master.Catalog_template;

public class CatalogView extends Catalog{

	private Catalog_template template;
	
	public Catalog_template getTemplate() {
		return template;
	}

	public void setTemplate(Catalog_template template) {
		this.template = template;
	}

	
	
}
