package com.calderen.moadian.service;

import java.util.ArrayList;
import java.util.List;

/** Outcome of sending one invoice, updated by sending, inquiries and the workbench status. */
public class SendResult {

    public enum Stage { PENDING, SENT, SUCCESS, FAILED, IN_PROGRESS, TIMEOUT, NOT_FOUND, ERROR }

    private final ParsedInvoice source;
    private String taxId;
    private String uid;
    private String referenceNumber;
    private Stage stage = Stage.PENDING;
    private String message = "";
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private String workbenchInvoiceStatus;
    private String workbenchArticle6Status;
    private String workbenchError;
    /** The same dash placeholder the table shows before any workbench inquiry. */
    private String workbenchStatusDisplay = "—";

    public SendResult(ParsedInvoice source) {
        this.source = source;
    }

    public ParsedInvoice getSource() {
        return source;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public String getWorkbenchInvoiceStatus() {
        return workbenchInvoiceStatus;
    }

    public void setWorkbenchInvoiceStatus(String workbenchInvoiceStatus) {
        this.workbenchInvoiceStatus = workbenchInvoiceStatus;
    }

    public String getWorkbenchArticle6Status() {
        return workbenchArticle6Status;
    }

    public void setWorkbenchArticle6Status(String workbenchArticle6Status) {
        this.workbenchArticle6Status = workbenchArticle6Status;
    }

    public String getWorkbenchError() {
        return workbenchError;
    }

    public void setWorkbenchError(String workbenchError) {
        this.workbenchError = workbenchError;
    }

    public String getWorkbenchStatusDisplay() {
        return workbenchStatusDisplay;
    }

    public void setWorkbenchStatusDisplay(String workbenchStatusDisplay) {
        this.workbenchStatusDisplay = workbenchStatusDisplay;
    }
}
