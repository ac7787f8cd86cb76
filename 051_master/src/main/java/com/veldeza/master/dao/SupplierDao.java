/*
 * Contract for reading one Supplier by its numeric id or its code.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Supplier;

public interface SupplierDao {
	
	public Supplier getById(Long supplierId);

	public Supplier getByCode(String code);
}
