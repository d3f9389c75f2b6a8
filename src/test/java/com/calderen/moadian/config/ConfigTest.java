package com.calderen.moadian.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calderen.moadian.crypto.MoadianSigningKeyGenerator;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path home;

    @Test
    void validationErrorReportsTheFirstMissingPieceInOrder() throws Exception {
        AppConfig c = new AppConfig();
        assertTrue(c.validationError().contains("Memory ID"));
        c.setMemoryId(" ab12cd ");
        assertEquals("AB12CD", c.getMemoryId());
        assertTrue(c.validationError().contains("کلید خصوصی"));
        c.setPrivateKeyPath(home.resolve("missing.pem").toString());
        assertTrue(c.validationError().contains("گواهی"));
        c.setCertificatePath(home.resolve("missing.crt").toString());
        assertTrue(c.validationError().startsWith("فایل کلید خصوصی یافت نشد"));

        MoadianSigningKeyGenerator.GeneratedSigningMaterial m = MoadianSigningKeyGenerator.generate(home,
                new MoadianSigningKeyGenerator.SubjectFields("Test", "", "", "", ""));
        c.setPrivateKeyPath(m.privateKeyPath().toString());
        assertTrue(c.validationError().startsWith("فایل گواهی یافت نشد"));
        c.setCertificatePath(m.certificatePath().toString());
        assertNull(c.validationError());

        c.setSignMode(SignMode.TOKEN);
        assertTrue(c.validationError().contains("PKCS#11"));
        c.setPkcs11LibraryPath("/lib/token.so");
        assertTrue(c.validationError().contains("Alias"));
        c.setCertAlias("key");
        assertNull(c.validationError());
    }

    @Test
    void savedSettingsLoadBack() throws Exception {
        String before = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            AppConfig c = new AppConfig();
            c.setMemoryId("A11216");
            c.setApiUrl("http://127.0.0.1:1/requestsmanager");
            c.setSignMode(SignMode.TOKEN);
            c.setCertAlias("alias");
            ConfigStore.save(c);
            AppConfig loaded = ConfigStore.load();
            assertEquals("A11216", loaded.getMemoryId());
            assertEquals("http://127.0.0.1:1/requestsmanager", loaded.getApiUrl());
            assertEquals(SignMode.TOKEN, loaded.getSignMode());
            assertEquals("alias", loaded.getCertAlias());
        } finally {
            System.setProperty("user.home", before);
        }
    }
}
