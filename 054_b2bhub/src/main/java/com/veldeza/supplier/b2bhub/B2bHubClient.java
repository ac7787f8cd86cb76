/*
 * Declares how to fetch the b2bhub catalog index as CSV lines and a single catalog's archived
 * content as a stream handed to a callback, with a small wrapper carrying that stream.
 */
package com.veldeza.supplier.b2bhub;

import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.supplier.b2bhub.B2bhubDriver.B2bhubCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface B2bHubClient {
    List<String> getB2bHubCatalogCsvRows();
    <T> T getRemoteB2bHubCatalogAsInputStream(
            B2bhubCatalog b2bhubCatalog, MarketplaceDriver.CheckedFunction<RemoteB2bHubCatalog, T, IOException> consumer);
    void consumeRemoteB2bHubCatalogAsInputStream(B2bhubCatalog catalogFileName,
                                                 MarketplaceDriver.CheckedConsumer<B2bHubClient.RemoteB2bHubCatalog, IOException> consumer);

    /**
     * B2bHubClientImpl closes the zip-backed stream once the callback returns, so the callback
     * must read it completely before returning.
     */
    class RemoteB2bHubCatalog {

        private final InputStream is;

        public RemoteB2bHubCatalog(InputStream is) {
            this.is=is;
        }

        public InputStream getInputStream() {
            return is;
        }

    }
}
