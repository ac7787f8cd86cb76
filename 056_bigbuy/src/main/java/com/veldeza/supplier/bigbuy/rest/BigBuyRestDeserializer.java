/*
 * Parses JSON response bodies into model objects and lists with one Jackson ObjectMapper that has
 * java.time support registered. Each list method passes a type token to one shared private reader.
 * That reader takes the stream from the supplier, closes it after parsing, and turns any
 * IOException into an IllegalStateException naming the target type.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyAttributeGroup;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyAttributeLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductCategory;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductImages;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductInformationLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductStock;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductVariation;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyVariation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Supplier;

public class BigBuyRestDeserializer {

	/**
	 * One mapper is reused for every call and is configured only once, in the constructor.
	 */
	protected final ObjectMapper om = new ObjectMapper();
	
	public BigBuyRestDeserializer() {
		om.registerModule(new JavaTimeModule());
	}

	/**
	 * Calls the supplier once and closes the stream it returns, even when parsing fails, so the
	 * caller must not read that stream again.
	 */
	public <T> T readResponseAs(Supplier<? extends InputStream> isSupplier, Class<T> clazz) {
		try (InputStream is = isSupplier.get()) {
			return om.readValue(is, clazz);
		} catch (IOException ioe) {
			// Wrapping keeps the method free of checked exceptions; the message names the
			// requested class.
			throw new IllegalStateException("readResponseAs: bigbuy failed reading response for " + clazz, ioe);
		}
	}

	/**
	 * The anonymous TypeReference subclasses below keep the element type at runtime, which
	 * List.class could not. This lets Jackson build model objects rather than generic maps.
	 */
	private <T> List<T> readResponseAsList(Supplier<? extends InputStream> isSupplier,
			TypeReference<List<T>> typeReference) {
		try (InputStream is = isSupplier.get()) {
			return om.readValue(is, typeReference);
		} catch (IOException ioe) {
			throw new IllegalStateException(
					"readResponseAsList: bigbuy failed reading response for list of " + typeReference.getType(), ioe);
		}
	}

	/**
	 * Every list getter below is this same call, differing only in the element type it requests.
	 */
	public List<BigBuyProductLite> getProductsLite(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyProductLite>>() {
		});
	}

	public List<BigBuyProductImages> getProductsImages(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyProductImages>>() {
		});
	}

	public List<BigBuyProductStock> getBigBuyProductStock(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyProductStock>>() {
		});
	}

	public List<BigBuyProductInformationLite> getProductsInformationLite(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyProductInformationLite>>() {
		});
	}

	public List<BigBuyProductVariation> getProductsVariations(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyProductVariation>>() {
		});
	}

	public List<BigBuyAttributeGroup> getAttributeGroup(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyAttributeGroup>>() {
		});
	}

	public List<BigBuyVariation> getVariations(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyVariation>>() {
		});
	}

	public List<BigBuyAttributeLite> getAttributes(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyAttributeLite>>() {
		});
	}

	public List<BigBuyProductCategory> getProductsCategories(Supplier<? extends InputStream> isSupplier) {
		return readResponseAsList(isSupplier, new TypeReference<List<BigBuyProductCategory>>() {
		});
	}

}
