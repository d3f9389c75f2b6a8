/*
 * Mutable JSON body for registering an invoice payment, with setters for each field; only fields
 * that were set appear in the serialised output.
 */
package com.calderen.moadian.service.payment;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL makes Jackson drop any field left null, so optional values such as terminalNumber or
 * fiscalId are absent from the JSON rather than sent as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InvoicePaymentRequestDto {

    private String taxId;
    private String fiscalId;
    /**
     * A boxed Long rather than long, so an unset amount stays null and is omitted instead of
     * serialising as 0; the same holds for paymentDate.
     */
    private Long paidAmount;
    private Long paymentDate;
    /**
     * A plain string, which InvoicePaymentMethod.apiValue() can fill with a constant name such as
     * CASH or POS.
     */
    private String paymentMethod;
    private String terminalNumber;
    private String referenceNumber;

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getFiscalId() {
        return fiscalId;
    }

    public void setFiscalId(String fiscalId) {
        this.fiscalId = fiscalId;
    }

    public Long getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(Long paidAmount) {
        this.paidAmount = paidAmount;
    }

    public Long getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Long paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(String terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
}
