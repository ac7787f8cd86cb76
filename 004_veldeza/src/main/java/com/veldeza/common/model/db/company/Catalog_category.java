/*
 * Bean for one row of a company's catalog category table, holding the id of its catalog and up to
 * three category levels. Text fields start as "" and numbers as 0, so a new row has no nulls
 * there, while created and modified stay null until set.
 */
package com.veldeza.common.model.db.company;

import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Category tree entry (three levels) of a company catalog.
 */
public class Catalog_category implements CompanyTable, WithIdAndModified {

	private Long id = 0L;
	private Long catalog = 0L;
	/**
	 * Levels run from category1 to category3. A level whose setter never runs stays "" rather than
	 * null.
	 */
	private String category1 = "";
	private String category2 = "";
	private String category3 = "";
	private Integer phantom = 0;
	private Date created = null;
	private Date modified = null;

	/**
	 * Id of the row itself, 0 until one is set. The catalog field, by contrast, holds the id of
	 * the catalog the row belongs to.
	 */
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getCatalog() {
		return catalog;
	}

	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	public String getCategory1() {
		return category1;
	}

	public void setCategory1(String category1) {
		this.category1 = category1;
	}

	public String getCategory2() {
		return category2;
	}

	public void setCategory2(String category2) {
		this.category2 = category2;
	}

	public String getCategory3() {
		return category3;
	}

	public void setCategory3(String category3) {
		this.category3 = category3;
	}

	public Integer getPhantom() {
		return phantom;
	}

	public void setPhantom(Integer phantom) {
		this.phantom = phantom;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}
}
