/*
 * Defines how callers get the parsed catalog index and a catalog's content: as a returned stream,
 * as a stream passed to a callback, or from a cache as a stream or file path.
 */
package com.veldeza.supplier.b2bhub;

import com.veldeza.supplier.b2bhub.B2bhubDriver.B2bhubCatalog;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

public interface B2bHubRest {
    List<B2bhubCatalogStructure> downloadB2bHubCatalogStructure();
    InputStream getB2bHubCatalogAsInputStream(
            B2bhubCatalog b2bhubCatalog);
    void consumeB2bHubCatalogAsInputStream(B2bhubCatalog b2bhubCatalog, Consumer<InputStream> consumer);
    InputStream getB2bHubCatalogAsInputStreamFromCache(
            B2bhubCatalog b2bhubCatalog);
    void consumeB2bHubCatalogFromCacheAsPath(B2bhubCatalogStructure b2bhubCatalog, Consumer<Path> consumer);

}
