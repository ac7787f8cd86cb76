/*
 * Contract for updating a contact identified by email address: its status, its properties, or
 * both; throttlingTO is passed on to implementations.
 */
package com.veldeza.common.hubspot;

import java.util.Map;

public interface HubSpotService {

    public void changeStatusAndProperties(String email, String newStatus, Map<String, Object> contactProperties, Long throttlingTO);

    public void updateProperties(String email, Map<String, Object> properties, Long throttlingTO);

    public void changeStatus(String email, String newStatus );

}
