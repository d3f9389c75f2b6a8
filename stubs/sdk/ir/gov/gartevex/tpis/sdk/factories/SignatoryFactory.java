/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.factories;

import ir.gov.gartevex.tpis.sdk.cryptography.JwsSignatory;
import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.providers.CurrentDateProviderImpl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Signatory over a key and certificate the caller has loaded. */
public class SignatoryFactory {
    private final CurrentDateProviderImpl dateProvider;

    public SignatoryFactory(CurrentDateProviderImpl dateProvider) {
        this.dateProvider = dateProvider;
    }

    public Signatory create(PrivateKey privateKey, X509Certificate certificate) {
        return new JwsSignatory(privateKey, certificate, null, dateProvider);
    }
}
