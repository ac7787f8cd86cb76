/*
 * Gathers everything needed for one listing: the listing and product records, their channel,
 * markup, payment, policy and shipping settings, the shop category mapping, the product variations
 * and the channel category bundle. Fields start null; init() fills most of them with empty
 * objects, and the variations list is created on first read if still missing.
 */
package com.veldeza.marketplace;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.ShippingSetting;

import java.util.ArrayList;
import java.util.List;

public class ListingBundle {
	public Listing listing;
	public Product product;
	public Channel channel;
	public MarkupSetting markupSetting;
	public PaymentSetting paymentSetting;
	public PolicySetting policySetting;
	public ShippingSetting shippingSetting;
  public Shop_category_map shop_category_map;
  /**
   * The only private field, so code outside this class must go through getProductVariations, which
   * never returns null.
   */
  private List<ProductVariation> productVariations;
  public ChannelCategoryBundle channelCategoryBundle;
  
  
  
public ChannelCategoryBundle getChannelCategoryBundle() {
	return channelCategoryBundle;
}

public void setChannelCategoryBundle(ChannelCategoryBundle channelCategoryBundle) {
	this.channelCategoryBundle = channelCategoryBundle;
}

public Listing getListing() {
		return listing;
	}
	public void setListing(Listing listing) {
		this.listing = listing;
	}
	public Product getProduct() {
		return product;
	}
	public void setProduct(Product product) {
		this.product = product;
	}
	public Channel getChannel() {
		return channel;
	}
	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	public Shop_category_map getShop_category_map() {
		return shop_category_map;
	}
	public void setShop_category_map(Shop_category_map shop_category_map) {
		this.shop_category_map = shop_category_map;
	}
	public PolicySetting getPolicySetting() {
		return policySetting;
	}
	public void setPolicySetting(PolicySetting policySetting) {
		this.policySetting = policySetting;
	}
	public ShippingSetting getShippingSetting() {
		return shippingSetting;
	}
	public void setShippingSetting(ShippingSetting shippingSetting) {
		this.shippingSetting = shippingSetting;
	}
	public PaymentSetting getPaymentSetting() {
		return paymentSetting;
	}
	public void setPaymentSetting(PaymentSetting paymentSetting) {
		this.paymentSetting = paymentSetting;
	}
	public MarkupSetting getMarkupSetting() {
		return markupSetting;
	}
	public void setMarkupSetting(MarkupSetting markupSetting) {
		this.markupSetting = markupSetting;
	}
	public List<ProductVariation> getProductVariations() {
		// Lazy default: after setProductVariations(null), the next call creates and keeps a new
		// empty list, and items added to the returned list stay in this bundle.
		if (productVariations==null) {
			productVariations = new ArrayList<ProductVariation>();
		}
		return productVariations;
	}
	public void setProductVariations(List<ProductVariation> productVariations) {
		this.productVariations = productVariations;
	}
	/**
	 * Replaces every field except channelCategoryBundle with a new empty object, dropping whatever
	 * was held; channelCategoryBundle keeps its old value, which is null on a new bundle.
	 */
	public void init() {
		setListing(new Listing());
		setProduct(new Product());
		setChannel(new Channel());
		setMarkupSetting(new MarkupSetting());
		setPaymentSetting(new PaymentSetting());
		setPolicySetting(new PolicySetting());
		setShippingSetting(new ShippingSetting());
		// Must follow setShippingSetting, because it reads back the new ShippingSetting to give it
		// an empty details list instead of a null one.
		this.getShippingSetting().setDetails(new ArrayList<>());
		setShop_category_map(new Shop_category_map());
		setProductVariations(new ArrayList<>());
	}
	
}
