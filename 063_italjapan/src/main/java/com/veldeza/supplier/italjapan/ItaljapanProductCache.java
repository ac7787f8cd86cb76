/*
 * Gives cached access to the product listing stored in a company's catalog folder under the key
 * "products". The constructor resolves that folder from the company and catalog ids. Reads return
 * the stored file's stream and size, or null when nothing is stored yet.
 */
package com.veldeza.supplier.italjapan;

import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepository;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.supplier.italjapan.rest.ItaljapanProduct;
import com.veldeza.supplier.origin.OriginResult;
import com.veldeza.supplier.origin.cache.CacheItem;
import com.veldeza.supplier.origin.cache.CacheService;
import com.veldeza.supplier.origin.cache.CacheServiceImpl;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItaljapanProductCache {
    private static final Logger logger = LoggerFactory.getLogger(ItaljapanProductCache.class);

    private final CacheService cacheService;

    ItaljapanProductCache(long companyId, String catalogId, CompanyDataRepository companyDataRepository) {
        String companyRootFolderByCompanyId = CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(companyId);
        // The folder path is the company root, then "catalog", then the catalog id, so each
        // catalog has its own cache.
        CompanyDataFolder catalogDataFolder = companyDataRepository.resolveCompanyDataFolder(companyRootFolderByCompanyId, "catalog")
                .resolveFolder(catalogId);
        cacheService = new CacheServiceImpl(catalogDataFolder);
    }

    public OriginResult getCachedProducts() {
        Optional<CacheItem> products = cacheService.getCacheItem("products");
        if (products.isPresent()) {
            return toOriginResult(products.get());
        }
        // Callers must check for null, which means no cached listing exists.
        return null;
    }

    public OriginResult putProductsInCache(ProductsSupplier productsSupplier) {
        // The supplier fetches every product before anything is stored, under the same key that
        // getCachedProducts reads.
        return toOriginResult(cacheService.putCacheItem("products", toCSV(productsSupplier.get())));
    }

    private InputStream toCSV(List<ItaljapanProduct> products) {
        throw new NotImplementedException("Not yet implemented");
    }

    private OriginResult toOriginResult(CacheItem cacheItem) {
        CompanyDataFile filePath = cacheItem.getFilePath();
        long length = filePath.getSize();
        // Optional.get throws NoSuchElementException if the cached file has no readable stream.
        return new OriginResult(filePath.getInputStream().get(), length);
    }
}
