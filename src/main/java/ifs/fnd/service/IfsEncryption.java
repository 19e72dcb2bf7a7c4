package ifs.fnd.service;

import ifs.fnd.util.Base64;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Utility methods for proprietary symmetric key encryption/decryption.
 *
 */
public final class IfsEncryption
{
    private static final byte[] KEY_DATA = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    private static final String ALGORITHM = "Blowfish";
    private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";

    private IfsEncryption()
    {
    }

    private static byte[] base64Decode(String data)
        throws IOException {
      return new Base64().decode(data);
    }


    private static String base64Encode(byte[] data)
      throws IOException {
      return new Base64().encode(data,false);
    }

    /**
     * Decrypts a Base64 encoded string and returns a String created using
     * the UTF-8 charset.
     */
    public static String decrypt(String data)
      throws EncryptionException {
      try {
        return new String(decrypt(base64Decode(data)),"UTF-8");
      } catch (IOException ex) {
        throw new EncryptionException(ex,ex.getMessage());
      }
    }

    /**
     * Decrypt a byte array containing the encrypted data, initialization vector and algorithm parameters
     * (as encoded in AlgorithmParametersSpi class.)
     */
    public static byte[] decrypt(byte[] data)
      throws EncryptionException {
      try {
        SecretKeySpec k = new SecretKeySpec(KEY_DATA, ALGORITHM);
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        byte[] ps = new byte[data[0]];
        System.arraycopy(data,1,ps,0,ps.length);
        AlgorithmParameters p = AlgorithmParameters.getInstance(ALGORITHM);
        p.init(ps);
        c.init(Cipher.DECRYPT_MODE,k,p);
        return c.doFinal(data,1 + ps.length,data.length - (1 + ps.length));
      } catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
        throw new EncryptionException(ex,ex.getMessage());
      }
    }

    /**
     * Encrypt and Base64 encode a String using UTF-8 charset.
     */
    public static String encrypt(String data)
    throws EncryptionException {
      try {
        return base64Encode(encrypt(data.getBytes("UTF-8")));
      } catch (IOException ex) {
        throw new EncryptionException(ex,ex.getMessage());
      }
    }


    /**
     * Encrypts a byte array and returns a byte array containing the encrypted data,
     * initialization vector and algorithm parameters (as encoded in AlgorithmParametersSpi class.)
     */
    public static byte[] encrypt(byte[] data)
      throws EncryptionException {
      try {
        SecretKeySpec k = new SecretKeySpec(KEY_DATA, ALGORITHM);
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE,k);
        byte[] ps = c.getParameters().getEncoded();
        int dl = c.getOutputSize(data.length);
        byte[] result = new byte[1 + ps.length + dl];
        result[0] = (byte)ps.length;
        System.arraycopy(ps,0,result,1,ps.length);
        c.doFinal(data,0,data.length,result,1 + ps.length);
        return result;
      } catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | javax.crypto.ShortBufferException ex) {
        throw new EncryptionException(ex,ex.getMessage());
      }
    }

    public static void main(String [] args) throws EncryptionException {
      for  (String arg:args) {
        System.out.println(encrypt(arg));
      }
    }

    /**
     * Exception thrown upon any error in relation to the encrypting and decrypting
     * base64 and UTF-8 encoding. See cause in the exception chain for details.
     */
    public static class EncryptionException extends IOException
    {
        private EncryptionException(Exception e,String msg) {
            super(msg);
            this.initCause(e);
        }
    }
}
