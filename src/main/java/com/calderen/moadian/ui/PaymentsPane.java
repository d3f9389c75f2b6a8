/*
 * Builds a JavaFX form for registering a customer payment against an installment invoice that was
 * already sent successfully. reloadSources pulls successful installment rows from the queue store
 * into a combo box, and picking one fills the tax ID and amount fields through
 * applySourceSelection. onSubmit turns the form into an InvoicePaymentInput, then runs
 * InvoicePaymentService.registerPayment on a background daemon thread. The result is reported
 * through the status label, the timestamped log and an app dialog. Amounts are shown in toman but
 * sent in rial, so the display code and parseTomanToRial use the same factor of 10.
 */
package com.calderen.moadian.ui;

import com.calderen.moadian.App;
import com.calderen.moadian.service.InvoiceBuyerHints;
import com.calderen.moadian.service.InvoicePaymentService;
import com.calderen.moadian.service.InvoiceQueueStore;
import com.calderen.moadian.service.ParsedInvoice;
import com.calderen.moadian.service.SendResult;
import com.calderen.moadian.service.payment.InvoicePaymentInput;
import com.calderen.moadian.service.payment.InvoicePaymentMethod;
import com.calderen.moadian.service.payment.InvoicePaymentResult;

import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;

import java.text.NumberFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Not a Node itself: callers embed the VBox returned by getNode, and the constructor builds the
 * controls before loading sources so the combo and status label exist when reloadSources writes to
 * them.
 */
public class PaymentsPane {

    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Locale.US gives comma grouping, which matches the commas that parseTomanToRial strips, so a
     * formatted amount parses back unchanged.
     */
    private static final NumberFormat NF = NumberFormat.getInstance(Locale.US);

    private final App app;
    private final VBox root = new VBox(16);

    private final ComboBox<InstallmentInvoiceOption> sourceCombo = new ComboBox<>();
    private final TextField taxIdField = new TextField();
    private final TextField paidAmountField = new TextField();
    private final ComboBox<InvoicePaymentMethod> methodCombo = new ComboBox<>();
    private final TextField terminalField = new TextField();
    private final TextField paymentRefField = new TextField();

    private final TextArea logArea = new TextArea();
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Label statusLabel = new Label();
    private final Button submitBtn = new Button("ثبت پرداخت در مودیان");
    private final Button refreshSourcesBtn = new Button("بروزرسانی لیست");

    /**
     * The option last applied to the form; null when the queue had no eligible invoice. Submission
     * reads it only for the log's invoice number and its send warnings, never for the tax ID or
     * amount.
     */
    private InstallmentInvoiceOption selectedOption;

    public PaymentsPane(App app) {
        this.app = app;
        build();
        reloadSources();
    }

    public Node getNode() {
        return root;
    }

    /** صورتحساب‌های اقساطی موفق صف را بارگذاری می‌کند؛ جدیدترین اول. */
    public void reloadSources() {
        // Keeps only rows whose send stage is SUCCESS and whose parsed invoice the service treats
        // as installment; sorting by addedAtMs reversed puts the most recently queued row first.
        List<InstallmentInvoiceOption> options = InvoiceQueueStore.load().stream()
                .filter(r -> r.getResult().getStage() == SendResult.Stage.SUCCESS)
                .filter(r -> InvoicePaymentService.isInstallmentInvoice(r.getParsed()))
                .sorted(Comparator.comparingLong(InvoiceRow::getAddedAtMs).reversed())
                .map(InstallmentInvoiceOption::from)
                .collect(Collectors.toList());
        sourceCombo.setItems(FXCollections.observableArrayList(options));
        if (!options.isEmpty()) {
            sourceCombo.getSelectionModel().selectFirst();
            // Applied explicitly so the tax ID, amount and status text match the first item even
            // before the user touches the combo.
            applySourceSelection(options.get(0));
        } else {
            // With nothing to pick, the selection is cleared, and the status text tells the user
            // to fill the fields by hand; earlier field text is left as it was.
            sourceCombo.setValue(null);
            selectedOption = null;
            statusLabel.setText("صورتحساب اقساطی موفقی در صف یافت نشد — فیلدها را دستی پر کنید.");
        }
    }

    private void build() {
        root.setPadding(new Insets(24));
        root.getStyleClass().add("payments-pane");

        Label title = new Label("ثبت پرداخت صورتحساب اقساطی");
        title.getStyleClass().add("page-title");

        Label subtitle = new Label(
                "برای صورتحساب‌هایی که روش تسویه اقساطی/نسیه دارند (setm=2)، پس از ثبت موفق در مودیان "
                        + "هر بار که مشتری قسط یا بخشی از بدهی را می‌پردازد، همان پرداخت را از طریق API "
                        + "invoice-payment در سامانه ثبت کنید. مثال: تراکنش اقساطی با ۴ قسط — صورتحساب یک‌بار ارسال می‌شود؛ "
                        + "با پرداخت هر قسط یک‌بار «ثبت پرداخت» بزنید (همان شناسه مالیاتی، مبلغ همان قسط، نه کل فاکتور). "
                        + "اگر مشتری یک‌جا کل مبلغ را بدهد، یک ثبت با مبلغ کامل کافی است.");
        subtitle.getStyleClass().add("page-subtitle");
        subtitle.setWrapText(true);

        Label note = new Label(
                "ثبت پرداخت از API فقط وقتی ممکن است که وضعیت کارپوشه «تأیید شده»، «تأیید سیستمی» یا «در انتظار واکنش» "
                        + "باشد. اگر همه صورتحساب‌ها «عدم نیاز به واکنش» هستند، API پرداخت را نمی‌پذیرد — اطلاعات خریدار "
                        + "و نوع صورتحساب را در زرین‌حساب اصلاح کنید. برای صورتحساب‌های فعلی می‌توانید از کارپوشه وب "
                        + "(جزئیات → جدول پرداخت) ثبت دستی کنید.");
        note.getStyleClass().add("guide-note");
        note.setWrapText(true);

        sourceCombo.setPromptText("انتخاب صورتحساب اقساطی موفق…");
        sourceCombo.setMaxWidth(Double.MAX_VALUE);
        // A null value, for example after the items are replaced, is ignored so the form keeps
        // what it had.
        sourceCombo.setOnAction(e -> {
            InstallmentInvoiceOption selected = sourceCombo.getValue();
            if (selected != null) {
                applySourceSelection(selected);
            }
        });

        // Every enum constant is offered, with CASH preselected, so a method is chosen unless the
        // user clears it.
        methodCombo.setItems(FXCollections.observableArrayList(InvoicePaymentMethod.values()));
        methodCombo.getSelectionModel().select(InvoicePaymentMethod.CASH);

        taxIdField.setPromptText("شناسه مالیاتی صورتحساب ثبت‌شده در مودیان");
        paidAmountField.setPromptText("مبلغ به تومان");
        terminalField.setPromptText("اختیاری");
        paymentRefField.setPromptText("اختیاری — شماره مرجع پرداخت");

        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(12);
        // Each form.add with r++ moves to the next grid row, with labels in column 0 and inputs in
        // column 1.
        int r = 0;
        form.add(labeled("صورتحساب اقساطی موفق:"), 0, r);
        HBox sourceRow = new HBox(8, sourceCombo, refreshSourcesBtn);
        // Lets the combo take the row's spare width while the refresh button keeps its natural
        // size.
        HBox.setHgrow(sourceCombo, Priority.ALWAYS);
        form.add(sourceRow, 1, r++);
        form.add(labeled("شناسه مالیاتی (taxId):"), 0, r);
        form.add(taxIdField, 1, r++);
        form.add(labeled("مبلغ پرداخت (تومان):"), 0, r);
        form.add(paidAmountField, 1, r++);
        form.add(labeled("روش پرداخت:"), 0, r);
        form.add(methodCombo, 1, r++);
        form.add(labeled("شماره پایانه:"), 0, r);
        form.add(terminalField, 1, r++);
        form.add(labeled("شماره مرجع پرداخت:"), 0, r);
        form.add(paymentRefField, 1, r++);

        submitBtn.getStyleClass().add("primary-button");
        refreshSourcesBtn.getStyleClass().add("secondary-button");
        refreshSourcesBtn.setOnAction(e -> reloadSources());
        submitBtn.setOnAction(e -> onSubmit());

        statusLabel.getStyleClass().add("page-subtitle");
        statusLabel.setWrapText(true);

        logArea.setEditable(false);
        logArea.setPrefRowCount(6);
        logArea.setWrapText(true);

        progressBar.setMaxWidth(Double.MAX_VALUE);
        // Hidden until setBusy shows it during a request.
        progressBar.setVisible(false);

        root.getChildren().addAll(title, subtitle, note, form, submitBtn, statusLabel, progressBar, logArea);
    }

    /**
     * Overwrites the tax ID and amount fields, so manual edits are lost when a new option is
     * chosen.
     */
    private void applySourceSelection(InstallmentInvoiceOption option) {
        selectedOption = option;
        taxIdField.setText(option.taxId);
        // Integer division converts rial to toman, dropping any remainder below 10: 1,250,000 rial
        // becomes 125,000 and shows as "125,000".
        long toman = option.amountRial / 10;
        paidAmountField.setText(NF.format(toman));
        StringBuilder status = new StringBuilder();
        status.append("فاکتور ").append(option.invoiceNumber)
                .append(" — taxId: ").append(option.taxId);
        // A null, blank or "—" workbench status is left out of the status line.
        if (option.workbenchStatus != null && !option.workbenchStatus.isBlank()
                && !"—".equals(option.workbenchStatus)) {
            status.append(" | کارپوشه: ").append(option.workbenchStatus);
        }
        if (!option.sendWarnings.isEmpty()) {
            status.append("\nهشدارهای ارسال: ").append(String.join(" | ", option.sendWarnings));
        }
        if (!option.buyerHints.isEmpty()) {
            status.append("\nراهنما: ").append(String.join(" ", option.buyerHints));
        }
        statusLabel.setText(status.toString());
    }

    private void onSubmit() {
        // A non-null validation message means the configuration is incomplete, and nothing is
        // sent.
        if (app.getConfig().validationError() != null) {
            app.error("تنظیمات ناقص", app.getConfig().validationError());
            return;
        }
        String tokenPassword = app.requestTokenPasswordIfNeeded();
        // A null password is treated as the user cancelling the prompt.
        if (tokenPassword == null) return;

        String taxId = taxIdField.getText() == null ? "" : taxIdField.getText().trim();
        // Whatever the field holds is converted here; a blank or unparseable amount arrives as 0
        // rial with no separate error.
        long paidRial = parseTomanToRial(paidAmountField.getText());
        InvoicePaymentMethod method = methodCombo.getValue();
        if (method == null) {
            app.error("ورودی نامعتبر", "روش پرداخت را انتخاب کنید.");
            return;
        }

        // The payment time is the moment of submission, in epoch milliseconds, not a date entered
        // on the form.
        InvoicePaymentInput input = new InvoicePaymentInput(
                taxId,
                paidRial,
                System.currentTimeMillis(),
                method,
                terminalField.getText(),
                paymentRefField.getText());

        // Disabling submit and refresh stops a second request or a source reload while this one
        // runs; both callbacks below turn it off again.
        setBusy(true);
        // The invoice number comes from the last applied option, not the tax ID field, so after
        // manual edits the two in the log can refer to different invoices.
        String invoiceRef = selectedOption != null ? selectedOption.invoiceNumber : "—";
        log("شروع ثبت پرداخت — فاکتور " + invoiceRef + " — taxId " + taxId + "…");
        // With no selection an empty list is checked, so this warning appears only for a chosen
        // queue invoice that had buyer-mismatch warnings when sent.
        if (InvoiceBuyerHints.hasBuyerMismatchWarnings(
                selectedOption == null ? List.of() : selectedOption.sendWarnings)) {
            log("توجه: این صورتحساب هنگام ارسال هشدار عدم تطابق خریدار داشته — احتمال «عدم نیاز به واکنش» و رد API پرداخت.");
        }

        // The service call runs off the JavaFX thread; JavaFX runs the succeeded and failed
        // handlers back on the application thread, which is why they may update the controls
        // directly.
        Task<InvoicePaymentResult> task = new Task<>() {
            @Override protected InvoicePaymentResult call() {
                InvoicePaymentService service = new InvoicePaymentService(app.getConfig());
                return service.registerPayment(input, tokenPassword);
            }
        };
        task.setOnSucceeded(e -> {
            setBusy(false);
            InvoicePaymentResult result = task.getValue();
            // Both branches show the service's message; only the log prefix and the dialog type
            // differ.
            if (result.isSuccess()) {
                statusLabel.setText(result.getMessage());
                log("موفق: " + result.getMessage());
                app.info("ثبت پرداخت", result.getMessage());
            } else {
                statusLabel.setText(result.getMessage());
                log("ناموفق: " + result.getMessage());
                app.error("ثبت پرداخت", result.getMessage());
            }
        });
        task.setOnFailed(e -> {
            setBusy(false);
            Throwable ex = task.getException();
            // Falls back to the exception's toString when it has no message, and to a fixed
            // placeholder when no exception is recorded.
            String msg = ex == null ? "نامشخص" : (ex.getMessage() == null ? ex.toString() : ex.getMessage());
            statusLabel.setText("خطا: " + msg);
            log("خطا: " + msg);
            app.error("خطا", msg);
        });
        Thread t = new Thread(task, "invoice-payment");
        // A daemon thread does not keep the JVM running if the window closes while a request is
        // pending.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Converts toman text to rial: "12,500" loses commas and spaces, parses as 12500 and returns
     * 125000. Decimals such as "12.5", letters and blank input all return 0.
     */
    private long parseTomanToRial(String raw) {
        if (raw == null || raw.isBlank()) return 0;
        String digits = raw.replace(",", "").replace(" ", "").trim();
        try {
            return Long.parseLong(digits) * 10L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setBusy(boolean busy) {
        submitBtn.setDisable(busy);
        refreshSourcesBtn.setDisable(busy);
        progressBar.setVisible(busy);
        // The bar shows indeterminate progress while busy, since the service reports no
        // percentage, and resets to 0 when idle.
        progressBar.setProgress(busy ? ProgressBar.INDETERMINATE_PROGRESS : 0);
    }

    private void log(String line) {
        // Each entry is prefixed with the wall-clock time, such as "[14:03:27] ", and appended so
        // earlier entries stay visible.
        String ts = LocalTime.now().format(TIME_FMT);
        logArea.appendText("[" + ts + "] " + line + "\n");
    }

    private static Label labeled(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("field-label");
        return l;
    }

    /**
     * Immutable snapshot of one queued invoice, holding what the form and status line need; the
     * ComboBox shows it through toString.
     */
    private static final class InstallmentInvoiceOption {
        private final String label;
        private final String invoiceNumber;
        private final String taxId;
        private final long amountRial;
        private final String workbenchStatus;
        private final List<String> sendWarnings;
        private final List<String> buyerHints;

        private InstallmentInvoiceOption(String label, String invoiceNumber, String taxId, long amountRial,
                                         String workbenchStatus, List<String> sendWarnings, List<String> buyerHints) {
            this.label = label;
            this.invoiceNumber = invoiceNumber;
            this.taxId = taxId;
            this.amountRial = amountRial;
            this.workbenchStatus = workbenchStatus;
            this.sendWarnings = sendWarnings;
            this.buyerHints = buyerHints;
        }

        /**
         * Prefers the tax ID returned by the send result and falls back to the one in the invoice
         * header; if both are missing the option carries an empty string.
         */
        static InstallmentInvoiceOption from(InvoiceRow row) {
            ParsedInvoice parsed = row.getParsed();
            SendResult result = row.getResult();
            String taxId = result.getTaxId();
            if (taxId == null || taxId.isBlank()) {
                taxId = parsed.getInvoice().getHeader().getTaxid();
            }
            // The suggested amount comes from the service rather than the invoice total, and the
            // label shows it in toman using the same divide-by-10 conversion as the form.
            long rial = InvoicePaymentService.suggestedPaidAmountRial(parsed);
            String invoiceNumber = parsed.getInvoiceNumber();
            String label = row.getFileName() + " — فاکتور " + invoiceNumber
                    + " — " + NF.format(rial / 10) + " تومان";
            HeaderDto header = parsed.getInvoice().getHeader();
            // A null warning list becomes an empty list, so later isEmpty and join calls need no
            // null check.
            List<String> warnings = result.getWarnings() == null
                    ? List.of() : List.copyOf(result.getWarnings());
            List<String> hints = InvoiceBuyerHints.analyze(header);
            return new InstallmentInvoiceOption(label, invoiceNumber,
                    taxId == null ? "" : taxId, rial,
                    row.getWorkbenchStatusDisplay(), warnings, hints);
        }

        @Override
        public String toString() {
            // This text is what the combo box displays for each item.
            return label;
        }
    }
}
