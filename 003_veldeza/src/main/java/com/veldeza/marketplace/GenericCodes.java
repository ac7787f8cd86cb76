/*
 * Resolves two placeholder strings for the current channel code: the phrase used where a product
 * identifier does not apply, in the channel's language, and a generic brand name. Both come from
 * lookup tables built fresh in every constructor call over the same 27 channel codes. The code is
 * read once from the credential bundle's channel, and getUnavailableProductIdentifierList returns
 * every distinct phrase regardless of channel.
 */
package com.veldeza.marketplace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GenericCodes {
	protected String channelCode;
	
	/**
	 * Maps a channel code to the phrase for a missing identifier; codes sharing a language share a
	 * phrase, e.g. Austria, Germany and Switzerland all map to Nicht zutreffend.
	 */
	protected HashMap<String,String> unavailableProductIdentifiers;
	protected HashMap<String,String> genericBrandIdentifiers;
	
	public GenericCodes(CredentialBundle credentialBundle) {
		// The bundle and its channel must be non-null, or this throws NullPointerException; later
		// changes to the channel's code are not seen.
		channelCode = credentialBundle.channel.getChannel_code();
		unavailableProductIdentifiers = new HashMap<String,String>();
		unavailableProductIdentifiers.put("Australia", "Does not apply");
		unavailableProductIdentifiers.put("Austria", "Nicht zutreffend");
		unavailableProductIdentifiers.put("Belgium_Dutch", "Niet van toepassing");
		unavailableProductIdentifiers.put("Belgium_French", "Non applicable");
		unavailableProductIdentifiers.put("Canada", "Does not apply");
		unavailableProductIdentifiers.put("CanadaFrench", "Non applicable");
		unavailableProductIdentifiers.put("China", "Does not apply");
		unavailableProductIdentifiers.put("CustomCode", "Does not apply");
		unavailableProductIdentifiers.put("eBayMotors", "Does not apply");
		unavailableProductIdentifiers.put("France", "Non applicable");
		unavailableProductIdentifiers.put("Germany", "Nicht zutreffend");
		unavailableProductIdentifiers.put("HongKong", "Does not apply");
		unavailableProductIdentifiers.put("India", "Does not apply");
		unavailableProductIdentifiers.put("Ireland", "Does not apply");
		unavailableProductIdentifiers.put("Italy", "Non applicabile");
		unavailableProductIdentifiers.put("Malaysia", "Does not apply");
		unavailableProductIdentifiers.put("Netherlands", "Niet van toepassing");
		unavailableProductIdentifiers.put("Philippines", "Does not apply");
		unavailableProductIdentifiers.put("Poland", "Nie dotyczy");
		unavailableProductIdentifiers.put("Russia", "Does not apply");
		unavailableProductIdentifiers.put("Singapore", "Does not apply");
		unavailableProductIdentifiers.put("Spain", "No aplicable");
		unavailableProductIdentifiers.put("Sweden", "Does not apply");
		unavailableProductIdentifiers.put("Switzerland", "Nicht zutreffend");
		unavailableProductIdentifiers.put("Taiwan", "Does not apply");
		unavailableProductIdentifiers.put("UK", "Does not apply");
		unavailableProductIdentifiers.put("US", "Does not apply");
		
		// Every one of the 27 codes maps to the same brand string, so the lookup only
		// distinguishes known codes from unknown ones.
		genericBrandIdentifiers = new HashMap<>();
		genericBrandIdentifiers.put("Australia", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Austria", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Belgium_Dutch", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Belgium_French", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Canada", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("CanadaFrench", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("China", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("CustomCode", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("eBayMotors", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("France", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Germany", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("HongKong", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("India", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Ireland", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Italy", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Malaysia", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Netherlands", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Philippines", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Poland", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Russia", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Singapore", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Spain", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Sweden", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Switzerland", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("Taiwan", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("UK", "- Senza marca/Generico -");
		genericBrandIdentifiers.put("US", "- Senza marca/Generico -");
	}
	
	public Set<String> getUnavailableProductIdentifierList() {
		// Duplicates collapse: the 27 entries hold 7 distinct phrases, so the set has 7 members. A
		// new set is returned on each call, so changes to it do not touch the table.
		return new HashSet<String>(unavailableProductIdentifiers.values());
	}
	
	public String getUnavailableProductIdentifier() {
		// Exact, case-sensitive match on the channel code: Spain gives No aplicable, while spain
		// or any code not in the table gives null.
		return unavailableProductIdentifiers.get(channelCode);
	}
	
	public String getGenericBrandIdentifiers() {
		// Same lookup rule as above: any listed code returns the single brand string, and an
		// unlisted or differently cased code returns null.
		return genericBrandIdentifiers.get(channelCode);
	}
}
