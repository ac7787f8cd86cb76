/*
 * Contract for the two transports B2biresProtocolFactory can return, a REST endpoint and
 * B2biresFTP. It covers setup and teardown, sending an order, reading confirmations and evasions,
 * and channel-keyed article data. readEvasions returns a map of the very type that
 * readOrderEvasion and renameOrderEvasions accept.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.b2bires.origin.AltreInfo;
import com.veldeza.supplier.b2bires.origin.ArticoliDispo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;

public interface B2biresProtocol {
	public boolean init() throws Exception;
	public boolean close();
	public boolean isOK();
	public void renameOrderEvasions( Map<String, JSONArray> map ) throws Exception;
	public void sendOrder( OrderBundleSupplier ordine, String ordinePathWeb, SystemBundleSupplier systemBundle, Map<String, String> replaceCodArtCodCli ) throws Exception;
	public void readOrderConfirm( OrderBundleSupplier oBundle ) throws Exception;
	public String readOrderEvasion(OrderBundleSupplier oBundle, Map<String, JSONArray> evasions) throws Exception;
	public Map<String, JSONArray> readEvasions() throws Exception;
	
	List<Integer> getChannels();
	
	Map<String, ArticoliDispo> getArticoliDispo( Integer idCanale );
	
	Map<String, AltreInfo> getArticoliAltreInfo( Integer idCanale );
	
	/**
	 * Hands the article data stream for idCanale to fn and returns whatever fn builds from it.
	 */
	public <T> T onGetArticoli(Integer idCanale, Function<InputStream, T> fn );
	
	/**
	 * Get getArticoliAltreInfo from the cache
	 * @param idCanale
	 * @return
	 */
	Map<String, AltreInfo> getArticoliAltreInfoFromCache( Integer idCanale );
	
}
