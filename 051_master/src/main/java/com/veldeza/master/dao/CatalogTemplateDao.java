/*
 * Declares reads of a catalog template and of its supplier id.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Catalog_template;

public interface CatalogTemplateDao {

	Catalog_template getById(Long idCatalogTemplate);

	Long getSupplierById(Long id);

}
