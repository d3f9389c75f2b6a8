/*
 * Loads and saves the single AppConfig as indented JSON at the path from AppPaths.configFile().
 * load never throws: a missing file gives defaults silently, and a parse failure gives defaults
 * after logging a warning. save passes any write failure up to its caller.
 */
package com.calderen.moadian.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calderen.moadian.util.AppPaths;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigStore {

    private static final Logger log = LoggerFactory.getLogger(ConfigStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private ConfigStore() {}

    public static AppConfig load() {
        Path file = AppPaths.configFile();
        if (!Files.exists(file)) {
            return new AppConfig();
        }
        try {
            return MAPPER.readValue(file.toFile(), AppConfig.class);
        } catch (Exception e) {
            log.warn("خواندن فایل تنظیمات ناموفق بود؛ تنظیمات پیش‌فرض استفاده می‌شود.", e);
            return new AppConfig();
        }
    }

    /**
     * Overwrites the whole file; errors propagate so the caller can report them.
     */
    public static void save(AppConfig config) throws Exception {
        Path file = AppPaths.configFile();
        MAPPER.writeValue(file.toFile(), config);
        log.info("تنظیمات ذخیره شد: {}", file);
    }
}
