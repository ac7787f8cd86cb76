/*
 * Chooses a B2biresProtocol implementation from the system bundle's remote exchange settings.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.supplier.SystemBundleSupplier;

public class B2biresProtocolFactory {
	
	public static B2biresProtocol getInstance( SystemBundleSupplier sb, int connectTimeout, int communicationTimeout, CompanyDataFolder companyDataFolder) {
		// The match against the http constant ignores case, so HTTP also selects the REST
		// endpoint. Any other protocol falls through to FTP, which is built from the bundle alone
		// and gets neither timeout.
		if( SystemBundleSupplier.URIProtocol.http.toString().compareToIgnoreCase(sb.getExchangeFile().getRemote().getProtocol()) == 0 ) {
			B2biresRestEndpointImpl res = new B2biresRestEndpointImpl(sb.getExchangeFile().getRemote().getUsername(), sb.getExchangeFile().getRemote().getPassword(), companyDataFolder, sb.getDebugMode());
			res.setConnectTimeout(connectTimeout);
			res.setSocketTimeout(communicationTimeout);
			return res;
		}
		return new B2biresFTP( sb );
	}

}
