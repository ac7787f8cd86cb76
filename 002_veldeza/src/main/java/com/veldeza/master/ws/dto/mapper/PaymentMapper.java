/*
 * Converts payment rows to the ledger view they share with payment transactions, and back again,
 * through one stateless shared instance. A payment always appears as a debit: toPaymentView fixes
 * the type and a zero credit, and toEntity reads the amount only from the debit. A round trip
 * therefore keeps the amount in that column alone. Enum fields travel as their constant names, and
 * the list method applies the single-row conversion to each element in order.
 */
package com.veldeza.master.ws.dto.mapper;

import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.master.ws.view.PaymentView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Mapper between ENTITY <-> VIEW for table 'payment': a payment is a debit row of PaymentView.
 */
public class PaymentMapper {

    public static final PaymentMapper INSTANCE = new PaymentMapper();

    /**
     * Example: a payment of 25.0 becomes type DEBIT, credit 0.0 and debit 25.0. Status and billing
     * type become enum names, with null staying null.
     */
    public PaymentView toPaymentView(Payment entity) {
        if (entity == null) return null;

        PaymentView view = new PaymentView();
        view.setId( entity.getId() );
        view.setType( PaymentView.TYPE.DEBIT );
        view.setCompany( entity.getCompany() );
        view.setStatus( entity.getStatus() != null ? entity.getStatus().name() : null );
        view.setCurrency( entity.getCurrency() );
        view.setCredit( 0d );
        view.setDebit( entity.getAmount() );
        view.setNote( entity.getNote() );
        view.setExtra_info( entity.getExtra_info().toString() );
        view.setTrace_info( entity.getTrace_info() );
        view.setCreated( entity.getCreated() );
        view.setModified( entity.getModified() );
        view.setRefund_price( entity.getRefund_price() );
        view.setRefund_date( entity.getRefund_date() );
        view.setDue_date( entity.getDue_date() );
        view.setBilling_type( entity.getBilling_type() != null ? entity.getBilling_type().name() : null );
        view.setManual_payment( entity.getManual_payment() );
        // The installment count is read from the extra_info JSON under the key of
        // PaymentExtraInfo's numInstallment property. When that key is missing or holds JSON null,
        // num_installment is left unset rather than set to 0.
        String installment = PaymentExtraInfo.Property.numInstallment.getKey();
        if (entity.getExtra_info().hasNonNull(installment)) {
            view.setNum_installment( entity.getExtra_info().get(installment).asInt() );
        }
        view.setPayment_transaction( entity.getPayment_transaction() );
        view.setCompany_sr_service( entity.getCompany_sr_service() );
        return view;
    }

    /**
     * The debit amount becomes the payment amount; blank status and billing type keep the entity
     * defaults.
     */
    public Payment toEntity(PaymentView view) {
        if (view == null) return null;

        Payment entity = new Payment();
        entity.setId( view.getId() );
        entity.setCompany( view.getCompany() );
        // valueOf needs the exact constant name, so a non-blank status that matches no constant
        // throws IllegalArgumentException and ends the conversion.
        if (StringUtils.isNotBlank( view.getStatus() )) {
            entity.setStatus( Payment.STATUS.valueOf( view.getStatus() ) );
        }
        entity.setCurrency( view.getCurrency() );
        // Only the debit column is read back; any credit on the view is ignored.
        entity.setAmount( view.getDebit() );
        entity.setNote( view.getNote() );
        entity.setExtra_info( view.getExtra_info() != null ? view.getExtra_info().toString() : null );
        entity.setTrace_info( view.getTrace_info() );
        entity.setCreated( view.getCreated() );
        entity.setModified( view.getModified() );
        entity.setRefund_price( view.getRefund_price() );
        entity.setRefund_date( view.getRefund_date() );
        entity.setDue_date( view.getDue_date() );
        // Same rule as the status: a blank billing type leaves the entity's own value, and an
        // unknown name throws.
        if (StringUtils.isNotBlank( view.getBilling_type() )) {
            entity.setBilling_type( Payment.BILLING_TYPE.valueOf( view.getBilling_type() ) );
        }
        entity.setManual_payment( view.getManual_payment() );
        entity.setPayment_transaction( view.getPayment_transaction() );
        entity.setCompany_sr_service( view.getCompany_sr_service() );
        return entity;
    }

    /**
     * A null list gives null, not an empty list. A null element becomes a null view, because
     * toPaymentView maps null to null.
     */
    public List<PaymentView> toPaymentViewList(List<Payment> entityList) {
        if (entityList == null) return null;

        List<PaymentView> viewList = new ArrayList<>();
        for (Payment entity : entityList) {
            viewList.add( toPaymentView( entity ) );
        }
        return viewList;
    }
}
