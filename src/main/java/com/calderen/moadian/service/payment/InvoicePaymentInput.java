/*
 * Immutable record of one payment to register against an invoice identified by tax id, with
 * amount, time, method and optional terminal and reference numbers.
 */
package com.calderen.moadian.service.payment;

public class InvoicePaymentInput {

    private final String taxId;
    /**
     * A primitive long, so an amount is always present; this class does not reject zero or
     * negative values.
     */
    private final long paidAmountRial;
    /**
     * Payment time in milliseconds since the Unix epoch, held as a primitive, so it can never be
     * null.
     */
    private final long paymentDateEpochMs;
    /**
     * The enum's apiValue() gives the constant name for the wire, while toString() gives the
     * Persian label.
     */
    private final InvoicePaymentMethod paymentMethod;
    private final String terminalNumber;
    private final String paymentReferenceNumber;

    /**
     * No argument is checked here, so the string fields may be null or blank.
     */
    public InvoicePaymentInput(String taxId, long paidAmountRial, long paymentDateEpochMs,
                               InvoicePaymentMethod paymentMethod, String terminalNumber,
                               String paymentReferenceNumber) {
        this.taxId = taxId;
        this.paidAmountRial = paidAmountRial;
        this.paymentDateEpochMs = paymentDateEpochMs;
        this.paymentMethod = paymentMethod;
        this.terminalNumber = terminalNumber;
        this.paymentReferenceNumber = paymentReferenceNumber;
    }

    public String getTaxId() {
        return taxId;
    }

    public long getPaidAmountRial() {
        return paidAmountRial;
    }

    public long getPaymentDateEpochMs() {
        return paymentDateEpochMs;
    }

    public InvoicePaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public String getPaymentReferenceNumber() {
        return paymentReferenceNumber;
    }
}
