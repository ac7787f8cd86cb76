/*
 * Declares marketplace lookups by id or code, plus two lists of marketplaces picked for best-price
 * and partial inventory alignment work.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Marketplace;

import java.util.List;

public interface MarketplaceDao {
    Marketplace getById(Long id);

    Marketplace getByCode(String code);

    List<Marketplace> getMarketplaceForBestPrice();

    List<Marketplace> getMarketplaceForInventoryPartialAlignment();
}
