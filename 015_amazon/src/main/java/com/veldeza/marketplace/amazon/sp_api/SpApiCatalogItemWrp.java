/*
 * Reads image link, product group, part number, brand and package weight from an SP-API catalog
 * item. Each read uses the first entry of the relevant per-marketplace list: images, vendor
 * details, summaries or dimensions. Every getter except hasImage wraps its lookup in a catch-all,
 * so a null list, an empty list or a null nested value gives "", 0.0 or false instead of an
 * exception. hasPackageDimensions and the two weight getters follow the same path, so callers
 * check it first to tell a real 0.0 from a missing weight.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiCatalogItem;
import com.veldeza.amazon_api.sp_api.SpApiItemDimensionsByMarketplace;
import com.veldeza.amazon_api.sp_api.SpApiItemImage;
import com.veldeza.amazon_api.sp_api.SpApiItemImagesByMarketplace;
import com.veldeza.amazon_api.sp_api.SpApiItemSummary;
import com.veldeza.amazon_api.sp_api.SpApiItemVendorDetailsByMarketplace;
import com.veldeza.marketplace.amazon.ApiCatalogItem;

import org.apache.commons.collections.CollectionUtils;

public class SpApiCatalogItemWrp extends ApiCatalogItem<SpApiCatalogItem> {

	public SpApiCatalogItemWrp(SpApiCatalogItem object) {
		super(object);
	}

	@Override
	public boolean hasImage() {

		// Checks only the outer list; the first entry's inner image list may still be empty, and
		// getImageURL then returns "".
		return CollectionUtils.isNotEmpty(this.getObject().getImages());

	}

	@Override
	public String getImageURL() {

		try {
			// Takes the first link that contains the 75-pixel size token; the later replace turns
			// that token into the 300 one, so "...._SL75_.jpg" becomes "...._SL300_.jpg".
			SpApiItemImage image = this.getObject().getImages().get(0).getImages().stream()
					.filter(i -> i.getLink().contains("._SL75_.")).findFirst().orElse(null);

			// Fallback: if we did not find the 75x75 size we get the first image
			if (image == null && this.getObject().getImages().get(0).getImages().size() > 0) {
				image = this.getObject().getImages().get(0).getImages().get(0);
			}

			// For the fallback image, whose link may lack the 75 token, the replace changes
			// nothing and the link is returned at its own size.
			return image != null ? image.getLink().replace("._SL75_.", "._SL300_.") : "";

		} catch (Exception ex) {
			// Any failure, including a null link met inside the filter, gives an empty URL.
			return "";
		}

	}

	@Override
	public String getCatalogCategory() {

		try {
			return this.getObject().getVendorDetails().get(0).getProductGroup();
		} catch (Exception ex) {
			return "";
		}

	}

	@Override
	public String getMPN() {

		try {
			// MPN - The part number of the item. (from summary)
			return this.getObject().getSummaries().get(0).getPartNumber();
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	public String getBrand() {

		try {
			return this.getObject().getSummaries().get(0).getBrand();
		} catch (Exception ex) {
			return "";
		}

	}

	@Override
	public boolean hasPackageDimensions() {

		try {
			// A dimensions entry whose package has no weight counts as having no package
			// dimensions, even if other package measures are present.
			return this.getObject().getDimensions().get(0).get_package().getWeight() != null;
		} catch (Exception ex) {
			return false;
		}

	}

	@Override
	public Double getPackageDimensions_Weight() {

		try {
			return this.getObject().getDimensions().get(0).get_package().getWeight().getValue();
		} catch (Exception ex) {
			return 0.0d;
		}

	}

	@Override
	public String getPackageDimensions_WeightUM() {

		try {
			return this.getObject().getDimensions().get(0).get_package().getWeight().getUnit();
		} catch (Exception ex) {
			return "";
		}

	}

}
