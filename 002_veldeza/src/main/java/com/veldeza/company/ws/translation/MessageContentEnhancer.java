/*
 * Turns a listing's multi-line message text into a JSON array in which recognised error lines
 * carry a help code. enhance splits the text into lines, asks buildListOfEnhancer for the patterns
 * that apply to the listing, and tests each line against them in order; the first enhancer that
 * matches supplies the code. Lines that no enhancer matches are gathered into plain entries with
 * no code. The pattern tables are static and shared by every instance, while the three DAOs serve
 * only to resolve the listing's shop, channel and marketplace on each call.
 */
package com.veldeza.company.ws.translation;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.ws.view.ListingView;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.ShopDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageContentEnhancer {
	
	/**
	 * Set once in the constructor and used only by buildListOfEnhancer to resolve a listing's
	 * marketplace.
	 */
	private ShopDAO shopDAO;
	private ChannelDAO channelDAO;
	private MarketplaceDAO marketplaceDAO;
	
	public MessageContentEnhancer( ShopDAO shopDAO,
			ChannelDAO channelDAO,
			MarketplaceDAO marketplaceDAO ) {
		this.shopDAO = shopDAO;
		this.channelDAO = channelDAO;
		this.marketplaceDAO = marketplaceDAO;
	}


	/**
	 * Checked before any marketplace table because buildListOfEnhancer adds this table first. The
	 * regex entry needs its surrounding '.*' because String.matches must cover the whole line:
	 * 'Field EAN is required' matches, since .*? reaches 'EAN' and the next .*? reaches
	 * 'required'.
	 */
	private static List<StringEnhancer> commons = Arrays.asList(
			
			new ContainsAndAddLink( "Categorie negozio vuote non sono consentite", "sr-err-gen-categorie-negozio-mancanti" ),
			new ContainsAndAddLink( "Import annullato perch&eacute; il numero di prodotti non più disponibili ha superato la soglia fissa/percentuale impostata", "sr-err-gen-superata-soglia-impostata" ),
			new ContainsAndAddLink( "Image 1 is required", "sr-err-gen-immagine-1-richiesta" ),
			new ContainsAndAddLink( "Data too long for column 'condition_description'", "sr-err-condition-description-too-long" ),
			new MatchRegexpAndAddLink( ".*?(ASIN|EAN|ISBN).*?required.*", "sr-err-gen-ean-asin-isbn-mpn-richiesto" )
			
	);
	
	/**
	 * Chosen by buildListOfEnhancer for one marketplace code only. Like every table here, it is
	 * appended after commons, so a common pattern wins when both match a line.
	 */
	private static List<StringEnhancer> aliExpress = Arrays.asList(
			
			new ContainsAndAddLink( "Error 27: Invalid session", "errori-aliexpress-error-27" ),
			new ContainsAndAddLink( "Fatal Error: Brand not registered in your AliExpress account. Please register it in AliExpress Seller Center", "errori-aliexpress-brand-non-registrato" ),
			new ContainsAndAddLink( "sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target", "errori-aliexpress-certificato-SSL" ),
			new ContainsAndAddLink( "missing match for brand name ", "errori-aliexpress-nessun-brand-riscontrato" ),
			new ContainsAndAddLink( "subschemas matched instead of one", "errori-aliexpress-manca-regola-pubblicazione" )
			
	);
	
	/**
	 * Mixes substring entries with whole-line regex entries. Regex entries that start with 'Error'
	 * only match lines beginning with that word: 'Error: 13013 bad value' matches the 13013 entry,
	 * but 'Warning Error 13013' does not. Entries starting with '.*?' can match anywhere.
	 */
	private static List<StringEnhancer> amazon = Arrays.asList(
			
			new ContainsAndAddLink( "AccessDenied", "errori-amazon-access-denied" ),
			new ContainsAndAddLink( "Access to Feeds.SubmitFeed is denied", "errori-amazon-access-submitfeed-denied" ),
			new MatchRegexpAndAddLink( "Error.*? 90061.*", "errori-amazon-avviso-90061" ),
			new ContainsAndAddLink( "Errato match su prodotto", "errori-amazon-errato-match-su-prodotto" ),
			new MatchRegexpAndAddLink( "Error.*? 13013.*", "errori-amazon-error-13013" ),
			new MatchRegexpAndAddLink( "Error.*? 5461.*", "errori-amazon-error-5461" ),
			new MatchRegexpAndAddLink( "Error.*? 5501.*", "errori-amazon-error-5501" ),
			new MatchRegexpAndAddLink( "Error.*? 6024.*?", "errori-amazon-error-6024" ),
			new MatchRegexpAndAddLink( "Error.*? 8026.*", "errori-amazon-error-8026" ),
			new MatchRegexpAndAddLink( "Error.*? 8560.*", "errori-amazon-error-8560" ),
			new MatchRegexpAndAddLink( "Error.*? 90202.*", "errori-amazon-error-90202" ),
			new MatchRegexpAndAddLink( ".*?Error cause the run_request .*? was not correctly terminated.*?", "errori-amazon-error-request-not-correctly-terminated" ),
			new MatchRegexpAndAddLink( "Error.*? 8575.*", "errori-amazon-error-8575" ),
			new MatchRegexpAndAddLink( "Error.*? 8684.*", "errori-amazon-error-8684" ),
			new MatchRegexpAndAddLink( "Error.*? 99036.*", "errori-amazon-error-99036" ),
			new ContainsAndAddLink( "Errore: 99999 SR inner error -99999 driver_data doesn't contain request_id info", "errori-amazon-errore-99999" ),
			new ContainsAndAddLink( "Errori: CORE_DRIVER_02, SR01", "errori-amazon-errori-CORE_DRIVER_02" ),
			new ContainsAndAddLink( "InvalidMarketplace - Feed rejected", "errori-amazon-invalidmarketplace-feed-rejected" ),
			new MatchRegexpAndAddLink( ".*?for Amazon .*? is mandatory to set Listing configuration for Returns/resi nation.*?", "errori-amazon-obbligatorio-compilare-resi" ),
			new MatchRegexpAndAddLink( ".*?The request has an invalid grant parameter.*?refresh_token.*?", "errori-amazon-parametri-non-validi" )
			
	);
	
	/**
	 * Built with List.of rather than Arrays.asList. Both kinds are only read through addAll, so
	 * their different mutability does not matter here.
	 */
	private static List<StringEnhancer> cdiscount = List.of(
			
			new ContainsAndAddLink( "Inexistant - Demandez la cr&eacute;ation dans la rubrique", "errori-cdiscount-prodotto-inesistente" ),
			new ContainsAndAddLink( "Impossible de lire les rapports du package demand", "errori-cdiscount-impossibile-lettura-di-quanto-inviato" ),
			new ContainsAndAddLink( "You do not have the rights to submit offers on this sales channel", "errori-cdiscount-no-rights-to-submit-offers" )
			
	);
	
	/**
	 * Most entries are bare numeric prefixes such as '197: ', matched as substrings anywhere in
	 * the line. 'Error 37: ' and 'Errore 37: ' are two spellings that give the same code. Because
	 * the first match wins, an earlier entry takes the line even when a later one would also
	 * match.
	 */
	private static List<StringEnhancer> ebay = Arrays.asList(
			
			new ContainsAndAddLink( "Devi accettare l’Accordo per le vendite internazionali prima di poter mettere in vendita questo oggetto", "errori-ebay-accordo-vendite-internazionali" ),
			new ContainsAndAddLink( "Ebay category names can't contain characters &", "errori-ebay-caratteri-speciali" ),
			new ContainsAndAddLink( "17470: ", "errori-ebay-error-17470" ),
			new ContainsAndAddLink( "197: ", "errori-ebay-error-197" ),
			new ContainsAndAddLink( "21916635: ", "errori-ebay-error-21916635" ),
			new ContainsAndAddLink( "21916674: ", "errori-ebay-error-21916674" ),
			new ContainsAndAddLink( "21919152: ", "errori-ebay-error-21919152" ),
			new ContainsAndAddLink( "21919153: ", "errori-ebay-error-21919153" ),
			new ContainsAndAddLink( "21919154: ", "errori-ebay-error-21919154" ),
			new ContainsAndAddLink( "21919303: ", "errori-ebay-error-21919303" ),
			new ContainsAndAddLink( "21919490: ", "errori-ebay-error-21919490" ),
			new ContainsAndAddLink( "21920300: ", "errori-ebay-error-21920300" ),
			new ContainsAndAddLink( "23102: ", "errori-ebay-error-23102" ),
			new ContainsAndAddLink( "240: ", "errori-ebay-error-240" ),
			new ContainsAndAddLink( "291: ", "errori-ebay-error-291" ),
			new ContainsAndAddLink( "Error 37: ", "errori-ebay-error-37" ),
			new ContainsAndAddLink( "Errore 37: ", "errori-ebay-error-37" ),
			new ContainsAndAddLink( "515: ", "errori-ebay-error-515" ),
			new ContainsAndAddLink( "518: ", "errori-ebay-error-518" ),
			new ContainsAndAddLink( "72: ", "errori-ebay-error-72" ),
			new ContainsAndAddLink( "13003: ", "errori-ebay-error-13003" ),
			new ContainsAndAddLink( "Il servizio di spedizione è stato specificato più di una volta. Seleziona un servizio di spedizione diverso o rimuovi il servizio indicato due volte", "errori-ebay-servizio-spedizione-doppio" ),
			new ContainsAndAddLink( "Input data for tag is invalid - item.paymentmethods", "errori-ebay-metodo-pagamento-non-accettato" ),
			new ContainsAndAddLink( "Shipping from' information is required", "errori-ebay-sezione-resi-compilare" ),
			new MatchRegexpAndAddLink( ".*?shipping_code of shipping details .*? is required.*?", "errori-ebay-metodo-spedizione" ),
			new ContainsAndAddLink( "21916970: Seller is not eligible to list a discounted item", "errori-ebay-warning-21916970" ),
			new ContainsAndAddLink( "listing price is required", "errori-ebay-price-is-required" ),
			new ContainsAndAddLink( "You have reached your limit of store categories", "errori-ebay-limite-300-categorie" ),
			new ContainsAndAddLink( "First shipping method can't be international", "errori-ebay-primo-metodo-non-internazionale" ),
			new ContainsAndAddLink( "first shipping mode can not be international", "errori-ebay-primo-metodo-non-internazionale" ),			
			new MatchRegexpAndAddLink( "Error.*? 21916664.*", "errori-ebay-error-21916664" ),
			new MatchRegexpAndAddLink( "Error.*? 21919188.*", "errori-ebay-error-21919188" ),
			new MatchRegexpAndAddLink( "Error.*? 21920308.*", "errori-ebay-error-21920308" ),
			new MatchRegexpAndAddLink( "Error.*? 21919315.*", "errori-ebay-error-21919315" ),
			new MatchRegexpAndAddLink( "Error.*? 21919315.*", "errori-ebay-error-21919315" ),
			new ContainsAndAddLink( "First shipping method can't be international", "errori-ebay-primo-metodo-non-internazionale" ),
			new ContainsAndAddLink( "SC.BIZ.ILLEGAL_OPERATION", "errori-ebay-sottocategoria-altro" )
		
	);
	
	/**
	 * The 403 entry must appear verbatim, including its repeated 'HTTP error code' prefix, for the
	 * substring test to succeed.
	 */
	private static List<StringEnhancer> eprice = Arrays.asList(
			
			new ContainsAndAddLink( "The product linked to the new offer is different from the product linked to the existing offer", "errori-eprice-prodotto-censito-due-volte" ),
			new ContainsAndAddLink( "HTTP error code : Failed : HTTP error code : 403 - Forbidden", "errori-eprice-error-403" ),
			new ContainsAndAddLink( "product description is too short", "errori-eprice-descrizione-troppo-corta" ),
			new ContainsAndAddLink( "weight is required", "errori-eprice-peso-obbligatorio" )

	);
	
	/**
	 * The error identifiers are matched as substrings, so they can appear anywhere in the line.
	 */
	private static List<StringEnhancer> fnac = Arrays.asList(
			
			new ContainsAndAddLink( "ERR_190", "errori-fnac-ERROR-ERR_190" ),
			new ContainsAndAddLink( "ERR_026", "errori-fnac-ERROR-ERR_026" )
			
	);
	
	/**
	 * Entries containing '&eacute;' are compared literally, so the line must hold the entity text
	 * rather than the accented letter.
	 */
	private static List<StringEnhancer> rakuten_fr = Arrays.asList(
			
			new ContainsAndAddLink( "En cas d'autorisation d'un moyen d'exp&eacute;dition, il est obligatoire de renseigner le frais de port follower", "errori-rakuten-inserire-tariffa-aggiuntiva" ),
			new ContainsAndAddLink( "Le prix follower doit etre plus faible que le prix leader", "errori-rakuten-tariffe-aggiuntive-superiori" ),
			new ContainsAndAddLink( "L'alias est obligatoire pour les cr&eacute;ations de produit", "errori-rakuten-prodotto-inesistente" ),
			new ContainsAndAddLink( "customShipping - null", "errori-rakuten-customShipping-null" ),
			new ContainsAndAddLink( "Fichier pr&eacute;c&eacute;dent identique, pas de traitement", "errori-rakuten-dati-gia-inviati" )
			
	);
	
	/**
	 * Entries include the ' : ' spacing, so a line reading 'HTTP error code: 406', without the
	 * space, would not match.
	 */
	private static List<StringEnhancer> shopify = Arrays.asList(
			
			new ContainsAndAddLink( "HTTP error code : 406", "errori-shopify-http-error-code-406" ),
			new ContainsAndAddLink( "HTTP error code : 403", "errori-shopify-HTTP-error-code-403-forbidden" ),
			new ContainsAndAddLink( "HTTP error code : 502", "errori-shopify-http-error-code-502" ),
			new ContainsAndAddLink( "Unable to create variant cause Daily variant creation limit reached", "errori-shopify-limite-caricamento-giornaliero" )
			
	);
	
	/**
	 * 'name is not valid' and '400 - Bad Request' map to the same code, so either text gives the
	 * same result.
	 */
	private static List<StringEnhancer> prestashop = Arrays.asList(
			
			new ContainsAndAddLink( "Code 85", "errori-prestashop-ean13-non-valido" ),
			new ContainsAndAddLink( "Code 84", "errori-prestashop-bad-request-400-nome-non-valido" ),
			new ContainsAndAddLink( "name is not valid", "errori-prestashop-HTTP-error-code-400" ),
			new ContainsAndAddLink( "400 - Bad Request", "errori-prestashop-HTTP-error-code-400" )
			
	);
	
	/**
	 * Single-entry table that buildListOfEnhancer picks by marketplace code, not by the field's
	 * name.
	 */
	private static List<StringEnhancer> veldeza = List.of(
			
			new ContainsAndAddLink( "product_limit: limit exceeded", "errori-veldeza-superamento-limite-offerte" )
			
	);
	
	/**
	 * Also picked by a marketplace code that differs from the field's name.
	 */
	private static List<StringEnhancer> kaufland = List.of(
			
			new ContainsAndAddLink( "Parameter [item] is missing", "errori-kaufland-parameter-item-is-missing" )
			
	);
	

	/**
	 * Sets message_content_json to a new array. Each object in it has a 'line' text and, only for
	 * matched lines, a 'code'. Each matched line gets its own entry in input order, after any
	 * pending unmatched text is flushed.
	 */
	public void enhance( ListingView lv ) {
		
		String m = lv.getMessage_content();		
		// A null or empty message content returns early.
		if( m == null || "".equals( m ) ) {
			// message_content_json is not set in this case, so the view keeps whatever it held
			// before.
			return;
		}
		
		// Accepts both CRLF and LF breaks. String.split drops trailing empty strings, so a final
		// newline adds no empty line.
		String[] lines = m.split("\\r?\\n");
		ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
		
		// Built on every call, so the shop, channel and marketplace lookups run each time enhance
		// is called.
		List<StringEnhancer> listOfEnhancer = this.buildListOfEnhancer( lv );

		// consecutive unmatched lines are grouped into a single entry
		StringBuilder previousMessage = new StringBuilder();
		for( int i = 0; i < lines.length; i++) {
			String l = lines[i];
			
			boolean matched = false ;
			// Only the first enhancer that matches counts: its code is used and the break stops
			// further tests, so list order sets priority.
			for( StringEnhancer stringEnhancer : listOfEnhancer ){
				if ( ! stringEnhancer.match(l) ) {
					continue;
				}
				matched = true;
				
				// previousMessage is null right after a flush, which is why it is checked. Pending
				// unmatched text must be emitted before the matched line so the array stays in
				// input order.
				if ( previousMessage!= null && previousMessage.length() > 0 ) {
					ObjectNode logLine = JsonNodeFactory.instance.objectNode();
					logLine.put( "line", previousMessage.toString() );
					arrayNode.add( logLine );
					// Null records that the buffer was flushed, so the next unmatched line starts
					// a new builder.
					previousMessage = null;
				}
				
				ObjectNode logLine = JsonNodeFactory.instance.objectNode();
				logLine.put( "line", l );
				// getCode receives the same line that matched. For the table classes used here, it
				// returns the fixed code given at construction.
				logLine.put( "code", stringEnhancer.getCode(l) );
				arrayNode.add( logLine );
				break;
			}
			
			if ( ! matched ) {
				// After a flush, a new builder starts with no leading separator; otherwise each
				// line is joined to the buffer with a newline.
				if ( previousMessage == null ) {
					previousMessage = new StringBuilder();
				} else {
					previousMessage.append( "\n" );
				}
				previousMessage.append( l );
			}
		}
		
		// Emits unmatched text left after the last line, which would otherwise be lost when the
		// loop ends.
		if ( previousMessage!= null && previousMessage.length() > 0 ) {
			ObjectNode logLine = JsonNodeFactory.instance.objectNode();
			logLine.put( "line", previousMessage.toString() );
			arrayNode.add( logLine );
		}
		
		// Replaces any JSON set earlier on the view.
		lv.setMessage_content_json(arrayNode);
	}
	
	
	/**
	 * Returns a new list, so callers never touch the static tables. The list holds commons first,
	 * then at most one marketplace table chosen by exact marketplace code; an unrecognised code
	 * yields commons only.
	 */
	private List<StringEnhancer> buildListOfEnhancer( ListingView lv ) {
		
		ArrayList<StringEnhancer> res = new ArrayList<StringEnhancer>();
		
		res.addAll( commons );

		// Resolves shop, then channel, then marketplace through three DAO calls, each passing a
		// value read from the previous result.
		Shop shop = this.shopDAO.getShop( lv.getShop() );
		Channel channel = this.channelDAO.getChannel( shop.getChannel() );
		Marketplace marketplace = this.marketplaceDAO.getMarketplace( channel.getMarketplace() );

		// Comparisons use case-sensitive equals, so a code that differs only in case falls through
		// to commons alone.
		if (marketplace.getCode().equals("Aliexpress")) {
			res.addAll( aliExpress );
		} else if (marketplace.getCode().equals("Amazon")) {
			res.addAll( amazon );
		} else if (marketplace.getCode().equals("Cdiscount")) {
			res.addAll( cdiscount );
		} else if (marketplace.getCode().equals("Ebay")) {
			res.addAll( ebay );
		} else if (marketplace.getCode().equals("Eprice")) {
			res.addAll( eprice );
		} else if (marketplace.getCode().equals("Fnac")) {
			res.addAll( fnac );
		} else if (marketplace.getCode().equals("Rakuten_fr")) {
			res.addAll( rakuten_fr );
		} else if (marketplace.getCode().equals("Shopify")) {
			res.addAll( shopify );
		} else if (marketplace.getCode().equals("Prestashop")) {
			res.addAll( prestashop );
		} else if (marketplace.getCode().equals("Scaboo")) {
			res.addAll( veldeza );
		} else if (marketplace.getCode().equals("Real_de")) {
			res.addAll( kaufland );
		}
		
		return res;
	}
}
