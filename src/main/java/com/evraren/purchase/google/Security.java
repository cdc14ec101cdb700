/*
 * Verifies store purchase data before the SDK accepts it. The Base64 public key is decoded into an
 * RSA key, the signature is Base64-decoded, and the bytes of the signed data are checked against
 * that signature with SHA1withRSA. Every failure path logs under one tag and returns false rather
 * than throwing.
 */
package com.evraren.purchase.google;

import com.evraren.internal.util.Base64;
import com.evraren.internal.util.Base64DecoderException;
import com.evraren.internal.util.SelvasLog;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store with the app's key: an SHA1withRSA signature,
 * verified with the Base64 X.509 public key given to the SDK. Anything missing or malformed fails.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty strings count as missing, so no key parsing is tried for them.
        if (signedData == null || signedData.isEmpty() || base64PublicKey == null || base64PublicKey.isEmpty()
                || signature == null || signature.isEmpty()) {
            SelvasLog.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // Once the Base64 is removed, the key must be an X.509 encoding. Any other encoding
            // makes generatePublic throw a GeneralSecurityException, which ends in the catch
            // below.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey.getBytes())));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature.getBytes()))) {
                SelvasLog.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (GeneralSecurityException | Base64DecoderException | IllegalArgumentException e) {
            SelvasLog.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
