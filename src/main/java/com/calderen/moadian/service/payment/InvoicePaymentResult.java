package com.calderen.moadian.service.payment;

import java.util.ArrayList;
import java.util.List;

/** Outcome of one payment registration, with a message for the user and any error lines. */
public class InvoicePaymentResult {

    private final boolean success;
    private final String message;
    private final List<String> errors = new ArrayList<>();

    public InvoicePaymentResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static InvoicePaymentResult ok(String message) {
        return new InvoicePaymentResult(true, message);
    }

    public static InvoicePaymentResult fail(String message) {
        return new InvoicePaymentResult(false, message);
    }

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
