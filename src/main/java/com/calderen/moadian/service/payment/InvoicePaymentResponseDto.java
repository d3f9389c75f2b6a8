package com.calderen.moadian.service.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Answer of the invoice-payment API: a request status, and the errors when it is not SUCCESS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoicePaymentResponseDto {

    private String requestStatus;
    private List<InvoicePaymentErrorDto> error;

    public String getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public List<InvoicePaymentErrorDto> getError() {
        return error;
    }

    public void setError(List<InvoicePaymentErrorDto> error) {
        this.error = error;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InvoicePaymentErrorDto {

        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
