/*
 * Audits field-level changes to an entity saved through a method annotated with EntityLogging.
 * Before the call it takes the first argument as the new entity. It picks the master or company
 * DAO by the entity's table type, reads the id through a reflective getId and loads the stored
 * copy. After the call, whether it returned or threw, TrackChangeProcessor compares the two
 * objects. If any field differs, persistLog writes one entity_logging event with company,
 * subscription status, login-as flag and an old -> new string for each field. Lookup and audit
 * failures are logged and do not affect the wrapped call.
 */
package com.veldeza.ws.aspects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.annotation.TrackChangeProcessor;
import com.veldeza.common.dao.BaseDaoGeneric;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.company.CompanyTable;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.MasterTable;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.annotations.EntityLogging;
import com.veldeza.ws.audit.EventService;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDataEntityLogging;
import com.veldeza.ws.dto.AuditDto;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class EntityLoggingAspect {
	
	private static final Logger logger = LoggerFactory.getLogger(EntityLoggingAspect.class.getName());
	
	@Autowired
	private SessionManager session;	
    
    @Autowired
	private EventService eventService;
    
    /**
     * Read-only master DAO, selected by qualifier and used only to load the stored copy of master
     * entities.
     */
    @SuppressWarnings("rawtypes")
    @Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDAO_ro;
    
	@Autowired
	private CompanyBaseDao companyBaseDao;
	    
	@Autowired
	private WebCommonUtils commonUtils;
    
    @Around("@annotation(entityLogging)")
    public Object logChanges(final ProceedingJoinPoint pjp, final EntityLogging entityLogging) throws Throwable {
        Object[] args = pjp.getArgs();
        Object newObj = (args.length > 0) ? args[0] : null;
        // The stored copy is read before proceed because the wrapped method may persist newObj,
        // and a later read would then return the new state.
        Object oldObj = (newObj != null) ? getPreviousObject(newObj) : null;
        
        Object result = null;
        Throwable thrown = null;
        try {
            result = pjp.proceed();
            return result;
            
        } catch (final Throwable t) {
            thrown = t;
            throw t;
        } finally {
        	try {
            	// Nothing is audited when there is no argument or no stored copy was found, for
            	// example for an entity whose getId returns null.
            	if (oldObj != null && newObj != null) {
            		 Map<String, Object[]> changes = TrackChangeProcessor.trackChanges(oldObj, newObj);
            		 // An unchanged entity produces no audit event.
            		 if(!changes.isEmpty()) {
            			 persistLog(pjp, oldObj, newObj, changes);
            		 }
                }
            	
            } catch (final Exception e) {
                logger.error("Error on entity logging aspect management", e);
            }
        }
    }

    @SuppressWarnings({ "unchecked" })
    private <T> T getPreviousObject(T newObj) {
        BaseDaoGeneric<T> dao = resolveDao(newObj);
        if (dao == null) {
            return null;
        }

        Long entityId = extractId(newObj);
        if (entityId == null) {
            return null;
        }

        try {
            return dao.getItem(entityId, (Class<T>) newObj.getClass());
        } catch (Exception e) {
        	logger.error("Unable to get item for ID {} ", entityId, e);
            return null;
        }
    }

    private Long extractId(Object obj) {
        try {
            // Expects a public no-argument getId returning Long; any other return type fails the
            // cast and yields null after logging.
            Method getId = obj.getClass().getMethod("getId");
            return (Long) getId.invoke(obj);
        } catch (Exception e) {
        	logger.error("Unable to extract ID from " + obj.getClass().getName(), e);
            return null;
        }
    }

    private void persistLog(final ProceedingJoinPoint pjp, Object oldObj, Object newObj, Map<String, Object[]> changes) {
        // A null session company fails here, and logChanges catches and logs that exception.
        Company company = session.getCompany();
        
        ObjectNode setting = company.getSetting();
		SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
		
        String objectName = oldObj.getClass().getSimpleName();
        String objectId = String.valueOf(extractId(newObj));
        AuditDataEntityLogging auditData =
                new AuditDataEntityLogging();
        auditData.setObject_id(objectId);
        auditData.setObject_name(objectName);
        auditData.setSubscriptionStatus(subscription.getStatus());
        auditData.setLogin_as(commonUtils.isLoginAs());
        auditData.setDemo(company.getDemo());
        
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode fieldsChanged = mapper.createObjectNode();
		// Each change array holds the old value at index 0 and the new one at 1, so a change [3,
		// 5] is stored as "3 -> 5".
		changes.entrySet().forEach(e -> {
			Object[] arr = e.getValue();
			fieldsChanged.put(e.getKey(), arr[0] + " -> " + arr[1]);
		});
		auditData.setChanges(fieldsChanged);
		
		final String requestId = MDC.get("HASH");
		final String methodName = MethodSignature.class
				.cast((MethodSignature)pjp.getSignature())
				.getMethod()
				.getName();
        
		AuditDto audit = new AuditDto();
		// A login-as session is attributed to the previous admin account, as in AuditableAspect.
		audit.setAccount(commonUtils.isLoginAs() ?
								session.getPreviousAdminAccount().getId():
								session.getAccount().getId());
		audit.setCompany(company.getId());
		audit.setRequest_id(requestId);
		// Operation is the bare method name, unlike the Class.method form used by
		// HttpLoggingAspect.
		audit.setOperation(methodName);
		audit.setTimestamp(new Date());
		audit.setType(AuditTypeEnum.entity_logging);
		audit.setData(new ObjectMapper().convertValue(auditData, ObjectNode.class));

		eventService.create(audit);
    }
    
    @SuppressWarnings("unchecked")
    private <T> BaseDaoGeneric<T> resolveDao(T obj) {
        if (obj instanceof MasterTable) {
            return (BaseDaoGeneric<T>) masterBaseDAO_ro;
        } else if (obj instanceof CompanyTable) {
            return (BaseDaoGeneric<T>) companyBaseDao;
        }
        return null;
    }    
}
