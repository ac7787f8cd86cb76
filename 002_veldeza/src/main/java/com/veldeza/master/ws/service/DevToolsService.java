/*
 * Support operations for a channel and an order: fetching couriers and shipping methods from the
 * channel's marketplace driver, mapping channel couriers to internal courier codes, storing those
 * mappings and shippings, and reading an order's shipping, billing and supplier data as readable
 * DTOs. Each method catches any exception, logs it, and rethrows a WebBaseException wrapping a
 * "DEVTOOLS" BaseException. The courier and shipping methods use HttpStatus.OK for that, the three
 * readers INTERNAL_SERVER_ERROR. mapChannelCouriers builds on downloadChannelCouriers. Methods run
 * in REQUIRED transactions on "sr_master_txManager".
 */
package com.veldeza.master.ws.service;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Channel_value_map;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.company.ws.dao.Billing_infoDAO;
import com.veldeza.company.ws.dao.Order_head_supplierDAO;
import com.veldeza.company.ws.dao.Shipping_infoDAO;
import com.veldeza.company.ws.dto.Billing_infoReadableDto;
import com.veldeza.company.ws.dto.DevToolsDto;
import com.veldeza.company.ws.dto.Order_head_supplierReadableDto;
import com.veldeza.company.ws.dto.Shipping_infoReadableDto;
import com.veldeza.company.ws.dto.mapper.Billing_infoMapper;
import com.veldeza.company.ws.dto.mapper.Order_head_supplierMapper;
import com.veldeza.company.ws.dto.mapper.Shipping_infoMapper;
import com.veldeza.company.ws.service.CourierService;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.master.ws.dao.Channel_shippingDAO;
import com.veldeza.master.ws.dao.Channel_value_mapDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service 
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class DevToolsService {

    private static final Logger logger = LoggerFactory.getLogger(DevToolsService.class.getName());

    @Autowired 
    private MarketplaceDAO marketplaceDao;

    @Autowired 
    private CourierService courierService;

    @Autowired
    private Channel_value_mapDAO channelValueMapDao;

    @Autowired 
    private Channel_shippingDAO channelShippingDao;

    @Autowired
    private Shipping_infoDAO shipping_infoDAO;
    
    @Autowired
    private Billing_infoDAO billing_infoDAO;
    
    @Autowired
    private Order_head_supplierDAO order_head_supplierDAO;
    
    /**
     * The driver is resolved per channel id and its courier list is returned unchanged.
     */
    public List<Courier> downloadChannelCouriers(Long channel_id)throws WebBaseException {
        try {
            MarketplaceDriver driver = marketplaceDao.getDriverInstanceForChannel(channel_id);
            List<Courier> couriers = driver.getCouriersAvailable();
            return couriers;
        } catch (Exception ex) {
            // A BaseException contributes its original message, and any other exception its
            // localized message; the same choice is repeated in every catch block below.
            String msg = (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
            logger.error("DevToolsService.downloadChannelCouriers - error downloading couriers: " + msg, ex);
            throw new WebBaseException(HttpStatus.OK, new BaseException("DEVTOOLS", "sr_company_ws.error.devtools", msg, ex));
        }
    }

    public List<Channel_value_map> mapChannelCouriers(Long channel_id) throws WebBaseException {
        // Called outside the try, so a download failure propagates already wrapped and is not
        // logged or wrapped a second time here.
        List<Courier> chCouriers = downloadChannelCouriers(channel_id);
        try {
            List<Channel_value_map> chValueMap = new ArrayList<>();
            List<Courier> srCouriers = courierService.getAllCouriers();
            if (CollectionUtils.isNotEmpty(srCouriers)) {
                // Internal couriers are keyed by code; two internal couriers sharing a code make
                // toMap throw IllegalStateException, which the catch below turns into a
                // WebBaseException.
                Map<String, Courier> srCouriersMap = srCouriers.stream().collect(Collectors.toMap(Courier::getCode, Function.identity()));
                // When the internal courier list is empty this block is skipped and an empty list
                // is returned, even if the channel reported couriers.
                chCouriers.stream().forEach(c -> {
                    Channel_value_map m = new Channel_value_map();
                    m.setChannel(channel_id);
                    m.setObject_type("courier");
                    m.setRelated_data("");
                    m.setChannel_code(c.getCode());
                    // The map key is each internal courier's own code, so a match yields the same
                    // string as the channel code: a channel code "ABC" gives code "ABC" in either
                    // branch.
                    if (srCouriersMap.containsKey(c.getCode())) {
                        m.setCode(srCouriersMap.get(c.getCode()).getCode());
                    } else {
                        m.setCode(c.getCode());
                    }

                    chValueMap.add(m);
                });
            }

            return chValueMap;
        } catch (Exception ex) {
            String msg = (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
            logger.error("DevToolsService.createChannelCouriers - error creting channel couriers: " + msg, ex);
            throw new WebBaseException(HttpStatus.OK, new BaseException("DEVTOOLS", "sr_company_ws.error.devtools", msg, ex));
        }
    }

    /**
     * Each incoming mapping has its channel and object type overwritten, so the stored rows always
     * belong to the channel in the path whatever the DTO carried. A null mapping list fails here
     * and is wrapped like any other error.
     */
    public void saveChannelCouriers(Long channel_id, DevToolsDto dto) {
        try {
            dto.getMappedCouriers().forEach(c -> {
                c.setChannel(channel_id);
                c.setObject_type(Channel_value_map.TYPE.courier.toString());
            });
            // The whole list is inserted in one call after every element has been stamped.
            channelValueMapDao.insert(dto.getMappedCouriers());
        } catch (Exception ex) {
            String msg = (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
            logger.error("DevToolsService.saveChannelCouriers - error saving channel couriers: " + msg, ex);
            throw new WebBaseException(HttpStatus.OK, new BaseException("DEVTOOLS", "sr_company_ws.error.devtools", msg, ex));
        }
    } 

    /**
     * Shipping methods come straight from the channel's marketplace driver, are tagged with the
     * channel id, and are inserted as one batch.
     */
    public void saveChannelShippings(Long channel_id) {
        try {
            MarketplaceDriver driver = marketplaceDao.getDriverInstanceForChannel(channel_id);
            List<Channel_shipping> shippings = driver.getChannelsShippingAvailable();
            shippings.forEach(o -> o.setChannel(channel_id));
            channelShippingDao.insert(shippings);
            return;
        } catch (Exception ex) {
            String msg = (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
            logger.error("DevToolsService.saveChannelShippings - error saving channel shippings: " + msg, ex);
            throw new WebBaseException(HttpStatus.OK, new BaseException("DEVTOOLS", "sr_company_ws.error.devtools", msg, ex));
        }
    }

    /**
     * Looks up the single shipping record for the given order head id and maps it to its readable
     * form.
     */
    public Shipping_infoReadableDto getShippingInfo(Long orderId) {
        try {
            return Shipping_infoMapper.INSTANCE.toReadableDto(shipping_infoDAO.getShippingByOrderHead(orderId));
        } catch (Exception ex) {
            String msg = (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
            logger.error("DevToolsService.getShippingInfo - error retrieving shipping info: " + msg, ex);
            // Unlike the courier and shipping methods above, the three read methods report
            // failures as INTERNAL_SERVER_ERROR.
            throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, new BaseException("DEVTOOLS", "sr_company_ws.error.devtools", msg, ex));
        }
    }

    /**
     * An order head can have several billing records, so this returns the mapped list rather than
     * a single DTO.
     */
    public List<Billing_infoReadableDto> getBillingInfo(Long orderId) {
        try {
            return Billing_infoMapper.INSTANCE.toReadableDtoList(billing_infoDAO.getBillingByOrderHead(orderId));
        } catch (Exception ex) {
            String msg = (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
            logger.error("DevToolsService.getBillingInfo - error retrieving billing info: " + msg, ex);
            throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, new BaseException("DEVTOOLS", "sr_company_ws.error.devtools", msg, ex));
        }
    }

    /**
     * Looks up the supplier record for the given order head id and maps it to a readable DTO.
     */
    public Order_head_supplierReadableDto getOrderHeadSupplier(Long orderId) {
        try {
            return Order_head_supplierMapper.INSTANCE.toReadableDto(order_head_supplierDAO.getOrderHeadSupplierByOrderHead(orderId));
        } catch (Exception ex) {
            String msg = (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
            logger.error("DevToolsService.getOrderHeadSupplier - error retrieving order head supplier: " + msg, ex);
            throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, new BaseException("DEVTOOLS", "sr_company_ws.error.devtools", msg, ex));
        }
    }    
}
