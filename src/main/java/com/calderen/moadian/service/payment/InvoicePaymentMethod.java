/*
 * Payment methods, each with a Persian display label; the API string is the constant's name, while
 * toString returns the label so list widgets show Persian text.
 */
package com.calderen.moadian.service.payment;

public enum InvoicePaymentMethod {

    CHEQUE("چک"),
    BARTER("تهاتر"),
    CASH("وجه نقد"),
    POS("دستگاه پوز"),
    INTERNET("درگاه اینترنتی"),
    CARD("کارت به کارت"),
    TRANSFER("انتقال به حساب"),
    OTHER("سایر");

    private final String labelFa;

    InvoicePaymentMethod(String labelFa) {
        this.labelFa = labelFa;
    }

    public String labelFa() {
        return labelFa;
    }

    /**
     * Renaming a constant changes the string this returns.
     */
    public String apiValue() {
        return name();
    }

    @Override
    public String toString() {
        return labelFa;
    }
}
