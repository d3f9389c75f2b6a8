/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.factories;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSAEncrypter;
import ir.gov.gartevex.tpis.sdk.clients.TaxPublicApi;
import ir.gov.gartevex.tpis.sdk.cryptography.Encryptor;
import ir.gov.gartevex.tpis.sdk.models.ServerInformationModel;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Encryptor to the public key that the server announces (RSA-OAEP-256, A256GCM). */
public class EncryptorFactory {

    public Encryptor create(TaxPublicApi api) throws Exception {
        ServerInformationModel info = api.getServerInformation();
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(info.getPublicKey())));
        RSAEncrypter encrypter = new RSAEncrypter(key);
        JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                .keyID(info.getKeyId())
                .build();
        return payload -> {
            try {
                JWEObject jwe = new JWEObject(header, new Payload(payload));
                jwe.encrypt(encrypter);
                return jwe.serialize();
            } catch (JOSEException e) {
                throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
            }
        };
    }
}
