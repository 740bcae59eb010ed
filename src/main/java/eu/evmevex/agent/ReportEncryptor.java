/*
 * Encrypts report text with an RSA public key built from embedded X.509 bytes. The text is encoded
 * as UTF-8, and input longer than 100 bytes is split into 100-byte chunks. Each chunk is encrypted
 * on its own with PKCS#1 v1.5 padding and the results are concatenated. writeSampleReport runs
 * this on a fixed sample message and writes the output to a local file.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class ReportEncryptor {
    private static final Logger LOGGER = Logger.getLogger(ReportEncryptor.class);
    private static byte[] publicKeyBytes = {
        /* X.509-encoded RSA public key bytes */
    };

    /**
     * The key is parsed again on every call. A null return only happens if UTF-8 were unsupported,
     * which the Java platform rules out.
     */
    public static byte[] encrypt(String message) throws GeneralSecurityException {
        PublicKey pubKey = parsePublicKey(publicKeyBytes);

        String charset = "UTF-8";
        try {
            return rsaEncrypt(message.getBytes(charset), pubKey);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(charset + " encoding not supported!", e);
            return null;
        }
    }

    private static byte[] rsaEncrypt(byte[] data, PublicKey key) throws GeneralSecurityException {
        // PKCS#1 v1.5 padding takes 11 bytes, so a 100-byte block fits in any key with a modulus
        // of at least 111 bytes.
        int blockSize = 100;
        if (data.length <= blockSize) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Each single-block call creates and initializes its own Cipher.
            return cipher.doFinal(data);
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            int offset = 0;
            // Chunks start at offset * 100, so 250 bytes produce three calls starting at 0, 100
            // and 200. Each result is as long as the key modulus, so the output is the chunk count
            // times that length.
            while (offset * blockSize < data.length) {
                try {
                    byte[] blockBuf = ByteArrays.copyRange(data, offset * blockSize, (offset * blockSize) + blockSize);
                    // Each chunk goes back into rsaEncrypt and takes the single-block branch.
                    byte[] block = rsaEncrypt(blockBuf, key);
                    bytes.write(block);
                    offset++;
                } catch (IOException e) {
                    LOGGER.error("Encryption failed.", e);
                    throw new GeneralSecurityException("Encryption failed.");
                }
            }
            return bytes.toByteArray();
        }

    }

    public static PublicKey parsePublicKey(byte[] publicKeyData)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyData);
        try {
            // Tries RSA first and falls back to DSA only when the bytes are not a valid RSA key
            // spec.
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            return KeyFactory.getInstance("DSA").generatePublic(keySpec);
        }
    }

    /**
     * args is not read; the message and output file are fixed.
     */
    public static void  writeSampleReport(String[] args) throws IOException, GeneralSecurityException {
        byte[] bytes = encrypt("My superPuper <b>html</b> report!И с русскими буквами тоже!" +
                "aaaaaaaaaaaaaaaaaaaaaabbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbccccccccccccccccccccccccccccccccccccccccccccccccccc" +
                "1234567890"
                                );
        FileOutputStream fileOutputStream = new FileOutputStream("/tmp/report.enc");
        fileOutputStream.write(bytes);
        fileOutputStream.close();
    }

}
