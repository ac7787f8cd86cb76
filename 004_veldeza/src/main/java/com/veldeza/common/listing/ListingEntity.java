/*
 * Wraps one Listing row and lazily loads the product, shop, shop catalog and channel that belong
 * to it, caching each one in a field after the first load. The DAO-based constructors load these
 * on demand, while the five-argument constructor takes them all up front after checking that their
 * ids agree with the listing. It also parses the listing's comma-separated lock list and gives
 * index-based access to its six shipping price columns. addError writes a message class, code and
 * content onto the listing row.
 */
package com.veldeza.common.listing;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.product.ProductEntity;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class ListingEntity {

    private final CompanyBaseDao dbDao;
    private final MasterBaseDao masterBaseDao_ro;
    private final Listing listing;

    /**
     * These four caches start null and are filled on first access by the getters below, or set at
     * once by the full constructor.
     */
    private ProductEntity product = null;
    private Shop shop = null;
    private Shop_catalog shop_catalog = null;
    private Channel channel = null;

    /**
     * Stores its arguments without checks, so every related object is loaded later through the
     * DAOs.
     */
    public ListingEntity(CompanyBaseDao dbDao, MasterBaseDao masterBaseDao_ro, Listing listing) {
        this.dbDao = dbDao;
        this.masterBaseDao_ro = masterBaseDao_ro;
        this.listing = listing;
    }

    /**
     * listing.getProduct() must be non-null and equal the product's id; otherwise the equals call
     * throws or checkArgument rejects the pair.
     */
    public ListingEntity(CompanyBaseDao dbDao, MasterBaseDao masterBaseDao_ro, Listing listing, Product product) {
        Preconditions.checkNotNull(dbDao);
        Preconditions.checkNotNull(masterBaseDao_ro);
        Preconditions.checkNotNull(listing);
        Preconditions.checkNotNull(product);
        Preconditions.checkArgument(listing.getProduct().equals(product.getId()));
        this.dbDao = dbDao;
        this.masterBaseDao_ro = masterBaseDao_ro;
        this.listing = listing;
        this.product = new ProductEntity(product);
    }

    /**
     * Both DAOs stay null here, which works because product, shop, shop catalog and channel are
     * all preset, so no getter ever needs to reach the database.
     */
    public ListingEntity(Listing listing, Product product, Shop_catalog shop_catalog, Shop shop, Channel channel) {
        Preconditions.checkNotNull(listing);
        Preconditions.checkNotNull(product);
        Preconditions.checkArgument(listing.getProduct().equals(product.getId()));
        Preconditions.checkNotNull(shop_catalog);
        Preconditions.checkArgument(listing.getShop().equals(shop_catalog.getShop()));
        Preconditions.checkArgument(listing.getCatalog().equals(shop_catalog.getCatalog()));
        Preconditions.checkNotNull(shop);
        Preconditions.checkArgument(listing.getShop().equals(shop.getId()));
        Preconditions.checkNotNull(channel);
        Preconditions.checkNotNull(shop.getChannel());
        Preconditions.checkArgument(shop.getChannel().equals(channel.getId()));
        this.listing = listing;
        this.product = new ProductEntity(product);
        this.shop_catalog = shop_catalog;
        this.shop = shop;
        this.channel = channel;
        dbDao = null;
        masterBaseDao_ro = null;
    }

    /**
     * Parsed once from the listing's fields_lock text and then reused. Later changes to that text
     * are not seen.
     */
    private Set<String> fieldsLock=null;

    public Set<String> getFieldsLock(){
        if(fieldsLock==null) {
            // Spaces are removed before splitting, so "price, title" yields {"price","title"}; an
            // empty string yields a set holding one empty entry.
            if(listing.getFields_lock()!=null) {
                // Duplicates in a lock list such as "a,a" collapse into a single entry.
                fieldsLock = Set.copyOf(Arrays.asList(listing.getFields_lock().replaceAll(" ", "").split(",")));
            }else{
                // A null lock list becomes an empty set, so callers can call contains without a
                // null check.
                fieldsLock=Set.of();
            }
        }
        return fieldsLock;
    }

    /**
     * The product is fetched by the listing's product id only when it was not passed to a
     * constructor.
     */
    public ProductEntity getProduct() throws BaseException {
        if(product==null){
            Product _product=dbDao.getItem(listing.getProduct(),Product.class);
            product=new ProductEntity(_product);
        }
        return product;
    }

    public Shop getShop() throws BaseException {
        if(shop==null){
            shop=dbDao.getItem(listing.getShop(),Shop.class);
        }
        return shop;
    }

    public String getChannel_category() {
        return listing.getChannel_category();
    }

    /**
     * Only i from 1 to 6 selects a column; any other index returns without changing the listing.
     */
    public void setNthPrice_shipping(int i, Double nthPriceShipping) {
        if (i == 1) {
            listing.setPrice_shipping1(nthPriceShipping);
            return;
        }
        if (i == 2) {
            listing.setPrice_shipping2(nthPriceShipping);
            return;
        }
        if (i == 3) {
            listing.setPrice_shipping3(nthPriceShipping);
            return;
        }
        if (i == 4) {
            listing.setPrice_shipping4(nthPriceShipping);
            return;
        }
        if (i == 5) {
            listing.setPrice_shipping5(nthPriceShipping);
            return;
        }
        if (i == 6) {
            listing.setPrice_shipping6(nthPriceShipping);
            return;
        }
    }

    /**
     * Returns null both for an index outside 1 to 6 and for a column that holds no price.
     */
    public Double getNthPrice_shipping(int i) {
        if (i == 1) {
            return listing.getPrice_shipping1();
        }
        if (i == 2) {
            return listing.getPrice_shipping2();
        }
        if (i == 3) {
            return listing.getPrice_shipping3();
        }
        if (i == 4) {
            return listing.getPrice_shipping4();
        }
        if (i == 5) {
            return listing.getPrice_shipping5();
        }
        if (i == 6) {
            return listing.getPrice_shipping6();
        }
        return null;
    }

    public Listing getListing() {
        return listing;
    }

    /**
     * Each call overwrites all three message fields, so only the most recent error stays on the
     * listing.
     */
    public void addError(String error,String code,String content) {
        listing.setMessage_class(error);
        listing.setMessage_code(code);
        listing.setMessage_content(content);
    }

    public String getChannel_condition() {
        return listing.getChannel_condition();
    }

    public Channel getChannel(){
        if(channel==null){
            // Resolves the shop first, possibly loading it, and then reads the channel from the
            // master DAO by the shop's channel id.
            channel=masterBaseDao_ro.getItem(getShop().getChannel(), Channel.class);
        }
        return channel;
    }

    public Shop_catalog getShopCatalog(){
        if(shop_catalog==null){
            // Map.of rejects null values, so the listing must have both a shop and a catalog
            // before this query can be built.
            MapSqlParameterSource params=new MapSqlParameterSource(Map.of(
                    "shop",listing.getShop(),
                    "catalog",listing.getCatalog()
            ));
            params.addValue("product",listing.getProduct());
            shop_catalog=dbDao.getQueryItem(
                    " select * " +
                    " from shop_catalog " +
                    " where shop=:shop " +
                    "   and catalog=:catalog",
                    Shop_catalog.class,
                    params);
        }
        return shop_catalog;
    }
}
