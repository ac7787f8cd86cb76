/*
 * Converts payment transactions to the shared ledger view and to their DTO, and converts views
 * back to entities, through one stateless shared instance. A transaction is always a credit: the
 * view gets type CREDIT and a zero debit, and toEntity reads the amount back from the credit. This
 * lets PaymentMapper's debit rows and these credit rows sit in one list of PaymentView. The view
 * carries status and payment method as enum names and extra_info as text, while the DTO keeps the
 * entity's own values. The list methods apply the per-row conversions in order.
 */
package com.veldeza.master.ws.dto.mapper;

import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.master.ws.dto.Payment_transactionDto;
import com.veldeza.master.ws.view.PaymentView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Mapper between ENTITY <-> VIEW/DTO for table 'payment_transaction': a transaction is a credit
 * row of PaymentView, its payment_method the view's payment_type.
 */
public class Payment_transactionMapper {

    public static final Payment_transactionMapper INSTANCE = new Payment_transactionMapper();

    /**
     * Example: a transaction of 40.0 becomes type CREDIT, credit 40.0 and debit 0.0, with
     * payment_type holding the payment method's name. Payer fields, transaction_date and
     * waiting_confirm have no counterpart in the debit rows.
     */
    public PaymentView toPaymentView(Payment_transaction entity) {
        if (entity == null) return null;

        PaymentView view = new PaymentView();
        view.setId( entity.getId() );
        view.setType( PaymentView.TYPE.CREDIT );
        view.setCompany( entity.getCompany() );
        view.setStatus( entity.getStatus() != null ? entity.getStatus().name() : null );
        view.setPayment_type( entity.getPayment_method() != null ? entity.getPayment_method().name() : null );
        view.setPayer_email( entity.getPayer_email() );
        view.setPayer_name( entity.getPayer_name() );
        view.setPayer_id( entity.getPayer_id() );
        view.setCurrency( entity.getCurrency() );
        view.setCredit( entity.getAmount() );
        view.setDebit( 0d );
        view.setNote( entity.getNote() );
        view.setTransaction_date( entity.getTransaction_date() );
        // extra_info reaches the view as text, and a null value stays null.
        view.setExtra_info( entity.getExtra_info() != null ? entity.getExtra_info().toString() : null );
        view.setTrace_info( entity.getTrace_info() );
        view.setWaiting_confirm( entity.getWaiting_confirm() );
        view.setRefund_price( entity.getRefund_price() );
        view.setRefund_date( entity.getRefund_date() );
        view.setCreated( entity.getCreated() );
        view.setModified( entity.getModified() );
        return view;
    }

    /**
     * The credit amount becomes the transaction amount; blank status and payment type keep the
     * entity defaults.
     */
    public Payment_transaction toEntity(PaymentView view) {
        if (view == null) return null;

        Payment_transaction entity = new Payment_transaction();
        entity.setId( view.getId() );
        entity.setCompany( view.getCompany() );
        if (StringUtils.isNotBlank( view.getStatus() )) {
            entity.setStatus( Payment_transaction.STATUS.valueOf( view.getStatus() ) );
        }
        // payment_type must be the exact name of a PAYMENT_METHOD constant, otherwise valueOf
        // throws IllegalArgumentException. A blank value leaves the entity's own payment method.
        if (StringUtils.isNotBlank( view.getPayment_type() )) {
            entity.setPayment_method( Payment_transaction.PAYMENT_METHOD.valueOf( view.getPayment_type() ) );
        }
        entity.setPayer_email( view.getPayer_email() );
        entity.setPayer_name( view.getPayer_name() );
        entity.setPayer_id( view.getPayer_id() );
        entity.setCurrency( view.getCurrency() );
        // Only the credit is read back, matching the zero debit written by toPaymentView; any
        // debit on the view is ignored.
        entity.setAmount( view.getCredit() );
        entity.setNote( view.getNote() );
        entity.setTransaction_date( view.getTransaction_date() );
        entity.setExtra_info( view.getExtra_info() != null ? view.getExtra_info().toString() : null );
        entity.setTrace_info( view.getTrace_info() );
        // A null waiting_confirm leaves whatever value the new entity starts with, instead of
        // writing null over it.
        if (view.getWaiting_confirm() != null) {
            entity.setWaiting_confirm( view.getWaiting_confirm() );
        }
        entity.setRefund_price( view.getRefund_price() );
        entity.setRefund_date( view.getRefund_date() );
        entity.setCreated( view.getCreated() );
        entity.setModified( view.getModified() );
        return entity;
    }

    /**
     * The DTO receives status, payment method and extra_info as the entity holds them, without the
     * name or string conversion that the view applies.
     */
    public Payment_transactionDto toDto(Payment_transaction entity) {
        if (entity == null) return null;

        Payment_transactionDto dto = new Payment_transactionDto();
        dto.setId( entity.getId() );
        dto.setCompany( entity.getCompany() );
        dto.setStatus( entity.getStatus() );
        dto.setPayment_method( entity.getPayment_method() );
        dto.setPayer_email( entity.getPayer_email() );
        dto.setPayer_name( entity.getPayer_name() );
        dto.setPayer_id( entity.getPayer_id() );
        dto.setCurrency( entity.getCurrency() );
        dto.setAmount( entity.getAmount() );
        dto.setNote( entity.getNote() );
        dto.setTransaction_date( entity.getTransaction_date() );
        dto.setExtra_info( entity.getExtra_info() );
        dto.setTrace_info( entity.getTrace_info() );
        dto.setWaiting_confirm( entity.getWaiting_confirm() );
        dto.setRefund_price( entity.getRefund_price() );
        dto.setRefund_date( entity.getRefund_date() );
        dto.setCreated( entity.getCreated() );
        dto.setModified( entity.getModified() );
        return dto;
    }

    /**
     * A null list gives null. Each element is mapped with toDto, so null elements become null
     * DTOs.
     */
    public List<Payment_transactionDto> toDtoList(List<Payment_transaction> entityList) {
        if (entityList == null) return null;

        List<Payment_transactionDto> dtoList = new ArrayList<>();
        for (Payment_transaction entity : entityList) {
            dtoList.add( toDto( entity ) );
        }
        return dtoList;
    }

    /**
     * Same contract as toDtoList, but it produces credit rows through toPaymentView.
     */
    public List<PaymentView> toPaymentViewList(List<Payment_transaction> entityList) {
        if (entityList == null) return null;

        List<PaymentView> viewList = new ArrayList<>();
        for (Payment_transaction entity : entityList) {
            viewList.add( toPaymentView( entity ) );
        }
        return viewList;
    }
}
