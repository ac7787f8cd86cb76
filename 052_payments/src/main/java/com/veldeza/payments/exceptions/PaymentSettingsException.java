/*
 * Extends PaymentException with a list of per-setting error details; buildSettingsException folds
 * such a list into one message grouped by code.
 */
package com.veldeza.payments.exceptions;

import com.veldeza.common.model.json.CompanyServiceNotifications;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PaymentSettingsException extends PaymentException {

    private final List<PaymentSettingsErrorDetail> errors;

    public PaymentSettingsException(String code, String context, String originalMessage) {
        super(code.toString(), context.toString(), originalMessage);
        this.errors = new ArrayList<>();
        // Without an explicit list, the message itself becomes the only detail, under
        // notValidSettings, in a new mutable list.
        this.errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, originalMessage));
    }

    public PaymentSettingsException(String code, String context, String originalMessage, List<PaymentSettingsErrorDetail> errors) {
        super(code.toString(), context.toString(), originalMessage);
        this.errors = errors;
    }

    public PaymentSettingsException(String code, String context, String originalMessage, List<PaymentSettingsErrorDetail> errors, Throwable t) {
        super(code.toString(), context.toString(), originalMessage, t);
        this.errors = errors;
    }

    public static PaymentSettingsException buildSettingsException(String code, String context, List<PaymentSettingsErrorDetail> errors) {
        // Groups messages by code, keeping list order within each group, although the order of the
        // groups is not guaranteed. For example, A:"x", A:"y", B:"z" yields "[A]\nx\ny\n[B]\nz",
        // with the groups in either order. An empty list gives an empty message, and a detail with
        // a null code makes groupingBy throw.
        String message = errors.stream()
                .collect(Collectors.groupingBy(
                        PaymentSettingsErrorDetail::getCode,
                        Collectors.mapping(PaymentSettingsErrorDetail::getMessage, Collectors.toList())
                ))
                .entrySet().stream()
                .map(entry -> String.format("[%s]\n%s", entry.getKey(), StringUtils.join(entry.getValue(), "\n")))
                .collect(Collectors.joining("\n"));

        return new PaymentSettingsException(code, context, message, errors);
    }

    public List<PaymentSettingsErrorDetail> getErrors() {
        return errors;
    }
}
