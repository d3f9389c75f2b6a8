/*
 * Builds the SDK Signatory used for signing, choosing between a PKCS#11 token and PEM key and
 * certificate files according to the configured sign mode.
 */
package com.calderen.moadian.service;

import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.config.SignMode;
import com.calderen.moadian.crypto.MoadianPemSignatoryFactory;

import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.factories.Pkcs11SignatoryFactory;

final class MoadianSignatorySupport {

    private MoadianSignatorySupport() {
    }

    static Signatory build(AppConfig config, String tokenPassword) throws Exception {
        // Any sign mode other than TOKEN falls through to the PEM branch, and the token password
        // is used only on the token path.
        if (config.getSignMode() == SignMode.TOKEN) {
            Pkcs11SignatoryFactory factory = new Pkcs11SignatoryFactory();
            return factory.create(config.getCertAlias(), tokenPassword, config.getPkcs11LibraryPath());
        }
        MoadianPemSignatoryFactory factory = new MoadianPemSignatoryFactory();
        return factory.create(config.getPrivateKeyPath(), config.getCertificatePath());
    }
}
