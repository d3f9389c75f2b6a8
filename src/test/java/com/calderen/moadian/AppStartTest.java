package com.calderen.moadian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: run under Xvfb where there is none. */
class AppStartTest {

    @TempDir
    Path home;

    private static List<String> buttons(Tab tab) {
        return tab.getContent().lookupAll(".button").stream().map(n -> ((Labeled) n).getText())
                .collect(Collectors.toList());
    }

    @Test
    void startShowsThreeTabsOnTheSettingsTabWhenTheConfigIsIncomplete() throws Exception {
        String before = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        CompletableFuture<TabPane> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> {
                try {
                    Stage stage = new Stage();
                    new App().start(stage);
                    Node root = stage.getScene().getRoot();
                    started.complete((TabPane) root);
                } catch (Throwable t) {
                    started.completeExceptionally(t);
                }
            });
            TabPane tabs = started.get(60, TimeUnit.SECONDS);
            assertEquals(List.of("صورتحساب‌ها", "ثبت پرداخت", "تنظیمات اتصال"),
                    tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
            assertEquals(2, tabs.getSelectionModel().getSelectedIndex());
            assertTrue(buttons(tabs.getTabs().get(0)).contains("استعلام وضعیت کارپوشه"));
            assertTrue(buttons(tabs.getTabs().get(2)).contains("تولید کلید و CSR جدید"));
        } finally {
            Platform.exit();
            System.setProperty("user.home", before);
        }
    }
}
