/*
 * Builds the JavaFX connection-settings form, fills it from the app's shared config and copies it
 * back on demand. The constructor builds the controls first and then loads the config values into
 * them. The signing-mode radios decide whether the file-path group or the token group is shown.
 * Save and test both copy the form into the in-memory config and check validationError before
 * doing anything else. Save then persists through ConfigStore, while test runs
 * service.testConnection on a daemon thread and reports the result through the status label and
 * app dialogs.
 */
package com.calderen.moadian.ui;

import com.calderen.moadian.App;
import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.config.ConfigStore;
import com.calderen.moadian.config.SignMode;
import com.calderen.moadian.service.MoadianService;
import com.calderen.moadian.util.ExceptionMessages;

import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Settings screen: Memory ID, API URL, certificate signing mode (file vs
 * hardware token) and the relevant key/token paths. Persists everything via
 * {@link ConfigStore} and offers a "test connection" that performs a real
 * full-info request to Moadian using the current form values.
 */
public class SettingsPane {

    /**
     * Owning application, used for the shared config, the primary stage that owns file dialogs,
     * info and error dialogs, the token password prompt and new service instances.
     */
    private final App app;
    /**
     * Top-level container with 16px vertical spacing, returned by getNode for embedding.
     */
    private final VBox root = new VBox(16);

    // --- form fields ---
    private final TextField memoryIdField = new TextField();
    private final TextField apiUrlField = new TextField();
    /** Optional manual IP for the Moadian server — bypasses local DNS if it refuses. */
    private final TextField hostOverrideField = new TextField();

    /**
     * Both radios join this group, so at most one is selected; it starts with file mode selected.
     */
    private final ToggleGroup signModeGroup = new ToggleGroup();
    private final RadioButton fileModeRadio = new RadioButton("فایل کلید خصوصی و گواهی امضا (PKCS#8)");
    private final RadioButton tokenModeRadio = new RadioButton("توکن سخت‌افزاری (PKCS#11 — مثل ePass3003)");

    private final TextField privateKeyField = new TextField();
    private final TextField certificateField = new TextField();
    private final TextField libraryField = new TextField();
    private final TextField aliasField = new TextField();

    /**
     * Only one of the two groups is visible and managed at a time, as decided by
     * updateGroupVisibility.
     */
    private final VBox fileGroup = new VBox(10);
    private final VBox tokenGroup = new VBox(10);

    /**
     * Changed only through setStatus, which keeps exactly one of the status-ok or status-error
     * style classes on it.
     */
    private final Label statusLabel = new Label();

    /**
     * build must run before loadFromConfig, because loading overwrites the defaults set during
     * construction, such as the default API URL and the initial file-mode selection.
     */
    public SettingsPane(App app) {
        this.app = app;
        build();
        loadFromConfig();
    }

    public Node getNode() {
        return root;
    }

    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    private void build() {
        root.setPadding(new Insets(24));
        root.getStyleClass().add("settings-pane");

        Label title = new Label("تنظیمات اتصال به سامانه مودیان");
        title.getStyleClass().add("page-title");

        Label hint = new Label("این اطلاعات یک‌بار وارد و ذخیره می‌شود و روی همین رایانه نگهداری می‌گردد.");
        hint.getStyleClass().add("page-subtitle");
        hint.setWrapText(true);

        // ---- Basic info ----
        GridPane basic = new GridPane();
        basic.setHgap(12);
        basic.setVgap(12);

        memoryIdField.setPromptText("مثال: A11216");
        // Only a placeholder value, since loadFromConfig replaces it with the configured URL right
        // after build.
        apiUrlField.setText(AppConfig.DEFAULT_API_URL);

        Label memoryHint = new Label(
                "شناسه حافظه مالیاتی فقط در این اپ نگهداری می‌شود و در سایت نمونه از کاربر گرفته نمی‌شود.");
        memoryHint.getStyleClass().add("page-subtitle");
        memoryHint.setWrapText(true);

        basic.add(labeled("شناسه یکتای حافظه مالیاتی (Memory ID):"), 0, 0);
        basic.add(memoryIdField, 1, 0);
        basic.add(labeled("آدرس وب‌سرویس سامانه:"), 0, 1);
        basic.add(apiUrlField, 1, 1);
        hostOverrideField.setPromptText("اختیاری — مثال: 185.x.x.x");
        basic.add(labeled("IP سرور مودیان (اختیاری — اگر DNS ویندوز کار نمی‌کند):"), 0, 2);
        basic.add(hostOverrideField, 1, 2);
        GridPane.setHgrow(memoryIdField, Priority.ALWAYS);
        GridPane.setHgrow(apiUrlField, Priority.ALWAYS);
        GridPane.setHgrow(hostOverrideField, Priority.ALWAYS);

        // ---- Signing mode ----
        fileModeRadio.setToggleGroup(signModeGroup);
        tokenModeRadio.setToggleGroup(signModeGroup);
        // The selection listener is registered later, so this default does not trigger it; the
        // explicit updateGroupVisibility call at the end of build sets the initial layout.
        fileModeRadio.setSelected(true);
        HBox modeBox = new HBox(24, fileModeRadio, tokenModeRadio);
        modeBox.getStyleClass().add("mode-box");

        // file-based group
        buildFileGroup();
        // token-based group
        buildTokenGroup();

        // Fires on every selection change, including the one loadFromConfig makes when the stored
        // mode is TOKEN.
        signModeGroup.selectedToggleProperty().addListener((o, a, b) -> updateGroupVisibility());

        // ---- Buttons ----
        Button saveBtn = new Button("ذخیره تنظیمات");
        saveBtn.getStyleClass().add("primary-button");
        saveBtn.setOnAction(e -> onSave());

        Button testBtn = new Button("تست اتصال");
        testBtn.getStyleClass().add("secondary-button");
        testBtn.setOnAction(e -> onTest());

        HBox actions = new HBox(12, saveBtn, testBtn);
        actions.setAlignment(Pos.CENTER_LEFT);

        statusLabel.getStyleClass().add("status-label");
        statusLabel.setWrapText(true);

        root.getChildren().addAll(title, hint, memoryHint, basic,
                modeBox, fileGroup, tokenGroup, actions, statusLabel);
        // The listener reacts only to changes, so the state built from the default selection must
        // be applied explicitly.
        updateGroupVisibility();
    }

    private void buildFileGroup() {
        // setAll replaces any existing children, so the group holds only these three rows.
        fileGroup.getChildren().setAll(
                fileRow("فایل کلید خصوصی (privateKey):", privateKeyField,
                        "انتخاب فایل کلید", new FileChooser.ExtensionFilter(
                                "کلید خصوصی", "*.pem", "*.key", "*.*")),
                fileRow("فایل گواهی امضا (certificate.crt):", certificateField,
                        "انتخاب فایل گواهی", new FileChooser.ExtensionFilter(
                                "گواهی X.509", "*.crt", "*.cer", "*.*")),
                generateKeyButton());
    }

    /** Opens the key generator; its key and certificate paths fill the fields (saved with the rest). */
    private Node generateKeyButton() {
        Button generate = new Button("تولید کلید و CSR جدید");
        generate.getStyleClass().add("secondary-button");
        // Acts only when the dialog returns a value; the returned paths fill the text fields but
        // reach the config only when save or test calls applyToConfig.
        generate.setOnAction(e -> SigningKeyDialog.show(app.getPrimaryStage()).ifPresent(m -> {
            privateKeyField.setText(m.privateKeyPath().toString());
            certificateField.setText(m.certificatePath().toString());
        }));
        return generate;
    }

    private void buildTokenGroup() {
        libraryField.setPromptText("مثال: C:/ShuttleCsp11_3003.dll");
        aliasField.setPromptText("نام گواهی روی توکن (Certificate Name)");

        Label note = new Label("پسورد توکن ذخیره نمی‌شود و هنگام ارسال یا تست اتصال از شما پرسیده می‌شود.");
        note.getStyleClass().add("guide-note");
        note.setWrapText(true);

        tokenGroup.getChildren().setAll(
                fileRow("کتابخانه‌ی PKCS#11 توکن (dll):", libraryField,
                        "انتخاب کتابخانه", new FileChooser.ExtensionFilter("کتابخانه", "*.dll", "*.*")),
                labeledField("نام گواهی روی توکن (Alias):", aliasField),
                note);
    }

    /** A row with a label, a path text field and a "browse" button. */
    private Node fileRow(String label, TextField field, String browseText,
                         FileChooser.ExtensionFilter filter) {
        Label l = labeled(label);
        // Stays editable so a path can be typed directly as well as picked with the browse button.
        field.setEditable(true);
        HBox.setHgrow(field, Priority.ALWAYS);
        Button browse = new Button(browseText);
        browse.getStyleClass().add("secondary-button");
        browse.setOnAction(e -> {
            // A new chooser is created on each click, so the single filter added here is never
            // added twice; the "*.*" patterns still allow any file.
            FileChooser fc = new FileChooser();
            fc.setTitle(browseText);
            fc.getExtensionFilters().add(filter);
            File f = fc.showOpenDialog(app.getPrimaryStage());
            // A null result means the dialog was cancelled, and the field keeps its previous text.
            if (f != null) {
                field.setText(f.getAbsolutePath());
            }
        });
        HBox row = new HBox(8, field, browse);
        return new VBox(6, l, row);
    }

    private Node labeledField(String label, TextField field) {
        return new VBox(6, labeled(label), field);
    }

    private Label labeled(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("field-label");
        return l;
    }

    /**
     * Setting managed to false removes the hidden group from layout, so it leaves no empty gap;
     * changing visibility alone would keep its space.
     */
    private void updateGroupVisibility() {
        boolean fileMode = fileModeRadio.isSelected();
        fileGroup.setVisible(fileMode);
        fileGroup.setManaged(fileMode);
        tokenGroup.setVisible(!fileMode);
        tokenGroup.setManaged(!fileMode);
    }

    // ------------------------------------------------------------------
    // Data binding
    // ------------------------------------------------------------------

    private void loadFromConfig() {
        AppConfig c = app.getConfig();
        memoryIdField.setText(c.getMemoryId());
        apiUrlField.setText(c.getApiUrl());
        hostOverrideField.setText(c.getHostOverrideIp());
        privateKeyField.setText(c.getPrivateKeyPath());
        certificateField.setText(c.getCertificatePath());
        libraryField.setText(c.getPkcs11LibraryPath());
        aliasField.setText(c.getCertAlias());
        // Any mode other than TOKEN, including null, falls back to file mode.
        if (c.getSignMode() == SignMode.TOKEN) {
            tokenModeRadio.setSelected(true);
        } else {
            fileModeRadio.setSelected(true);
        }
        updateGroupVisibility();
    }

    /** Reads the form into the in-memory config (does not persist). */
    private void applyToConfig() {
        AppConfig c = app.getConfig();
        c.setMemoryId(memoryIdField.getText());
        c.setApiUrl(apiUrlField.getText());
        c.setHostOverrideIp(hostOverrideField.getText());
        // The fields of both modes are always written, so the paths of the inactive mode are kept
        // in the config when the mode is switched.
        c.setSignMode(tokenModeRadio.isSelected() ? SignMode.TOKEN : SignMode.FILE);
        c.setPrivateKeyPath(privateKeyField.getText());
        c.setCertificatePath(certificateField.getText());
        c.setPkcs11LibraryPath(libraryField.getText());
        c.setCertAlias(aliasField.getText());
    }

    // ------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------

    private void onSave() {
        // The shared config is changed before validation, so rejected values still stay in memory
        // after a failed save.
        applyToConfig();
        String err = app.getConfig().validationError();
        if (err != null) {
            setStatus(err, true);
            app.error("تنظیمات ناقص", err);
            return;
        }
        // Any exception from persisting is reported in both the status label and an error dialog;
        // the in-memory config keeps the new values.
        try {
            ConfigStore.save(app.getConfig());
            setStatus("تنظیمات با موفقیت ذخیره شد.", false);
            app.info("ذخیره شد", "تنظیمات با موفقیت ذخیره شد.");
        } catch (Exception e) {
            setStatus("خطا در ذخیره تنظیمات: " + e.getMessage(), true);
            app.error("خطا", "ذخیره تنظیمات ناموفق بود:\n" + e.getMessage());
        }
    }

    private void onTest() {
        // Test uses the current form values without persisting them, though they remain in the
        // in-memory config afterwards.
        applyToConfig();
        String err = app.getConfig().validationError();
        if (err != null) {
            setStatus(err, true);
            app.error("تنظیمات ناقص", err);
            return;
        }
        // Token mode: ask for the PIN inside the app, like at send time.
        String password = app.requestTokenPasswordIfNeeded();
        if (password == null) {
            setStatus("تست اتصال لغو شد.", true);
            return;
        }
        setStatus("در حال تست اتصال به سامانه…", false);
        // The service is created on the calling thread after the config has been updated, and the
        // worker thread only calls into it.
        MoadianService service = app.newService();
        // call() runs on the worker thread; as with any JavaFX Task, the onSucceeded and onFailed
        // handlers run on the FX application thread, where they may read getValue or getException.
        Task<FiscalFullInformationModel> task = new Task<>() {
            @Override
            protected FiscalFullInformationModel call() throws Exception {
                return service.testConnection(password);
            }
        };
        task.setOnSucceeded(e -> {
            FiscalFullInformationModel info = task.getValue();
            // safe turns null or blank fields into a dash, so a partly empty response still gives
            // a complete message.
            String msg = "اتصال موفق بود.\n"
                    + "نام: " + safe(info.getNameTrade()) + "\n"
                    + "وضعیت حافظه: " + safe(info.getFiscalStatus()) + "\n"
                    + "کد اقتصادی: " + safe(info.getEconomicCode());
            setStatus("اتصال موفق بود.", false);
            app.info("تست اتصال", msg);
        });
        task.setOnFailed(e -> {
            Throwable ex = task.getException();
            // The reported text is built from the failure by ExceptionMessages.fullChain rather
            // than from the top-level message alone.
            String m = ExceptionMessages.fullChain(ex);
            setStatus("اتصال ناموفق: " + m, true);
            app.error("خطای اتصال", "اتصال به سامانه ناموفق بود:\n" + m);
        });
        // A daemon thread does not keep the JVM running if the app is closed while a test is still
        // in progress.
        Thread t = new Thread(task, "test-connection");
        t.setDaemon(true);
        t.start();
    }

    /**
     * For example, null gives "—", "  " gives "—" and "A1" gives "A1".
     */
    private static String safe(String s) {
        return (s == null || s.isBlank()) ? "—" : s;
    }

    /**
     * runLater lets this be called from any thread; updates are queued in call order, even when
     * called from the FX thread itself.
     */
    private void setStatus(String text, boolean error) {
        Platform.runLater(() -> {
            statusLabel.setText(text);
            statusLabel.getStyleClass().removeAll("status-ok", "status-error");
            statusLabel.getStyleClass().add(error ? "status-error" : "status-ok");
        });
    }
}
