/*
 * Adds four nullable Boolean flags to the inherited Shop_rule data, each kept in its own field
 * with a plain getter and setter and no checks between them.
 */
package com.veldeza.company.ws.view;

import com.veldeza.common.model.db.company.Shop_rule;

public class Shop_ruleView extends Shop_rule {
	/**
	 * Boxed Booleans start as null, so a reader must tell null apart from false until a setter has
	 * run.
	 */
	private Boolean exist_category;
	private Boolean exist_category1;
	private Boolean exist_category2;
	private Boolean exist_category3;
	
	public Boolean getExist_category() {
		return exist_category;
	}
	public void setExist_category(Boolean exist_category) {
		this.exist_category = exist_category;
	}
	public Boolean getExist_category1() {
		return exist_category1;
	}
	public void setExist_category1(Boolean exist_category1) {
		this.exist_category1 = exist_category1;
	}
	public Boolean getExist_category2() {
		return exist_category2;
	}
	public void setExist_category2(Boolean exist_category2) {
		this.exist_category2 = exist_category2;
	}
	public Boolean getExist_category3() {
		return exist_category3;
	}
	public void setExist_category3(Boolean exist_category3) {
		this.exist_category3 = exist_category3;
	}
}
