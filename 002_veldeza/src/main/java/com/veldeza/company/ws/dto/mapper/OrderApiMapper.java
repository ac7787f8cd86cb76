/*
 * Builds the API-facing DTOs for orders by copying each order head and order row entity property
 * by property into its ApiDto. Lists are converted by two BaseMapper instances that wrap the
 * single-item methods. An export combines both: the head is converted and then handed to a
 * caller-supplied MapperEnrichments, which receives both the entity and the fresh DTO, and the
 * rows are converted as a list. Values are copied without formatting or lookup, unlike the
 * readable mappers that turn dates into strings. The private constructor leaves INSTANCE as the
 * only instance the shown code creates.
 */
package com.veldeza.company.ws.dto.mapper;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.dto.mapper.BaseMapper;
import com.veldeza.common.dto.mapper.MapperEnrichments;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.company.ws.api.dto.OrderExportApiDto;
import com.veldeza.company.ws.api.dto.Order_headApiDto;
import com.veldeza.company.ws.api.dto.Order_rowApiDto;

import java.util.List;

public class OrderApiMapper {

    public static final OrderApiMapper INSTANCE = new OrderApiMapper();

    /**
     * BaseMapper gets this method reference as its entity-to-DTO function and null as its second
     * argument, so only its toDto direction is used here. Field initializers run before the empty
     * constructor body, so both list mappers exist by the time INSTANCE is assigned.
     */
    private final BaseMapper<Order_row, Order_rowApiDto> orderRowApiDtoMapper = new BaseMapper<>(
            this::orderRowToApiDto, null
    );
    /**
     * Same arrangement for heads, wrapping orderHeadToApiDto.
     */
    private final BaseMapper<Order_head, Order_headApiDto> orderHeadApiDtoMapper = new BaseMapper<>(
            this::orderHeadToApiDto, null
    );

    private OrderApiMapper() {
    }

    /**
     * A null row maps to null; otherwise every property is copied directly. Nothing copies
     * properties by reflection, so a new column on Order_row and Order_rowApiDto needs its own
     * line here or it silently stays unset in the DTO.
     */
    public Order_rowApiDto orderRowToApiDto(Order_row row) {
        if (row == null) {
            return null;
        }

        Order_rowApiDto dto = new Order_rowApiDto();

        dto.setId(row.getId());
        dto.setOrder_head(row.getOrder_head());
        dto.setOrder_row_supplier(row.getOrder_row_supplier());
        dto.setSupplier(row.getSupplier());
        dto.setOrder_supplier_code(row.getOrder_supplier_code());
        dto.setCourier_code(row.getCourier_code());
        dto.setTracking(row.getTracking());
        dto.setFields_lock(row.getFields_lock());
        dto.setShipping_cost(row.getShipping_cost());
        dto.setShipping_code(row.getShipping_code());
        dto.setTransaction_id(row.getTransaction_id());
        dto.setProduct_id(row.getProduct_id());
        dto.setSku(row.getSku());
        dto.setEan(row.getEan());
        dto.setBrand(row.getBrand());
        dto.setMpn(row.getMpn());
        dto.setSku_parent(row.getSku_parent());
        dto.setTitle(row.getTitle());
        dto.setTitle_extra(row.getTitle_extra());
        dto.setQuantity(row.getQuantity());
        dto.setStock_unloaded(row.getStock_unloaded());
        dto.setPrice(row.getPrice());
        dto.setPrice_total(row.getPrice_total());
        dto.setPrice_discount_markup(row.getPrice_discount_markup());
        dto.setPrice_cost(row.getPrice_cost());
        dto.setRefund_price(row.getRefund_price());
        dto.setRefund_date(row.getRefund_date());
        dto.setRefund_reason(row.getRefund_reason());
        dto.setShipping_price(row.getShipping_price());
        dto.setShipping_insurance_price(row.getShipping_insurance_price());
        dto.setDate_shipping(row.getDate_shipping());
        dto.setShipping_note(row.getShipping_note());
        dto.setCod_price(row.getCod_price());
        dto.setMarketplace_fee(row.getMarketplace_fee());
        dto.setWeight(row.getWeight());
        dto.setNote(row.getNote());
        dto.setVat_perc(row.getVat_perc());
        dto.setImage_url(row.getImage_url());
        dto.setCategory_id(row.getCategory_id());
        dto.setCategory_name(row.getCategory_name());
        dto.setDate_payment(row.getDate_payment());
        dto.setProduct_info(row.getProduct_info());
        dto.setOn_demand_date(row.getOn_demand_date());
        dto.setCreated(row.getCreated());
        dto.setModified(row.getModified());
        dto.setRefund_supplier_quantity(row.getRefund_supplier_quantity());
        dto.setRefund_marketplace_fee(row.getRefund_marketplace_fee());
        dto.setProduct_tax(row.getProduct_tax());
        dto.setNo_vat(row.getNo_vat());

        return dto;
    }

    /**
     * Copies the head properties one to one, including status and status_old as stored. The buyer
     * fields ending in _dd are copied separately from the plain buyer fields, so both sets reach
     * the DTO unchanged; a null head maps to null.
     */
    public Order_headApiDto orderHeadToApiDto(Order_head entity) {
        if (entity == null) {
            return null;
        }

        Order_headApiDto dto = new Order_headApiDto();

        dto.setId(entity.getId());
        dto.setShop(entity.getShop());
        dto.setCustomer(entity.getCustomer());
        dto.setCourier(entity.getCourier());
        dto.setCode(entity.getCode());
        dto.setCode_number(entity.getCode_number());
        dto.setMarketplace_code(entity.getMarketplace_code());
        dto.setChannel_code(entity.getChannel_code());
        dto.setCourier_code(entity.getCourier_code());
        dto.setShipping_code(entity.getShipping_code());
        dto.setInsurance_code(entity.getInsurance_code());
        dto.setPayment_code(entity.getPayment_code());
        dto.setSupplier_code(entity.getSupplier_code());
        dto.setBuyer_loc_place(entity.getBuyer_loc_place());
        dto.setBuyer_loc_place_dd(entity.getBuyer_loc_place_dd());
        dto.setMerchant_id(entity.getMerchant_id());
        dto.setFields_lock(entity.getFields_lock());
        dto.setDate_order(entity.getDate_order());
        dto.setReference_1(entity.getReference_1());
        dto.setReference_2(entity.getReference_2());
        dto.setBuyer_user_id(entity.getBuyer_user_id());
        dto.setBuyer_checkout_message(entity.getBuyer_checkout_message());
        dto.setBuyer_email(entity.getBuyer_email());
        dto.setBuyer_token(entity.getBuyer_token());
        dto.setShipping_price(entity.getShipping_price());
        dto.setShipping_insurance_price(entity.getShipping_insurance_price());
        dto.setMarketplace_fee(entity.getMarketplace_fee());
        dto.setPaypal_fee(entity.getPaypal_fee());
        dto.setShipped_by_marketplace(entity.getShipped_by_marketplace());
        dto.setIs_prime(entity.getIs_prime());
        dto.setCod_cash_only(entity.getCod_cash_only());
        dto.setCod_option(entity.getCod_option());
        dto.setCod_price(entity.getCod_price());
        dto.setPrice_discount_markup(entity.getPrice_discount_markup());
        dto.setBuyer_name(entity.getBuyer_name());
        dto.setBuyer_address1(entity.getBuyer_address1());
        dto.setBuyer_address2(entity.getBuyer_address2());
        dto.setBuyer_zip(entity.getBuyer_zip());
        dto.setBuyer_city(entity.getBuyer_city());
        dto.setBuyer_province(entity.getBuyer_province());
        dto.setBuyer_country(entity.getBuyer_country());
        dto.setBuyer_latitude(entity.getBuyer_latitude());
        dto.setBuyer_longitude(entity.getBuyer_longitude());
        dto.setBuyer_phone(entity.getBuyer_phone());
        dto.setBuyer_fax(entity.getBuyer_fax());
        dto.setBuyer_mobile(entity.getBuyer_mobile());
        dto.setBuyer_fiscal_code(entity.getBuyer_fiscal_code());
        dto.setBuyer_vat(entity.getBuyer_vat());
        dto.setCurrency(entity.getCurrency());
        dto.setPrice(entity.getPrice());
        dto.setStatus(entity.getStatus());
        dto.setStatus_old(entity.getStatus_old());
        dto.setStatus_message(entity.getStatus_message());
        dto.setDate_payment(entity.getDate_payment());
        dto.setDate_shipping(entity.getDate_shipping());
        dto.setWeight(entity.getWeight());
        dto.setTracking(entity.getTracking());
        dto.setNote(entity.getNote());
        dto.setPayment_note(entity.getPayment_note());
        dto.setBuyer_name_dd(entity.getBuyer_name_dd());
        dto.setBuyer_address1_dd(entity.getBuyer_address1_dd());
        dto.setBuyer_address2_dd(entity.getBuyer_address2_dd());
        dto.setBuyer_zip_dd(entity.getBuyer_zip_dd());
        dto.setBuyer_city_dd(entity.getBuyer_city_dd());
        dto.setBuyer_province_dd(entity.getBuyer_province_dd());
        dto.setBuyer_country_dd(entity.getBuyer_country_dd());
        dto.setBuyer_latitude_dd(entity.getBuyer_latitude_dd());
        dto.setBuyer_longitude_dd(entity.getBuyer_longitude_dd());
        dto.setBuyer_phone_dd(entity.getBuyer_phone_dd());
        dto.setBuyer_fax_dd(entity.getBuyer_fax_dd());
        dto.setBuyer_mobile_dd(entity.getBuyer_mobile_dd());
        dto.setShipping_note(entity.getShipping_note());
        dto.setPaypal_transaction_id(entity.getPaypal_transaction_id());
        dto.setBilled(entity.getBilled());
        dto.setTags(entity.getTags());
        dto.setCourier_info(entity.getCourier_info());
        dto.setProblem_description(entity.getProblem_description());
        dto.setShipping_cost(entity.getShipping_cost());
        dto.setFeedbacks(entity.getFeedbacks());
        dto.setFeedbacks_date(entity.getFeedbacks_date());
        dto.setContent_type(entity.getContent_type());
        dto.setHidden(entity.getHidden());
        dto.setMarketplace_country(entity.getMarketplace_country());
        dto.setAgent(entity.getAgent());
        dto.setBuyer_invoice_ecode(entity.getBuyer_invoice_ecode());
        dto.setBuyer_pec(entity.getBuyer_pec());
        dto.setDate_last_ship(entity.getDate_last_ship());
        dto.setDate_last_delivery(entity.getDate_last_delivery());
        dto.setCreated(entity.getCreated());
        dto.setModified(entity.getModified());
        dto.setIs_b2b(entity.getIs_b2b());
        dto.setBilling_info(entity.getBilling_info());
        dto.setForce_profit_loss_calculation(entity.getForce_profit_loss_calculation());
        dto.setTotal_tax(entity.getTotal_tax());
        dto.setReservation(entity.getReservation());

        return dto;
    }

    /**
     * The enrichment runs after the plain copy, so it can overwrite or add to anything
     * orderHeadToApiDto set. mapperEnrichments is called unconditionally, so it must not be null.
     * When entity is null, apply still runs with a null entity and a null DTO, and this method
     * returns null.
     */
    public Order_headApiDto orderHeadToApiDtoEnriched(Order_head entity, MapperEnrichments<Order_head, Order_headApiDto> mapperEnrichments) {
        var dto = orderHeadToApiDto(entity);
        mapperEnrichments.apply(entity, dto);
        return dto;
    }

    /**
     * Delegates to the BaseMapper built around orderRowToApiDto, so handling of null or empty
     * lists is whatever BaseMapper.toDto does.
     */
    public List<Order_rowApiDto> orderRowToApiDtoList(List<Order_row> entities) {
        return orderRowApiDtoMapper.toDto(entities);
    }

    /**
     * Same delegation for heads, through the BaseMapper wrapping orderHeadToApiDto.
     */
    public List<Order_headApiDto> orderHeadToApiDtoList(List<Order_head> entities) {
        return orderHeadApiDtoMapper.toDto(entities);
    }

    /**
     * The head is mapped and enriched first. Then the rows are mapped through the list mapper and
     * passed through CommonUtils.emptyIfNull before being stored. Nothing here checks that the
     * rows belong to orderHead, so the caller must supply a matching pair.
     */
    public OrderExportApiDto mapOrderExportApi(Order_head orderHead, List<Order_row> orderRows, MapperEnrichments<Order_head, Order_headApiDto> headEnrichments) {
        var exportDto = new OrderExportApiDto();
        exportDto.setHead(orderHeadToApiDtoEnriched(orderHead, headEnrichments));
        exportDto.setRows(CommonUtils.emptyIfNull(orderRowToApiDtoList(orderRows)));
        return exportDto;
    }
}
