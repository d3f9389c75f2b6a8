/*
 * Builds the invoice screen around one observable list of InvoiceRow objects, which the table
 * displays and InvoiceQueueStore saves whenever the list or a row's result changes. Rows arrive
 * from the file chooser or drag-and-drop; each JSON file is copied into the queue store, parsed
 * from that copy and prepended to the list. Sending and both status inquiries run in JavaFX Tasks
 * on daemon threads while setBusy disables the toolbar; results are applied to the rows on the FX
 * thread, then the table is refreshed and the queue saved. Export writes the rows' properties to a
 * UTF-8 CSV file, and summarize reports the outcome of a send.
 */
package com.calderen.moadian.ui;

import com.calderen.moadian.App;
import com.calderen.moadian.config.ConfigStore;
import com.calderen.moadian.service.InvoiceFileParser;
import com.calderen.moadian.service.InvoiceQueueStore;
import com.calderen.moadian.service.InvoiceWorkbenchStatusService;
import com.calderen.moadian.service.MoadianService;
import com.calderen.moadian.service.ParsedInvoice;
import com.calderen.moadian.service.SendResult;
import com.calderen.moadian.util.ExceptionMessages;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The core screen: import JSON invoices, show them in a table, send them to
 * Moadian, then query the status, and export a CSV report.
 */
public class InvoicesPane {

    /**
     * Formats the time prefix of each log line, so a message logged at 9:05:03 becomes "[09:05:03]
     * message".
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final App app;
    private final BorderPane root = new BorderPane();

    /**
     * Backing list of the table. Its order is the display order, new imports go to the front, and
     * persistRows saves it whole. Every change to it happens on the FX thread: in action and drag
     * handlers, in Task success handlers, and once during construction.
     */
    private final ObservableList<InvoiceRow> rows = FXCollections.observableArrayList();
    private final TableView<InvoiceRow> table = new TableView<>(rows);
    private final TextArea logArea = new TextArea();
    private final ProgressBar progressBar = new ProgressBar(0);
    /**
     * Placeholder text until updateCount first runs after an add, a removal or a restore.
     */
    private final Label countLabel = new Label("۰ صورتحساب");

    private final Button addBtn = new Button("افزودن فایل JSON");
    private final Button removeBtn = new Button("حذف انتخاب\u200cشده");
    private final Button sendBtn = new Button("ارسال به مودیان");
    private final Button refreshBtn = new Button("استعلام با UID");
    private final Button workbenchBtn = new Button("استعلام وضعیت کارپوشه");
    private final Button exportBtn = new Button("ذخیره گزارش");

    public InvoicesPane(App app) {
        this.app = app;
        // The controls must exist before loadPersistedRows runs, because it fills the table and
        // writes its restore message to logArea.
        build();
        loadPersistedRows();
    }

    public Node getNode() {
        return root;
    }

    /** Saves the current queue. */
    public void persistQueue() {
        // Delegates to persistRows, which saves a snapshot copy of the current rows.
        persistRows();
    }

    private void build() {
        root.getStyleClass().add("invoices-pane");
        root.setPadding(new Insets(16));

        root.setTop(buildHeader());
        root.setCenter(buildCenter());
        root.setBottom(buildFooter());
    }

    private Node buildHeader() {
        Label title = new Label("ارسال صورتحساب الکترونیک");
        title.getStyleClass().add("page-title");

        Label subtitle = new Label(
                "فایل\u200cهای JSON دانلودشده از صفحه\u200cی تراکنش\u200cهای سایت را افزوده و به سامانه مودیان ارسال کنید.");
        subtitle.getStyleClass().add("page-subtitle");
        subtitle.setWrapText(true);

        Label connectionNote = new Label(
                "حین ارسال، از اتصال پایدار اینترنت مطمئن شوید و فیلترشکن (VPN) را خاموش کنید تا ارتباط با سامانه مودیان قطع نشود.");
        connectionNote.getStyleClass().add("connection-warning");
        connectionNote.setWrapText(true);

        addBtn.getStyleClass().add("primary-button");
        sendBtn.getStyleClass().add("primary-button");
        removeBtn.getStyleClass().add("secondary-button");
        refreshBtn.getStyleClass().add("secondary-button");
        workbenchBtn.getStyleClass().add("secondary-button");
        exportBtn.getStyleClass().add("secondary-button");

        // Each handler runs on the FX thread. Send and the two inquiries move their network work
        // onto background threads.
        addBtn.setOnAction(e -> onAddFiles());
        removeBtn.setOnAction(e -> onRemoveSelected());
        sendBtn.setOnAction(e -> onSend());
        refreshBtn.setOnAction(e -> onRefresh());
        workbenchBtn.setOnAction(e -> onWorkbenchStatus());
        exportBtn.setOnAction(e -> onExport());

        // The growing spacer pushes countLabel to the far end of the toolbar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, addBtn, removeBtn, sendBtn, refreshBtn, workbenchBtn, exportBtn, spacer, countLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("toolbar");

        VBox header = new VBox(6, title, subtitle, connectionNote, toolbar);
        header.setPadding(new Insets(0, 0, 12, 0));
        return header;
    }

    private Node buildCenter() {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A fixed row height of 36 px lets the table lay out rows without measuring each one.
        table.setFixedCellSize(36);
        table.setPlaceholder(new Label("هنوز صورتحسابی افزوده نشده است. روی «افزودن فایل JSON» کلیک کنید."));

        // Each column pulls its text from an InvoiceRow display getter through textCol. The status
        // and warnings columns use variants that also set a highlight style class.
        TableColumn<InvoiceRow, String> cFile = textCol("فایل", 160, InvoiceRow::getFileName);
        TableColumn<InvoiceRow, String> cNo = textCol("شماره فاکتور", 110, InvoiceRow::getInvoiceNumberDisplay);
        TableColumn<InvoiceRow, String> cSubject = textCol("موضوع", 72, InvoiceRow::getSubjectTypeDisplay);
        TableColumn<InvoiceRow, String> cTotal = textCol("مبلغ کل", 130, InvoiceRow::getTotalDisplay);
        TableColumn<InvoiceRow, String> cTax = textCol("شناسه مالیاتی", 200, InvoiceRow::getTaxIdDisplay);
        TableColumn<InvoiceRow, String> cUid = textCol("UID", 220, InvoiceRow::getUidDisplay);
        TableColumn<InvoiceRow, String> cRef = textCol("شماره پیگیری", 150, InvoiceRow::getReferenceNumberDisplay);
        TableColumn<InvoiceRow, String> cStatus = warningAwareStatusCol("وضعیت ارسال", 110, InvoiceRow::getStatusDisplay);
        TableColumn<InvoiceRow, String> cWorkbench = textCol("کارپوشه", 140, InvoiceRow::getWorkbenchStatusDisplay);
        TableColumn<InvoiceRow, String> cWarnings = warningCol("هشدارها", 200, InvoiceRow::getWarningsDisplay);
        TableColumn<InvoiceRow, String> cMsg = textCol("توضیحات", 220, InvoiceRow::getMessageDisplay);

        // onExport writes its own column list, which has no subject column, so changing the
        // columns here leaves the CSV unchanged.
        table.getColumns().addAll(cFile, cNo, cSubject, cTotal, cTax, cUid, cRef, cStatus, cWorkbench, cWarnings, cMsg);

        // Mark rows whose invoice has warnings.
        table.setRowFactory(tv -> {
            return new TableRow<>() {
                @Override
                protected void updateItem(InvoiceRow item, boolean empty) {
                    super.updateItem(item, empty);
                    // Rows are recycled for different items, so the class is removed first and
                    // added back only for an item with warnings. Without the removal, a reused row
                    // would keep the highlight of its previous item.
                    getStyleClass().remove("warning-row");
                    if (!empty && item != null && item.hasWarnings()
                            && !getStyleClass().contains("warning-row")) {
                        getStyleClass().add("warning-row");
                    }
                }
            };
        });

        // A drag is accepted only if it carries files, and only in COPY mode, so the source files
        // are left where they are.
        table.setOnDragOver(e -> {
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });
        table.setOnDragDropped(e -> {
            if (e.getDragboard().hasFiles()) {
                // Dropped files go straight to addFiles, which skips names that do not end in
                // .json. Unlike the chooser path, a drop does not update the remembered import
                // folder.
                addFiles(e.getDragboard().getFiles());
                e.setDropCompleted(true);
            }
            e.consume();
        });

        VBox.setVgrow(table, Priority.ALWAYS);
        return table;
    }

    private static TableColumn<InvoiceRow, String> textCol(String title,
                                                           double prefWidth, Function<InvoiceRow, String> valueFn) {
        TableColumn<InvoiceRow, String> c = new TableColumn<>(title);
        c.setPrefWidth(prefWidth);
        c.setMinWidth(60);
        // A new SimpleStringProperty is built from valueFn each time, and it is not bound to the
        // row. Changed values therefore appear only after table.refresh(), which is why every path
        // that changes rows calls it.
        c.setCellValueFactory(cd -> {
            InvoiceRow row = cd.getValue();
            // A missing row and a null value both become an empty string.
            return new SimpleStringProperty(row == null ? "" : nullToEmpty(valueFn.apply(row)));
        });
        c.setCellFactory(col -> {
            TableCell<InvoiceRow, String> cell = new TableCell<>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Blank and whitespace-only values render with no text, so they look like an
                    // empty cell.
                    setText(empty || item == null || item.isBlank() ? null : item);
                }
            };
            TableCellContentPreview.attach(cell);
            return cell;
        });
        return c;
    }

    /** Like {@link #textCol} but highlights the cell itself when its row has warnings. */
    private static TableColumn<InvoiceRow, String> warningAwareStatusCol(String title, double prefWidth,
                                                                           Function<InvoiceRow, String> valueFn) {
        // Keeps the title, widths and value factory from textCol and replaces only the cell
        // factory.
        TableColumn<InvoiceRow, String> c = textCol(title, prefWidth, valueFn);
        c.setCellFactory(col -> new TableCell<>() {
            {
                // The instance initializer attaches the preview once per cell, at creation, just
                // as textCol does.
                TableCellContentPreview.attach(this);
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells also drop the style class, so a reused cell cannot carry a highlight
                // into a blank slot.
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    getStyleClass().remove("status-warning");
                    return;
                }
                setText(item);
                // The cell may not yet belong to a row, or its row may hold no item. In either
                // case row is null and the highlight is removed.
                InvoiceRow row = getTableRow() == null ? null : getTableRow().getItem();
                if (row != null && row.hasWarnings()) {
                    if (!getStyleClass().contains("status-warning")) {
                        getStyleClass().add("status-warning");
                    }
                } else {
                    getStyleClass().remove("status-warning");
                }
            }
        });
        return c;
    }

    /** Highlights the warnings column cell when it shows any warning text. */
    private static TableColumn<InvoiceRow, String> warningCol(String title, double prefWidth,
                                                               Function<InvoiceRow, String> valueFn) {
        TableColumn<InvoiceRow, String> c = textCol(title, prefWidth, valueFn);
        c.setCellFactory(col -> new TableCell<>() {
            {
                TableCellContentPreview.attach(this);
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // A lone em dash counts as "no warnings" and is shown blank without highlight. Any
                // other non-blank text is shown and highlighted.
                if (empty || item == null || item.isBlank() || "\u2014".equals(item)) {
                    setText(null);
                    getStyleClass().remove("status-warning");
                    return;
                }
                setText(item);
                if (!getStyleClass().contains("status-warning")) {
                    getStyleClass().add("status-warning");
                }
            }
        });
        return c;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private Node buildFooter() {
        // Read-only. Text is added only through log().
        logArea.setEditable(false);
        logArea.setWrapText(true);
        logArea.setPrefRowCount(7);
        logArea.getStyleClass().add("log-area");

        progressBar.setMaxWidth(Double.MAX_VALUE);
        // Hidden until setBusy(true) shows it during background work.
        progressBar.setVisible(false);

        Label logTitle = new Label("گزارش عملیات");
        logTitle.getStyleClass().add("field-label");

        VBox footer = new VBox(6, progressBar, logTitle, logArea);
        footer.setPadding(new Insets(12, 0, 0, 0));
        return footer;
    }

    // ---------------------------------------------------------------- actions

    private void onAddFiles() {
        FileChooser fc = new FileChooser();
        fc.setTitle("انتخاب فایل\u200cهای صورتحساب (JSON)");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("فایل JSON", "*.json"));

        // The chooser opens in the remembered folder only if that path is still a directory;
        // otherwise it uses its default location.
        String lastDir = app.getConfig().getLastJsonImportDirectory();
        if (lastDir != null && !lastDir.isBlank()) {
            File dir = new File(lastDir);
            if (dir.isDirectory()) {
                fc.setInitialDirectory(dir);
            }
        }

        // The dialog returns null on cancel, in which case nothing is remembered or added.
        List<File> files = fc.showOpenMultipleDialog(app.getPrimaryStage());
        if (files != null) {
            rememberJsonImportDirectory(files);
            addFiles(files);
        }
    }

    /** Persist the folder of the first selected JSON for the next import. */
    private void rememberJsonImportDirectory(List<File> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        // Only the first selected file's parent folder is stored.
        File parent = files.get(0).getParentFile();
        if (parent != null && parent.isDirectory()) {
            app.getConfig().setLastJsonImportDirectory(parent.getAbsolutePath());
            try {
                // This saves the whole config, not just the folder, and any failure is swallowed.
                ConfigStore.save(app.getConfig());
            } catch (Exception ignored) {
                // Failing to save the remembered folder is not treated as an error.
            }
        }
    }

    /**
     * Counts successes and failures per call. For example, three JSON files with one unparsable
     * give ok=2 and fail=1, so the final message reports both. If ok is 0, only the per-file
     * errors are logged and the queue is not saved.
     */
    private void addFiles(List<File> files) {
        InvoiceFileParser parser = new InvoiceFileParser();
        int ok = 0;
        int fail = 0;
        List<InvoiceRow> added = new ArrayList<>();
        for (File f : files) {
            // The extension check ignores case, so "A.JSON" is accepted. Skipped files are counted
            // neither as ok nor as fail.
            if (f == null || !f.getName().toLowerCase().endsWith(".json")) {
                continue;
            }
            Path stored = null;
            try {
                // The row is built from the stored copy rather than the user's file, so the queue
                // does not depend on the original location.
                stored = InvoiceQueueStore.storeUploadedJson(f.toPath());
                ParsedInvoice parsed = parser.parse(stored);
                InvoiceRow row = new InvoiceRow(parsed);
                // The table shows the user's original file name instead of the stored copy's name.
                row.setDisplayFileName(f.getName());
                added.add(row);
                ok++;
            } catch (Exception ex) {
                fail++;
                // No row refers to the copy of a file that failed, so it is removed again.
                if (stored != null) {
                    try {
                        Files.deleteIfExists(stored);
                    } catch (Exception ignored) {
                    }
                }
                // String concatenation turns a null exception message into the text "null" in the
                // log.
                log("خطا در خواندن «" + f.getName() + "»: " + ex.getMessage());
            }
        }
        if (!added.isEmpty()) {
            // Prepend so new invoices appear at the top of the table.
            rows.addAll(0, added);
        }
        // Runs even when nothing was added, which keeps the label in step with rows.
        updateCount();
        if (ok > 0) {
            // Needed because cell values are snapshots taken when the cell is built, not bindings.
            table.refresh();
            persistRows();
            log(ok + " صورتحساب افزوده شد." + (fail > 0 ? " " + fail + " فایل ناموفق." : ""));
        }
    }

    private void onRemoveSelected() {
        // The selection is copied first, because the live selection list changes as rows are
        // removed. Stored files are deleted before their rows leave the list.
        List<InvoiceRow> selected = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        for (InvoiceRow row : selected) {
            InvoiceQueueStore.deleteStoredFile(row);
        }
        rows.removeAll(selected);
        updateCount();
        persistRows();
    }

    private void onSend() {
        // A snapshot of the selection. Index i here must match result i in onSucceeded, so this
        // order is what pairs each row with its result.
        List<InvoiceRow> targetRows = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (targetRows.isEmpty()) {
            app.error("خطا", "حداقل یک صورتحساب را از جدول انتخاب کنید.");
            return;
        }
        // A null return means the connection settings are complete.
        String configErr = app.getConfig().validationError();
        if (configErr != null) {
            app.error("تنظیمات ناقص", configErr + "\nلطفاً ابتدا تنظیمات اتصال را کامل کنید.");
            return;
        }

        final String password = app.requestTokenPasswordIfNeeded();
        // A null password is treated as a cancelled send and logged.
        if (password == null) {
            log("ارسال لغو شد.");
            return;
        }

        // Parsed invoices are collected in targetRows order so that results can be matched back by
        // index.
        List<ParsedInvoice> parsedList = new ArrayList<>();
        for (InvoiceRow r : targetRows) {
            parsedList.add(r.getParsed());
        }
        // The service is created on the FX thread before the Task starts.
        MoadianService service = app.newService();
        setBusy(true);

        Task<List<SendResult>> task = new Task<>() {
            @Override
            protected List<SendResult> call() throws Exception {
                return service.sendAndInquire(parsedList, password,
                        msg -> Platform.runLater(() -> log(msg)), Thread::sleep);
            }
        };
        // Runs on the FX thread. Pairing stops at the shorter list: with 5 selected rows and 3
        // results, only the first 3 rows are updated.
        task.setOnSucceeded(e -> {
            List<SendResult> results = task.getValue();
            for (int i = 0; i < targetRows.size() && i < results.size(); i++) {
                targetRows.get(i).applyResult(results.get(i));
            }
            table.refresh();
            persistRows();
            // setBusy queues its changes through runLater, so the buttons re-enable after this
            // handler finishes.
            setBusy(false);
            summarize(results);
        });
        // On failure, every row keeps its previous result and nothing is persisted. fullChain
        // turns the exception and its causes into one message.
        task.setOnFailed(e -> {
            setBusy(false);
            Throwable ex = task.getException();
            String m = ExceptionMessages.fullChain(ex);
            log("خطای کلی در ارسال: " + m);
            app.error("خطا", "ارسال ناموفق بود:\n" + m);
        });

        // A daemon thread, so an unfinished send does not keep the JVM alive after the window
        // closes.
        Thread t = new Thread(task, "send-invoices");
        t.setDaemon(true);
        t.start();
    }

    private void onRefresh() {
        // Covers all rows, not just the selection. Only results with a non-blank UID or reference
        // number are queried. Every row must have a result, since getResult() is dereferenced
        // without a null check.
        List<InvoiceRow> targetRows = new ArrayList<>(rows);
        List<SendResult> results = new ArrayList<>();
        for (InvoiceRow r : targetRows) {
            SendResult sr = r.getResult();
            boolean hasUid = sr.getUid() != null && !sr.getUid().isBlank();
            boolean hasRef = sr.getReferenceNumber() != null && !sr.getReferenceNumber().isBlank();
            if (hasUid || hasRef) {
                results.add(sr);
            }
        }
        if (results.isEmpty()) {
            // Returns before asking for a password, so nothing is prompted when there is nothing
            // to query.
            app.info("استعلام", "صورتحساب ارسال\u200cشده\u200cای با UID یا شماره پیگیری برای استعلام وجود ندارد.");
            return;
        }

        final String password = app.requestTokenPasswordIfNeeded();
        if (password == null) {
            // A cancelled password ends the action silently, with no log line as onSend writes.
            return;
        }
        MoadianService service = app.newService();
        // runInquiry re-applies results on every row in targetRows, including rows that were not
        // queried, which simply redisplays their existing values.
        runInquiry(targetRows, "refresh-status", "استعلام", () -> {
            service.refreshStatuses(results, password, msg -> Platform.runLater(() -> log(msg)));
            // The refresh produces no value, so the lambda returns null to satisfy Callable.
            return null;
        });
    }

    /** Like {@link #onRefresh}, for the workbench status of the rows that have a tax ID. */
    private void onWorkbenchStatus() {
        // Selects rows by a non-blank tax ID only; UID and reference number play no part here.
        List<InvoiceRow> targetRows = new ArrayList<>(rows);
        List<SendResult> results = new ArrayList<>();
        for (InvoiceRow r : targetRows) {
            String taxId = r.getResult().getTaxId();
            if (taxId != null && !taxId.isBlank()) {
                results.add(r.getResult());
            }
        }
        if (results.isEmpty()) {
            app.info("استعلام کارپوشه", "صورتحسابی با شناسه مالیاتی برای استعلام کارپوشه وجود ندارد.");
            return;
        }

        final String password = app.requestTokenPasswordIfNeeded();
        if (password == null) {
            return;
        }
        // Built directly from the current config rather than through app.newService().
        InvoiceWorkbenchStatusService service = new InvoiceWorkbenchStatusService(app.getConfig());
        // Whatever refreshWorkbenchStatuses returns becomes the Task value, which onSucceeded does
        // not read.
        runInquiry(targetRows, "workbench-status", "استعلام وضعیت کارپوشه", () ->
                service.refreshWorkbenchStatuses(results, password, msg -> Platform.runLater(() -> log(msg))));
    }

    /**
     * Runs an inquiry off the FX thread with the buttons disabled, then re-applies the rows'
     * results, saves the queue and frees the buttons; a failure is logged and shown.
     */
    private void runInquiry(List<InvoiceRow> targetRows, String threadName, String label,
                            Callable<?> inquiry) {
        // Disables the toolbar before the worker starts. The change itself is applied later
        // through runLater.
        setBusy(true);

        Task<Object> task = new Task<>() {
            @Override
            protected Object call() throws Exception {
                // Any exception thrown by the inquiry lands in onFailed below.
                return inquiry.call();
            }
        };
        task.setOnSucceeded(e -> {
            // Re-apply results so the UI reflects updated statuses.
            for (InvoiceRow r : targetRows) {
                // The results list holds the rows' own SendResult objects, so whatever
                // the inquiry changed on them is copied into the row's display properties
                // here.
                r.applyResult(r.getResult());
            }
            table.refresh();
            // The queue is saved only after success, so a failed inquiry leaves the saved state
            // unchanged.
            persistRows();
            setBusy(false);
        });
        task.setOnFailed(e -> {
            setBusy(false);
            Throwable ex = task.getException();
            // getException() may be null, and then a fixed "unknown" text is shown instead of a
            // chain.
            String m = ex == null ? "نامشخص" : ExceptionMessages.fullChain(ex);
            log("خطا در " + label + ": " + m);
            app.error("خطا", label + " ناموفق بود:\n" + m);
        });

        // Thread names separate the send, refresh and workbench workers.
        Thread t = new Thread(task, threadName);
        t.setDaemon(true);
        t.start();
    }

    private void onExport() {
        // An empty table makes export do nothing, with no message.
        if (rows.isEmpty()) {
            return;
        }
        FileChooser fc = new FileChooser();
        fc.setTitle("ذخیره گزارش");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        fc.setInitialFileName("moadian-report.csv");
        File f = fc.showSaveDialog(app.getPrimaryStage());
        if (f == null) {
            return;
        }
        // try-with-resources closes the writer on both paths. A write error reports failure but
        // can leave a partly written file behind.
        try (BufferedWriter w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            // The byte order mark lets spreadsheet programs recognise the file as UTF-8.
            w.write('\uFEFF'); // UTF-8 byte order mark
            // Ten header fields, in the same order as the values written for each row below.
            w.write("فایل,شماره فاکتور,مبلغ,شناسه مالیاتی,UID,شماره پیگیری,وضعیت ارسال,کارپوشه,هشدارها,توضیحات");
            w.newLine();
            // Reads the rows' properties rather than the table's display getters, and writes rows
            // in table order.
            for (InvoiceRow r : rows) {
                w.write(csv(r.fileNameProperty().get()) + ","
                        + csv(r.invoiceNumberProperty().get()) + ","
                        + csv(r.totalProperty().get()) + ","
                        + csv(r.taxIdProperty().get()) + ","
                        + csv(r.uidProperty().get()) + ","
                        + csv(r.referenceNumberProperty().get()) + ","
                        + csv(r.statusProperty().get()) + ","
                        + csv(r.workbenchStatusProperty().get()) + ","
                        + csv(r.warningsProperty().get()) + ","
                        + csv(r.messageProperty().get()));
                w.newLine();
            }
            // Shown only once every row has been written without an exception.
            app.info("ذخیره شد", "گزارش با موفقیت ذخیره شد.");
        } catch (Exception e) {
            app.error("خطا", "ذخیره گزارش ناموفق بود:\n" + e.getMessage());
        }
    }

    /**
     * Doubles embedded quotes, then wraps the value in quotes if it holds a comma, newline or
     * quote. For example, a"b,c becomes "a""b,c".
     */
    private static String csv(String s) {
        if (s == null) {
            // A null value becomes an empty field.
            return "";
        }
        String v = s.replace("\"", "\"\"");
        if (v.contains(",") || v.contains("\n") || v.contains("\"")) {
            return "\"" + v + "\"";
        }
        return v;
    }

    /**
     * Tallies results by stage. SUCCESS counts as success and, if it has warnings, also as
     * successWithWarnings; FAILED, NOT_FOUND and ERROR count as failed; any other stage counts as
     * pending. For example, stages SUCCESS with one warning, ERROR and any third stage give 1
     * success, 1 failed, 1 pending and 1 with warnings.
     */
    private void summarize(List<SendResult> results) {
        int success = 0;
        int successWithWarnings = 0;
        int failed = 0;
        int pending = 0;
        StringBuilder warningDetails = new StringBuilder();
        for (SendResult r : results) {
            switch (r.getStage()) {
                case SUCCESS -> {
                    success++;
                    if (!r.getWarnings().isEmpty()) {
                        successWithWarnings++;
                        // The length is checked before appending, so the text can exceed 1200
                        // characters by one entry. After that, later invoices are still counted
                        // but no longer listed.
                        if (warningDetails.length() < 1200) {
                            String no = r.getSource().getInvoiceNumber();
                            warningDetails.append("\u2022 ")
                                    .append(no == null ? "\u2014" : no)
                                    .append(": ")
                                    .append(String.join(" | ", r.getWarnings()))
                                    .append("\n");
                        }
                    }
                }
                case FAILED, NOT_FOUND, ERROR -> failed++;
                default -> pending++;
            }
        }
        log("نتیجه: " + success + " موفق، " + failed + " ناموفق، " + pending + " در حال بررسی"
                + (successWithWarnings > 0 ? "، " + successWithWarnings + " با هشدار" : "") + ".");
        String summary = "موفق: " + success + "\nناموفق: " + failed + "\nدر حال بررسی: " + pending
                + (pending > 0 ? "\n\nبرای موارد «در حال بررسی» چند لحظه بعد «استعلام با UID» را بزنید." : "");
        if (successWithWarnings > 0) {
            // Any success with warnings switches the final dialog from info to warn and appends
            // the details.
            app.warn("پایان ارسال \u2014 با هشدار",
                    summary + "\n\n" + successWithWarnings + " صورتحساب با هشدار سامانه:\n\n" + warningDetails);
        } else {
            app.info("پایان ارسال", summary);
        }
    }

    private void setBusy(boolean busy) {
        // Wrapped in runLater so worker threads can call this too. Even on the FX thread, the
        // change is deferred until the current event finishes.
        Platform.runLater(() -> {
            progressBar.setVisible(busy);
            // An indeterminate bar shows while work runs.
            progressBar.setProgress(busy ? ProgressBar.INDETERMINATE_PROGRESS : 0);
            addBtn.setDisable(busy);
            removeBtn.setDisable(busy);
            sendBtn.setDisable(busy);
            refreshBtn.setDisable(busy);
            workbenchBtn.setDisable(busy);
            exportBtn.setDisable(busy);
        });
    }

    private void updateCount() {
        // Count text is built from rows.size() with Java's default integer formatting.
        countLabel.setText(rows.size() + " صورتحساب");
    }

    /**
     * Must run on the FX thread; background callers wrap it in Platform.runLater.
     */
    private void log(String msg) {
        String line = "[" + LocalTime.now().format(TIME_FMT) + "] " + msg + "\n";
        logArea.appendText(line);
    }

    private void loadPersistedRows() {
        // An empty result leaves the table empty and logs nothing. The returned list is used
        // without a null check.
        List<InvoiceRow> restored = InvoiceQueueStore.load();
        if (restored.isEmpty()) {
            return;
        }
        // setAll replaces the list content in one change.
        rows.setAll(restored);
        updateCount();
        table.refresh();
        log(restored.size() + " صورتحساب از اجرای قبلی بازیابی شد.");
    }

    private void persistRows() {
        // Passes a copy, so the store works on a snapshot that later list changes cannot affect.
        InvoiceQueueStore.saveRows(new ArrayList<>(rows));
    }
}
