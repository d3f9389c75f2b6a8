/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.factories;

import ir.gov.gartevex.tpis.sdk.cryptography.JwsSignatory;
import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.providers.CurrentDateProviderImpl;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

/**
 * Signatory over a hardware token: the JDK's SunPKCS11 loads the token's library, the PIN opens
 * its key store, and the key and certificate under the alias sign.
 */
public class Pkcs11SignatoryFactory {

    public Signatory create(String alias, String pin, String libraryPath) throws Exception {
        Provider provider = Security.getProvider("SunPKCS11")
                .configure("--name=token\nlibrary=" + libraryPath);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        try {
            keyStore.load(null, pin == null ? null : pin.toCharArray());
        } catch (IOException e) {
            throw new IOException("ورود به توکن ناموفق بود؛ پسورد (PIN) را بررسی کنید.", e);
        }
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        if (key == null || certificate == null) {
            throw new IllegalStateException("No key and certificate under alias '" + alias + "' on the token");
        }
        return new JwsSignatory(key, certificate, provider, new CurrentDateProviderImpl());
    }
}
