/*
 * JavaFX window that loads the saved settings, builds three fixed tabs (invoices, payments,
 * connection settings) and shows them right-to-left. Each pane receives this App instance and uses
 * it to reach the shared settings object, the owner stage, a service factory, a token PIN prompt
 * and modal alert helpers. The config and primaryStage fields are set only in start, so those
 * helpers work only after the window has been started. Closing the window asks the invoices pane
 * to persist its queue.
 */
package com.calderen.moadian;

import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.config.ConfigStore;
import com.calderen.moadian.config.SignMode;
import com.calderen.moadian.service.MoadianService;
import com.calderen.moadian.ui.InvoicesPane;
import com.calderen.moadian.ui.PaymentsPane;
import com.calderen.moadian.ui.SettingsPane;

import java.io.InputStream;
import java.util.Optional;

import javafx.application.Application;
import javafx.geometry.NodeOrientation;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class App extends Application {

    /**
     * Null until start runs; every pane and every service created by newService uses this same
     * instance.
     */
    private AppConfig config;
    private Stage primaryStage;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        this.primaryStage = stage;
        // load falls back to a fresh AppConfig when the file is missing or unreadable, so config
        // is never null past this point.
        this.config = ConfigStore.load();

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        InvoicesPane invoicesPane = new InvoicesPane(this);
        PaymentsPane paymentsPane = new PaymentsPane(this);
        SettingsPane settingsPane = new SettingsPane(this);

        Tab invoicesTab = new Tab("صورتحساب‌ها", invoicesPane.getNode());
        Tab paymentsTab = new Tab("ثبت پرداخت", paymentsPane.getNode());
        Tab settingsTab = new Tab("تنظیمات اتصال", settingsPane.getNode());
        tabs.getTabs().addAll(invoicesTab, paymentsTab, settingsTab);

        // A non-null message means the settings are incomplete, so the settings tab opens first
        // instead of invoices.
        if (config.validationError() != null) {
            tabs.getSelectionModel().select(settingsTab);
        }

        Scene scene = new Scene(tabs, 1040, 720);
        scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Requires /app.css on the classpath; if getResource returns null, the toExternalForm call
        // throws and the window is not shown.
        scene.getStylesheets().add(getClass().getResource("/app.css").toExternalForm());

        stage.setTitle("نمونه‌سافت — ارسال صورتحساب الکترونیک به سامانه مودیان");
        // Runs on every close request, so the queue is saved whichever way the window is closed.
        stage.setOnCloseRequest(e -> invoicesPane.persistQueue());
        stage.setScene(scene);
        stage.setMinWidth(900);
        stage.setMinHeight(600);
        loadAppIcon(stage);
        stage.show();
    }

    private void loadAppIcon(Stage stage) {
        // A missing logo or any read failure is swallowed, and the window keeps the platform
        // default icon.
        try (InputStream in = getClass().getResourceAsStream("/logo.png")) {
            if (in != null) {
                stage.getIcons().add(new Image(in));
            }
        } catch (Exception ignored) {
        }
    }

    public AppConfig getConfig() {
        return config;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Builds a new service on each call from whatever the settings object holds at that moment.
     */
    public MoadianService newService() {
        return new MoadianService(config);
    }

    /**
     * Returns "" in FILE mode without prompting, the typed PIN when OK is pressed, and null on
     * Cancel or when the dialog is closed, so callers must treat null as an abort.
     */
    public String requestTokenPasswordIfNeeded() {
        if (config.getSignMode() != SignMode.TOKEN) {
            return "";
        }
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(primaryStage);
        dialog.setTitle("پسورد توکن");
        dialog.setHeaderText("پسورد توکن سخت‌افزاری را وارد کنید");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        PasswordField pf = new PasswordField();
        pf.setPromptText("پسورد توکن");
        VBox box = new VBox(8, new Label("پسورد توکن (PIN):"), pf);
        box.setStyle("-fx-padding: 12;");
        dialog.getDialogPane().setContent(box);
        // Any button other than OK maps to null, which showAndWait turns into an empty Optional,
        // and orElse then returns null.
        dialog.setResultConverter(bt -> bt == ButtonType.OK ? pf.getText() : null);

        Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }

    public void warn(String title, String message) {
        alert(Alert.AlertType.WARNING, title, message);
    }

    public void info(String title, String message) {
        alert(Alert.AlertType.INFORMATION, title, message);
    }

    public void error(String title, String message) {
        alert(Alert.AlertType.ERROR, title, message);
    }

    /**
     * Modal and owned by the main stage, so this blocks the caller until the user dismisses it.
     */
    private void alert(Alert.AlertType type, String title, String message) {
        Alert a = new Alert(type);
        a.initOwner(primaryStage);
        a.setTitle(title);
        a.setHeaderText(null);
        a.setContentText(message);
        a.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        a.getDialogPane().setMinWidth(420);
        a.showAndWait();
    }
}
