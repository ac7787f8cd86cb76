/*
 * Adapts an MWS Product to ApiCatalogItem. The constructor flattens the product's attribute sets
 * into one JSON object, and every getter reads that shared object. hasImage and
 * hasPackageDimensions guard the matching getters, which otherwise throw JSONException on missing
 * keys.
 */
package com.veldeza.marketplace.amazon.mws;

import com.amazonservices.mws.products.model.Product;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.amazon.ApiCatalogItem;

import org.json.JSONObject;
import org.json.XML;

public class MWSCatalogItem extends ApiCatalogItem<Product> {

	private JSONObject attributes;

	public MWSCatalogItem(Product object) {
		super(object);

		JSONObject jObj = new JSONObject(getObject().getAttributeSets().toJSON());
		// The attribute sets carry an XML fragment as a string. Stripping the ns2: prefix lets
		// XML.toJSONObject yield plain keys such as ItemAttributes, and a missing key throws here.
		String attribs = jObj.getString("ItemAttributes");
		attribs = attribs.replaceAll("ns2:", "");
		attributes = XML.toJSONObject(attribs).getJSONObject("ItemAttributes");
	}

	@Override
	public boolean hasImage() {
		return (attributes.has("SmallImage") && (attributes.get("SmallImage") instanceof JSONObject)
				&& attributes.getJSONObject("SmallImage").has("URL"));
	}

	@Override
	public String getImageURL() {
		// Swaps the ._SL75_. token for ._SL300_.; a URL without that token is returned unchanged.
		return attributes.getJSONObject("SmallImage").getString("URL").replace("._SL75_.", "._SL300_.");
	}

	@Override
	public String getCatalogCategory() {
		return MpUtils.getStringIfSet(attributes, "ProductGroup");
	}

	@Override
	public String getMPN() {
		return MpUtils.getStringIfSet(attributes, "PartNumber");
	}
	
	@Override
	public String getBrand() {
		return MpUtils.getStringIfSet(attributes, "Brand");
	}

	@Override
	public boolean hasPackageDimensions() {
		return attributes != null && attributes.has("PackageDimensions")
				&& (attributes.get("PackageDimensions") instanceof JSONObject)
				&& attributes.getJSONObject("PackageDimensions").has("Weight")
				&& (attributes.getJSONObject("PackageDimensions").get("Weight") instanceof JSONObject);
	}

	@Override
	public Double getPackageDimensions_Weight() {
		// org.json keeps element text under content and XML attributes as sibling keys. For
		// example, <Weight Units="pounds">1.5</Weight> gives content 1.5 and Units pounds.
		JSONObject obj = attributes.getJSONObject("PackageDimensions").getJSONObject("Weight");
		return MpUtils.getDoubleIfSet(obj, "content");
	}

	@Override
	public String getPackageDimensions_WeightUM() {
		JSONObject obj = attributes.getJSONObject("PackageDimensions").getJSONObject("Weight");
		return MpUtils.getStringIfSet(obj, "Units");
	}
}
