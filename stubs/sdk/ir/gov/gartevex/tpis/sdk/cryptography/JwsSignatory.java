/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.cryptography;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64;
import ir.gov.gartevex.tpis.sdk.providers.CurrentDateProviderImpl;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * RS256 signer over a private key (a file key, or a token key with its provider) and its
 * certificate; the signing time goes in the "sigT" header.
 */
public class JwsSignatory implements Signatory {
    private final RSASSASigner signer;
    private final X509Certificate certificate;
    private final CurrentDateProviderImpl dateProvider;

    public JwsSignatory(PrivateKey key, X509Certificate certificate, Provider provider,
                        CurrentDateProviderImpl dateProvider) {
        this.signer = new RSASSASigner(key);
        if (provider != null) {
            signer.getJCAContext().setProvider(provider);
        }
        this.certificate = certificate;
        this.dateProvider = dateProvider;
    }

    @Override
    public String sign(String payload) {
        try {
            JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .x509CertChain(List.of(Base64.encode(certificate.getEncoded())))
                    .customParam("sigT", dateProvider.getCurrentDate().toString())
                    .build();
            JWSObject jws = new JWSObject(header, new Payload(payload));
            jws.sign(signer);
            return jws.serialize();
        } catch (JOSEException | CertificateEncodingException e) {
            throw new IllegalStateException("Signing failed: " + e.getMessage(), e);
        }
    }
}
