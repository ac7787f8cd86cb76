/*
 * Implements HubSpotService without any remote call. It only logs each request at warn level with
 * all its arguments, so callers run unchanged without contacting HubSpot.
 */
package com.veldeza.common.hubspot;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubSpotServiceDummy implements HubSpotService{
    private final static Logger logger = LoggerFactory.getLogger(HubSpotServiceDummy.class);


    @Override
    public void changeStatusAndProperties(String email, String newStatus, Map<String, Object> contactProperties, Long throttlingTO) {
        // The whole property map is logged, so every contact property appears in the log output.
        logger.warn("DUMMY changeStatusAndProperties for {} {} {} {}",email, newStatus, contactProperties,throttlingTO);

    }

    @Override
    public void updateProperties(String email, Map<String, Object> properties, Long throttlingTO) {
        logger.warn("DUMMY updateProperties for {} {} {}",email, properties, throttlingTO);
    }

    @Override
    public void changeStatus(String email, String newStatus) {
        logger.warn("DUMMY changeStatus for {} {}",email, newStatus);
    }
}
