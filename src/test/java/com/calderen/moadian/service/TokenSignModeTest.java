/*
 * Checks TOKEN signing end to end. It runs the token script, reads the PKCS#11 library path from
 * the script's output, points an AppConfig at a TaxServerStandIn, and calls testConnection twice
 * on one MoadianService. The wrong PIN is tried first and the right one second, so the order of
 * these calls is part of the test.
 */
package com.calderen.moadian.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.config.SignMode;
import com.calderen.moadian.util.ExceptionMessages;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import taxserver.TaxServerStandIn;

/**
 * TOKEN mode on a SoftHSM2 token made by stubs/softhsm-token.sh in target/softhsm, the folder
 * that SOFTHSM2_CONF points at in the test JVM (pom.xml).
 */
class TokenSignModeTest {

    @Test
    void testConnectionSignsWithTheTokenAndRefusesAWrongPin() throws Exception {
        Process script = new ProcessBuilder("sh", "stubs/softhsm-token.sh", "target/softhsm")
                .redirectErrorStream(true).start();
        String out = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the script exits with a non-zero code, the test fails here and shows the script's
        // output as the message; stderr was merged into stdout, so that output includes the
        // errors.
        assertEquals(0, script.waitFor(), out);
        // orElseThrow fails the test if the script printed no "PKCS#11 library: " line. The path
        // is whatever follows that prefix on the first such line.
        String library = out.lines().filter(l -> l.startsWith("PKCS#11 library: ")).findFirst().orElseThrow()
                .substring("PKCS#11 library: ".length());

        TaxServerStandIn server = new TaxServerStandIn(0);
        try {
            AppConfig config = new AppConfig();
            config.setMemoryId("A11216");
            config.setApiUrl(server.url());
            config.setHostOverrideIp("127.0.0.1");
            config.setSignMode(SignMode.TOKEN);
            config.setPkcs11LibraryPath(library);
            config.setCertAlias("moadian");
            MoadianService service = new MoadianService(config);

            // The wrong PIN goes first: once the token is logged in, PKCS#11 keeps the login.
            Exception wrong = assertThrows(Exception.class, () -> service.testConnection("0000"));
            // fullChain puts the whole cause chain on one line, so the expected prefix may come
            // from any level of the chain. The full chain is also passed as the assertion message.
            assertTrue(ExceptionMessages.fullChain(wrong).startsWith("ورود به توکن ناموفق بود"),
                    ExceptionMessages.fullChain(wrong));
            // The right PIN then succeeds, and the trade name that the server returns is compared
            // as a fixed Persian string.
            assertEquals("فروشگاه نمونه", service.testConnection("1234").getNameTrade());
        } finally {
            // stop runs in finally, so a failed assertion or exception does not leave the server
            // running.
            server.stop();
        }
    }
}
