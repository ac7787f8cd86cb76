/*
 * Manages the services a company subscribes to, inside the master-database transaction. Deletion
 * checks that the service belongs to the session account's company. It refuses the base service
 * and services with pending debits, then clears payment data before removing the row. Upsert
 * normalizes the record, then either updates it (rebuilding installments when PaymentUtils says
 * so) or inserts it (creating a payment plan). Both paths then run an integrity check and a
 * marketplace notification for e-commerce services. Payment and installment calls are passed
 * straight to PaymentService.
 */
package com.veldeza.company.ws.service;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Company_sr_serviceDAO;
import com.veldeza.master.ws.dao.PaymentDAO;
import com.veldeza.master.ws.dao.Payment_transactionDAO;
import com.veldeza.master.ws.dao.Sr_serviceDAO;
import com.veldeza.master.ws.view.PaymentView;
import com.veldeza.payments.PaymentUtils;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-level REQUIRED on sr_master_txManager covers every method without its own annotation, so
 * upsertPayment and buildInstallmentsPlan join or open a master transaction.
 */
@Service
@Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRED)
public class CompanyServiceService {

    private static final Logger logger = LoggerFactory.getLogger(CompanyServiceService.class.getName());

    @Autowired private SessionManager session;

    @Autowired private PaymentDAO paymentDAO;
    @Autowired private Payment_transactionDAO payment_transactionDAO;
    @Autowired private Company_sr_serviceDAO company_sr_serviceDAO;
    @Autowired private Sr_serviceDAO sr_serviceDAO;

    @Autowired private WebCommonCore webCommonCore;
    @Autowired @Qualifier("sr_master_baseDao") private MasterRWBaseDao srMasterBaseDao;

    @Autowired private PaymentService paymentService;

    @Autowired private WebCommonUtils webCommonUtils;

    //---------- COMPANY SERVICES ----------
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public void deleteService(Company_sr_service _company_sr_service){
        // MANDATORY already forces the caller to hold a transaction; this check also rejects a
        // read-only one with IllegalStateException before any lookup runs.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        IAccount me = session.getAccount();
        Company company = session.getCompany();
        // Ownership is checked against the account's company, while the session company from the
        // previous line is only used later for the marketplace calls.
        if(!_company_sr_service.getCompany().equals(me.getCompany())){
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        Sr_service service = sr_serviceDAO.getSr_service(_company_sr_service.getSr_service());
        // The comparison ignores case, so the base service is refused whatever case its stored
        // code uses.
        if(Sr_service.CODE.BASE.getCode().compareToIgnoreCase(service.getCode()) == 0){
            throw new WebBaseException(HttpStatus.OK, "IMPOSSIBLE_DELETE_SERVICE_BASE", "sr_company_ws.error.account");
        } else if ( webCommonCore.checkCompanyServicesPendingDebit(session.getCompany().getId(), _company_sr_service.getId())) {
            throw WebBaseException.buildOk(WebBaseException.WebBaseExceptionCode.existPendingDebit);
        } else {
            try {
                // Order matters: payment transactions tied to this service are detached (flag
                // TRUE), then its payments are deleted (flag FALSE), and only then the row itself.
                // WebBaseException is thrown without a throws clause, so it is unchecked and,
                // under Spring's default rules, any later failure rolls these steps back.
                payment_transactionDAO.detachTransactionByCompanyService(_company_sr_service.getCompany(), _company_sr_service.getId(), Boolean.TRUE);
                paymentDAO.deleteByParams(_company_sr_service.getCompany(), _company_sr_service.getId(), Boolean.FALSE);
                // A false result from delete aborts with an error after the payment cleanup,
                // relying on the rollback above.
                if(!company_sr_serviceDAO.delete(_company_sr_service.getId())){
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_COMPANY_SERVICE", "sr_company_ws.error.generic");
                }else{
                    logger.info("Company_sr_service "+_company_sr_service.getId()+" deleted by User "+me.getId());
                    // if the deleted service is E-commerce, check the marketplace status and notify the accounts when it is disabled
                    List<String> servicesECommerceCodes = Sr_service.retrieveServicesECommerce().stream().map(Sr_service.CODE::getCode).collect(Collectors.toList());
                    // The code comes from the Sr_service looked up before deletion, since the
                    // deleted row can no longer be read.
                    if(servicesECommerceCodes.contains(service.getCode())){
                        Boolean enable = webCommonUtils.checkMarketplaceStatus(company);
                        // Only an explicit FALSE triggers the notification; TRUE or null leave the
                        // accounts untouched.
                        if(Boolean.FALSE.equals(enable)){
                            webCommonUtils.sendMarketplaceAccountsActivation(company, null, enable, true);
                        }
                    }
                }
            }catch(BaseException e){
                // All errors here use HTTP 200, so callers must read the error code, not the
                // status, to detect failure.
                throw new WebBaseException(HttpStatus.OK, e);
            }
        }
    }
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRED)
    public Company_sr_service upsertService(Company_sr_service company_sr_service, List<String> projections) throws WebBaseException{
        IAccount me = session.getAccount();
        Company company = session.getCompany();
        try{
            // Normalization may change fields; their names are added to projections so the update
            // persists them too. A null projections list skips both additions.
            List<String> fieldsModified = com.veldeza.payments.PaymentUtils.normalizeCompanyService(srMasterBaseDao, session.getCompany(), company_sr_service);
            if(projections != null) projections.addAll(fieldsModified);
            // An id of 0 means a new record and is inserted without an ownership check; any other
            // id is an update of an existing row.
            if(company_sr_service.getId() != 0){
                if(company_sr_service.getCompany().equals(me.getCompany())){

                    // Evaluated before the update is written; a null result counts as no rebuild.
                    Boolean needRebuildPaymentPlan = com.veldeza.payments.PaymentUtils.checkNeedRebuildPaymentPlan(srMasterBaseDao, company_sr_service);
                    if(projections!=null)projections.add("modified");
                    // "modified" is added to projections so the new timestamp is actually written.
                    company_sr_service.setModified(new Date());
                    company_sr_service = company_sr_serviceDAO.updateTrxRequired(company_sr_service, projections);
                    if(company_sr_service == null) throw new WebBaseException(HttpStatus.OK, "SR_COMPANY_SERVICE_NOT_UPDATED", "sr_company_ws.error.service");
                    logger.info("Company Sr Service "+company_sr_service.getId()+" updated by User "+me.getId());
                    // Goes through this class's delegate with a null installment count, the same
                    // way insert passes null to manageCompanyServicePaymentPlan.
                    if(Boolean.TRUE.equals(needRebuildPaymentPlan)) this.buildInstallmentsPlan(company_sr_service.getId(), null);
                }else{
                    throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
                }
            }else{
                company_sr_service = company_sr_serviceDAO.insert(company_sr_service);
                if(company_sr_service == null) throw new WebBaseException(HttpStatus.OK, "SR_COMPANY_SERVICE_NOT_INSERTED", "sr_company_ws.error.account");
                logger.info("Company Sr Service "+company_sr_service.getId()+" inserted by User "+me.getId());
                paymentService.manageCompanyServicePaymentPlan(company_sr_service, null);
            }
            // Runs for both insert and update, after any plan has been built.
            paymentService.checkCompanyServiceIntegrity(srMasterBaseDao, company_sr_service);
            // Check marketplace status for E-commerce
            if(webCommonUtils.checkCompanyServiceType(company_sr_service, Sr_service.retrieveServicesECommerce())){
                // Unlike deleteService, the status argument is null and the call is made whenever
                // the service is e-commerce.
                webCommonUtils.sendMarketplaceAccountsActivation(company,null,null,true);
            }
            return company_sr_service;
        }catch (BaseException e){
            throw new WebBaseException(HttpStatus.OK, e);
        }catch (Exception e){
            // Any non-BaseException failure is reported under one generic code, keeping the
            // original as cause.
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_MODIFY_SERVICES", "sr_company_ws.error.service", e.getLocalizedMessage(), e);
        }
    }

    public PaymentView upsertPayment(Long id, String type, PaymentView payment, List<String> projections, Boolean history){
        return paymentService.upsertPayment(id, type, payment, projections, history);
    }

    public List<PaymentView> buildInstallmentsPlan(Long companyServiceId, Long num_installments){
        return paymentService.buildInstallmentsPlan(companyServiceId, num_installments);
    }
}
