/*
 * Stores one shop-to-catalog row with a status and a setting object parsed from JSON text; its
 * getter falls back to an empty object, so callers never get null. The nested Key pairs the shop
 * and catalog ids with value equality, so rows can be looked up by that pair in hash maps or sets.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;
import java.util.Objects;

/**
 * Link between a shop and a catalog, with the catalog settings used for that shop.
 */
public class Shop_catalog implements CompanyTable, WithIdAndModified {

	/**
	 * Shop and catalog pair identifying a shop_catalog row, usable as a map key.
	 */
	public static final class Key {
		/**
		 * Final and set only in the constructor, so a Key's hash cannot change while it sits in a
		 * HashMap; either id may be null.
		 */
		private final Long shop;
		private final Long catalog;

		public Key(Long shop, Long catalog) {
			this.shop = shop;
			this.catalog = catalog;
		}

		public Long getShop() {
			return shop;
		}

		public Long getCatalog() {
			return catalog;
		}

		@Override
		public boolean equals(Object o) {
			// The same instance returns at once, and instanceof also rejects null. Fields compare
			// with Objects.equals, so Key(1L, 2L) equals another Key(1L, 2L), and Key(null, 2L)
			// equals Key(null, 2L).
			if (this == o) return true;
			if (!(o instanceof Key)) return false;
			Key k = (Key) o;
			return Objects.equals(shop, k.shop) && Objects.equals(catalog, k.catalog);
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so equal keys always produce equal
			// hashes.
			return Objects.hash(shop, catalog);
		}

		@Override
		public String toString() {
			// Renders as shop/catalog: Key(3L, 7L) gives "3/7", and a null shop gives "null/7".
			return shop + "/" + catalog;
		}
	}

	private Long id = 0L;
	private Long shop = 0L;
	private Long catalog = 0L;
	private String status = "none";
	private ObjectNode setting = null;
	private Date created = null;
	private Date modified = null;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getShop() {
		return shop;
	}

	public void setShop(Long shop) {
		this.shop = shop;
	}

	public Long getCatalog() {
		return catalog;
	}

	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ObjectNode getSetting() {
		// Lazy empty object stored in the field, so edits to the returned node stay on this row.
		if (setting == null) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = JsonColumns.parseObject(setting, "shop_catalog.setting", getId());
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
