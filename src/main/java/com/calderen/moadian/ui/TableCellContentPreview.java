/*
 * Adds a hover preview and click-to-copy to String table cells. attach installs mouse handlers;
 * entering or moving over a non-blank cell lazily builds one shared popup, fills it with the cell
 * text and places it near the cursor inside the owner window, and leaving the cell hides it. A
 * primary click copies the text to the system clipboard and switches the hint to a copied message
 * for 1.2 seconds. All state is static and shared by every attached cell, so it is used from the
 * JavaFX thread with at most one popup visible.
 */
package com.calderen.moadian.ui;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * A lightweight hover popup for {@link TableCell} text, shown immediately; clicking the cell copies its text.
 */
public final class TableCellContentPreview {
    /**
     * Gap in pixels between the cursor and the popup corner, used on both axes and again when the
     * popup flips to the other side.
     */
    private static final double CURSOR_OFFSET = 18;
    /**
     * Caps the text width so long values wrap; the box allows 28 more for its left and right
     * padding of 14 each.
     */
    private static final double MAX_POPUP_WIDTH = 520;

    /**
     * Null until the first hover over a cell with text; ensurePopup then creates it together with
     * both labels.
     */
    private static Popup popup;
    private static Label contentLabel;
    private static Label hintLabel;
    /**
     * While running it marks the copied hint as current, so hover events leave that hint alone.
     */
    private static PauseTransition copiedResetTimer;

    private TableCellContentPreview() {
    }

    /**
     * The setOn calls replace any mouse handlers already set on the cell for these events.
     */
    public static void attach(final TableCell<?, String> cell) {
        cell.getStyleClass().add("previewable-cell");
        cell.setOnMouseEntered(TableCellContentPreview::onMouseOverCell);
        cell.setOnMouseMoved(TableCellContentPreview::onMouseOverCell);
        cell.setOnMouseExited(e -> hide());
        cell.setOnMouseClicked(TableCellContentPreview::onMouseClickCell);
    }

    @SuppressWarnings("unchecked")
    private static void onMouseOverCell(final MouseEvent event) {
        if (!(event.getSource() instanceof TableCell<?, ?>)) {
            return;
        }
        final TableCell<?, String> cell = (TableCell<?, String>) event.getSource();
        final String text = cell.getItem();
        // Empty and whitespace-only cells show nothing, and a popup left from a previous cell is
        // hidden.
        if (text == null || text.isBlank()) {
            hide();
            return;
        }
        ensurePopup();
        contentLabel.setText(text);
        if (copiedResetTimer == null || copiedResetTimer.getStatus() != Animation.Status.RUNNING) {
            hintLabel.setText("کلیک برای کپی");
        }
        final Window window = cell.getScene() == null ? null : cell.getScene().getWindow();
        // A cell outside any window gets its text set but no popup.
        if (window == null) {
            return;
        }
        // Placed before showing so it never appears at a default spot, and placed again once
        // showing with sizes measured from the live popup.
        positionPopup(event.getScreenX(), event.getScreenY(), window);
        if (!popup.isShowing()) {
            popup.show(window);
        }
        positionPopup(event.getScreenX(), event.getScreenY(), window);
    }

    @SuppressWarnings("unchecked")
    private static void onMouseClickCell(final MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (!(event.getSource() instanceof TableCell<?, ?>)) {
            return;
        }
        final TableCell<?, String> cell = (TableCell<?, String>) event.getSource();
        final String text = cell.getItem();
        if (text == null || text.isBlank()) {
            return;
        }
        copyToClipboard(text);
        ensurePopup();
        hintLabel.setText("کپی شد");
        if (copiedResetTimer != null) {
            copiedResetTimer.stop();
        }
        // Each click starts a fresh timer and stops the old one, so a quick second click keeps the
        // copied hint for the full 1.2 seconds.
        copiedResetTimer = new PauseTransition(Duration.seconds(1.2));
        // If the popup was hidden in the meantime, the hint stays as is; the next hover resets it
        // because the timer has stopped running.
        copiedResetTimer.setOnFinished(e -> {
            if (popup != null && popup.isShowing()) {
                hintLabel.setText("کلیک برای کپی");
            }
        });
        copiedResetTimer.play();
        // Consumed so parent handlers do not also receive this click.
        event.consume();
    }

    private static void ensurePopup() {
        if (popup != null) {
            return;
        }
        contentLabel = new Label();
        contentLabel.getStyleClass().add("cell-preview-content");
        contentLabel.setWrapText(true);
        contentLabel.setMaxWidth(MAX_POPUP_WIDTH);
        hintLabel = new Label("کلیک برای کپی");
        hintLabel.getStyleClass().add("cell-preview-hint");
        final VBox box = new VBox(8, contentLabel, hintLabel);
        box.getStyleClass().add("cell-preview-box");
        box.setPadding(new Insets(12, 14, 12, 14));
        box.setMaxWidth(MAX_POPUP_WIDTH + 28);
        popup = new Popup();
        // autoHide is off because hiding is driven by the mouse-exit handler; autoFix lets JavaFX
        // keep the popup on screen.
        popup.setAutoHide(false);
        popup.setAutoFix(true);
        popup.getContent().add(box);
    }

    private static void positionPopup(final double screenX, final double screenY, final Window window) {
        if (popup == null) {
            return;
        }
        // CSS is applied first so padding and font sizes from the stylesheet count in the measured
        // size.
        popup.getContent().get(0).applyCss();
        final Node content = popup.getContent().get(0);
        final double width = content.prefWidth(-1);
        final double height = content.prefHeight(width);
        double x = screenX + CURSOR_OFFSET;
        double y = screenY + CURSOR_OFFSET;
        if (window != null) {
            // Example: window at x 0, width 1000, popup width 300 gives maxX 692; a cursor at 700
            // would put x at 718, so the popup flips left to max(8, 700 - 300 - 18) = 382.
            final double maxX = window.getX() + window.getWidth() - width - 8;
            final double maxY = window.getY() + window.getHeight() - height - 8;
            if (x > maxX) {
                x = Math.max(window.getX() + 8, screenX - width - CURSOR_OFFSET);
            }
            if (y > maxY) {
                y = Math.max(window.getY() + 8, screenY - height - CURSOR_OFFSET);
            }
        }
        popup.setX(x);
        popup.setY(y);
    }

    private static void hide() {
        if (popup != null && popup.isShowing()) {
            // Hidden at once: a queued hide would run after the next cell's enter event had
            // found the popup still showing.
            popup.hide();
        }
    }

    /**
     * Replaces everything on the system clipboard with the text as a plain string.
     */
    private static void copyToClipboard(final String text) {
        final ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
