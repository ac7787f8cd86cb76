/*
 * Produces ProductLibraryApiDto objects from Product entities, copying only a catalog-style subset
 * of properties: ASIN, EAN and ISBN, three catalog categories, brand, MPN, title, description,
 * nine image URLs, weight with its unit, and delivery days. List conversion goes through a
 * BaseMapper that wraps the single-item method. The private constructor leaves INSTANCE as the
 * only instance the shown code creates.
 */
package com.veldeza.company.ws.dto.mapper;

import com.veldeza.common.dto.mapper.BaseMapper;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.company.ws.api.dto.ProductLibraryApiDto;

import java.util.List;

public class ProductApiMapper {
    public static final ProductApiMapper INSTANCE = new ProductApiMapper();

    /**
     * Only the entity-to-DTO function is supplied; the second constructor argument is null, so
     * only BaseMapper's toDto direction is used.
     */
    private final BaseMapper<Product, ProductLibraryApiDto> productLibraryApiDtoMapper = new BaseMapper<>(
            this::productToLibraryApiDto, null
    );

    private ProductApiMapper() {
    }

    /**
     * A null product maps to null. Values are assigned directly with no conversion, and any
     * property not listed here stays unset on the DTO.
     */
    public ProductLibraryApiDto productToLibraryApiDto(Product entity) {
        if (entity == null) {
            return null;
        }

        var dto = new ProductLibraryApiDto();

        dto.setAsin(entity.getAsin());
        dto.setEan(entity.getEan());
        dto.setIsbn(entity.getIsbn());
        dto.setCatalog_category1(entity.getCatalog_category1());
        dto.setCatalog_category2(entity.getCatalog_category2());
        dto.setCatalog_category3(entity.getCatalog_category3());
        dto.setBrand(entity.getBrand());
        dto.setMpn(entity.getMpn());
        dto.setTitle(entity.getTitle());
        dto.setDescription(entity.getDescription());
        dto.setUrl_image1(entity.getUrl_image1());
        dto.setUrl_image2(entity.getUrl_image2());
        dto.setUrl_image3(entity.getUrl_image3());
        dto.setUrl_image4(entity.getUrl_image4());
        dto.setUrl_image5(entity.getUrl_image5());
        dto.setUrl_image6(entity.getUrl_image6());
        dto.setUrl_image7(entity.getUrl_image7());
        dto.setUrl_image8(entity.getUrl_image8());
        dto.setUrl_image9(entity.getUrl_image9());
        dto.setWeight_um(entity.getWeight_um());
        dto.setWeight(entity.getWeight());
        dto.setDelivery_days(entity.getDelivery_days());

        return dto;
    }

    /**
     * Handling of null and empty lists is whatever BaseMapper.toDto does with the wrapped
     * productToLibraryApiDto.
     */
    public List<ProductLibraryApiDto> productToLibraryApiDtoList(List<Product> entities) {
        return productLibraryApiDtoMapper.toDto(entities);
    }


}
