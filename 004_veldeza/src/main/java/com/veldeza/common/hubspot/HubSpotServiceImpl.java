/*
 * Implements HubSpotService by passing each call to the static methods of Hubspot and turning
 * failures into unchecked exceptions. BaseException and every other RuntimeException are rethrown
 * unchanged. A checked exception is replaced by a RuntimeException whose message names the email
 * and the arguments of the call.
 */
package com.veldeza.common.hubspot;

import com.veldeza.common.Hubspot;
import com.veldeza.common.exception.BaseException;

import java.util.Map;

public class HubSpotServiceImpl implements HubSpotService{


    public void changeStatusAndProperties(String email, String newStatus, Map<String, Object> contactProperties, Long throttlingTO) {
        try{
            // throttlingTO is forwarded unchanged, so how it is used is decided inside Hubspot.
            Hubspot.changeStatusAndProperties(email, newStatus, contactProperties,throttlingTO);
        }catch (BaseException exc){
            throw exc;
        }catch (RuntimeException exc){
            throw exc;
        }catch(Exception exc){
            // Only the email, the new status and the property map go into the new exception's
            // message; throttlingTO is not included.
            throw new RuntimeException("error during changeStatusAndProperties for "+email+" setting new status "+newStatus+" with contactProperties "+contactProperties);
        }
    }

    public void updateProperties(String email, Map<String, Object> properties, Long throttlingTO){
        try {
            Hubspot.updateProperties(email, properties, throttlingTO);
        } catch (BaseException exc) {
            throw exc;
        } catch (RuntimeException exc) {
            throw exc;
        } catch (Exception e) {
            throw new RuntimeException("error during updateProperties for "+email+" with properties "+properties);
        }
    }

    public void changeStatus(String email, String newStatus ){
        try {
            Hubspot.changeStatus(email, newStatus);
        } catch (BaseException exc) {
            throw exc;
        } catch (RuntimeException exc) {
            throw exc;
        } catch (Exception e) {
            throw new RuntimeException("error during changeStatus for "+email+" setting new status "+newStatus);
        }
    }
}
