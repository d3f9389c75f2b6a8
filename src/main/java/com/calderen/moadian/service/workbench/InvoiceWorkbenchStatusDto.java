/*
 * Deserialised status of one invoice from the workbench, holding raw invoice-status, Article 6 and
 * error codes that WorkbenchStatusLabels turns into Persian text.
 */
package com.calderen.moadian.service.workbench;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ignoreUnknown lets the incoming JSON carry extra properties without failing deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceWorkbenchStatusDto {

    private String taxId;
    private String invoiceStatus;
    private String article6Status;
    /**
     * When non-blank, WorkbenchStatusLabels.summary shows this error alone and ignores both status
     * fields.
     */
    private String error;

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getArticle6Status() {
        return article6Status;
    }

    public void setArticle6Status(String article6Status) {
        this.article6Status = article6Status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
