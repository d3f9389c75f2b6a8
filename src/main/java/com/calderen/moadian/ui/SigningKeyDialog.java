/*
 * Collects certificate subject fields and an output folder in a modal right-to-left dialog, then
 * asks MoadianSigningKeyGenerator to write a private key, public key, CSR and certificate into
 * that folder, all named with today's date. If any of those four files already exists, the user
 * must confirm the overwrite before generation. Any exception during path building or generation
 * is shown in an error alert and ends in an empty result. On success a second dialog lists the
 * four paths and offers to copy the public key or CSR, and the output folder is opened on a
 * background thread.
 */
package com.calderen.moadian.ui;

import com.calderen.moadian.crypto.MoadianSigningKeyGenerator;
import com.calderen.moadian.util.AppPaths;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

public final class SigningKeyDialog {
    /**
     * BASIC_ISO_DATE gives eight digits, year then month then day, with no separators, so the four
     * file names share one stamp and a second run on the same day produces the same names.
     */
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.BASIC_ISO_DATE;

    /**
     * Only static members; the class is never instantiated.
     */
    private SigningKeyDialog() {
    }

    /**
     * Blocks in showAndWait until the user answers, so it must be called on the JavaFX thread; the
     * result is empty on cancel, on a declined overwrite or on any error.
     */
    public static Optional<MoadianSigningKeyGenerator.GeneratedSigningMaterial> show(final Window owner) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("تولید کلید و CSR مودیان");
        dialog.setHeaderText("همان خروجی ابزار سایت ستاره‌نگار — سه فایل برای مودیان + گواهی داخلی اپ");
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        final TextField cnField = new TextField();
        cnField.setPromptText("مثال: فروشگاه طلای نمونه یا شناسه درخواستی مودیان");
        final TextField orgField = new TextField();
        orgField.setPromptText("اختیاری — نام شخص حقوقی");
        final TextField ouField = new TextField();
        ouField.setPromptText("اختیاری — مثال: شعبه مرکزی");
        final TextField localityField = new TextField();
        localityField.setPromptText("اختیاری — شهر");
        final TextField provinceField = new TextField();
        provinceField.setPromptText("اختیاری — استان");
        // The folder field is read-only, so its text is always either the AppPaths.keysDir()
        // default or a path picked in the chooser below.
        final TextField folderField = new TextField(AppPaths.keysDir().toString());
        folderField.setEditable(false);
        final Button browseFolder = new Button("انتخاب پوشه");
        browseFolder.getStyleClass().add("secondary-button");
        // A cancelled chooser returns null, which keeps the previously shown folder.
        browseFolder.setOnAction(e -> {
            final DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("پوشه ذخیره فایل‌های کلید");
            dc.setInitialDirectory(AppPaths.keysDir().toFile());
            final File dir = dc.showDialog(owner);
            if (dir != null) {
                folderField.setText(dir.getAbsolutePath());
            }
        });

        final GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(8, 0, 0, 0));
        // row advances after each field row; the folder row is the last and also puts the browse
        // button in column 2, so it does not advance.
        int row = 0;
        grid.add(new Label("نام مشترک (CN) *:"), 0, row);
        grid.add(cnField, 1, row++);
        grid.add(new Label("سازمان (O):"), 0, row);
        grid.add(orgField, 1, row++);
        grid.add(new Label("واحد سازمانی (OU):"), 0, row);
        grid.add(ouField, 1, row++);
        grid.add(new Label("شهر (L):"), 0, row);
        grid.add(localityField, 1, row++);
        grid.add(new Label("استان (ST):"), 0, row);
        grid.add(provinceField, 1, row++);
        grid.add(new Label("پوشه ذخیره:"), 0, row);
        grid.add(folderField, 1, row);
        grid.add(browseFolder, 2, row);
        // Only the input column grows, so the labels keep their natural width when the dialog is
        // widened.
        GridPane.setHgrow(cnField, Priority.ALWAYS);
        GridPane.setHgrow(orgField, Priority.ALWAYS);
        GridPane.setHgrow(ouField, Priority.ALWAYS);
        GridPane.setHgrow(localityField, Priority.ALWAYS);
        GridPane.setHgrow(provinceField, Priority.ALWAYS);
        GridPane.setHgrow(folderField, Priority.ALWAYS);

        final Label warning = new Label(
            "فایل modian_private_*.pem را مانند رمز عبور نگه دارید و در هیچ سایتی آپلود نکنید. "
                + "در سامانه مودیان فقط modian_public_*.pem را بارگذاری کنید؛ private و csr را هرگز آپلود نکنید. "
                + "کشور در CSR به‌صورت ثابت IR تنظیم می‌شود.");
        warning.getStyleClass().add("guide-note");
        warning.setWrapText(true);

        final Label note = new Label(
            "فایل modian_certificate_*.crt فقط برای امضای درخواست‌ها در این برنامه است و در مودیان بارگذاری نمی‌شود. "
                + "اگر قبلاً با یک کلید شناسه یکتا گرفته‌اید، همان کلید قبلی را استفاده کنید.");
        note.setWrapText(true);

        final VBox content = new VBox(10, grid, warning, note);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setMinWidth(560);

        // An empty result means the window was closed without a button; both that and Cancel end
        // here without writing anything.
        final Optional<ButtonType> choice = dialog.showAndWait();
        if (choice.isEmpty() || choice.get() != ButtonType.OK) {
            return Optional.empty();
        }
        try {
            // Trimming guards against stray spaces; a path that cannot be parsed throws here and
            // is reported by the catch block.
            final Path outDir = Path.of(folderField.getText().trim());
            // Uses the local date of this machine, which decides the file names and which existing
            // files count as a clash.
            final String stamp = LocalDate.now().format(FILE_DATE);
            final Path priv = outDir.resolve("modian_private_" + stamp + ".pem");
            final Path pub = outDir.resolve("modian_public_" + stamp + ".pem");
            final Path csr = outDir.resolve("modian_request_" + stamp + ".csr");
            final Path cert = outDir.resolve("modian_certificate_" + stamp + ".crt");
            // A clash on any one of the four files is enough to ask; closing the confirmation
            // counts as Cancel through orElse.
            if (Files.exists(priv) || Files.exists(pub) || Files.exists(csr) || Files.exists(cert)) {
                final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.initOwner(owner);
                confirm.setTitle("بازنویسی فایل‌ها");
                confirm.setHeaderText("فایل‌های امروز در این پوشه از قبل وجود دارند.");
                confirm.setContentText("با ادامه، فایل‌های modian_* با تاریخ امروز جایگزین می‌شوند. ادامه می‌دهید؟");
                confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                    return Optional.empty();
                }
            }
            // Field texts are passed as typed, without trimming or an empty check here; whatever
            // the generator throws for them reaches the catch block.
            final MoadianSigningKeyGenerator.GeneratedSigningMaterial material =
                MoadianSigningKeyGenerator.generate(
                    outDir,
                    new MoadianSigningKeyGenerator.SubjectFields(
                        cnField.getText(),
                        orgField.getText(),
                        ouField.getText(),
                        localityField.getText(),
                        provinceField.getText()
                    )
                );
            // The success dialog is modal, so the caller receives the material only after the user
            // closes it.
            showSuccess(owner, material);
            return Optional.of(material);
        } catch (final Exception ex) {
            final Alert err = new Alert(Alert.AlertType.ERROR);
            err.initOwner(owner);
            err.setTitle("خطا");
            err.setHeaderText("تولید کلید ناموفق بود");
            // Some exceptions carry no message, so toString is used to still show the exception
            // type.
            err.setContentText(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            err.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            err.showAndWait();
            return Optional.empty();
        }
    }

    /**
     * Shows the generated paths, copies the chosen text to the clipboard, then opens the folder
     * that holds the private key.
     */
    private static void showSuccess(final Window owner, final MoadianSigningKeyGenerator.GeneratedSigningMaterial material) {
        final Dialog<ButtonType> done = new Dialog<>();
        done.initOwner(owner);
        done.setTitle("سه فایل ایجاد شد");
        done.setHeaderText("فایل private را امن نگه دارید؛ فقط public را در مودیان بارگذاری کنید");
        done.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The two copy buttons get ButtonData.OTHER and close the dialog when pressed; the close
        // button takes Cancel's data, which lets the window close control work.
        done.getDialogPane().getButtonTypes().addAll(
            new ButtonType("کپی کلید عمومی"),
            new ButtonType("کپی CSR"),
            new ButtonType("بستن", ButtonType.CANCEL.getButtonData())
        );
        final TextArea steps = new TextArea(
            "۱) برای دریافت شناسه حافظه مالیاتی، فقط modian_public_*.pem را در سامانه مودیان بارگذاری کنید.\n"
                + "۲) شناسه یکتا (Memory ID) را در تنظیمات این برنامه وارد کنید.\n"
                + "۳) مسیر کلید خصوصی و گواهی داخلی (.crt) به‌صورت خودکار در تنظیمات پر می‌شود.\n\n"
                + "کلید خصوصی (محرمانه):\n" + material.privateKeyPath()
                + "\n\nکلید عمومی (مودیان):\n" + material.publicKeyPath()
                + "\n\nCSR (مودیان):\n" + material.csrPath()
                + "\n\nگواهی داخلی اپ (در مودیان بارگذاری نشود):\n" + material.certificatePath());
        steps.setEditable(false);
        steps.setWrapText(true);
        steps.setPrefRowCount(12);
        final VBox box = new VBox(8, steps);
        done.getDialogPane().setContent(box);
        done.getDialogPane().setMinWidth(600);
        // The pressed button is matched by its label text, so changing a label here means changing
        // the matching string below as well; each copy closes the dialog, so one showing copies at
        // most one item.
        done.showAndWait().ifPresent(bt -> {
            final ClipboardContent cc = new ClipboardContent();
            if ("کپی کلید عمومی".equals(bt.getText())) {
                // Copies the portal form that the generator derives from the PEM, not the PEM text
                // written to disk.
                cc.putString(MoadianSigningKeyGenerator.publicKeyForPortal(material.publicPem()));
                Clipboard.getSystemClipboard().setContent(cc);
            } else if ("کپی CSR".equals(bt.getText())) {
                cc.putString(MoadianSigningKeyGenerator.csrForPortal(material.csrPem()));
                Clipboard.getSystemClipboard().setContent(cc);
            }
        });
        // A null parent, an unsupported desktop or an open failure all end in the catch block, so
        // the dialog result is unaffected. It runs off the FX thread: on Linux the AWT desktop call
        // can block for good while JavaFX runs the GTK loop.
        final Thread open = new Thread(() -> {
        try {
            if (Files.isDirectory(material.privateKeyPath().getParent())
                && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(material.privateKeyPath().getParent().toFile());
            }
        } catch (final Exception ignored) {
            // opening the output folder is best-effort
        }
        }, "open-key-folder");
        // Daemon, so a desktop call that never returns cannot keep the JVM alive at exit.
        open.setDaemon(true);
        open.start();
    }
}
