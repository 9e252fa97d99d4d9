/*
 * Wraps java.security and javax.crypto for RSA: decodePublicKey turns X.509-encoded bytes into a
 * PublicKey, and encrypt uses such a key to encrypt a JSONObject's UTF-8 text. Both return null on
 * any of their listed exceptions and log it only when LogFlags.logEnabled is set.
 */
package app.transport;

import android.util.Log;

import app.debug.LogFlags;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class RsaCipher {
   private static final String logTag = "i";

   /**
    * Mode 1 is Cipher.ENCRYPT_MODE. With PKCS#1 padding, one doFinal covers one block, so JSON
    * text longer than the key size in bytes minus 11 fails and returns null; a 2048-bit key allows
    * 245 bytes.
    */
   public static byte[] encrypt(Key key, JSONObject json) {
      try {
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
         cipher.init(1, key);
         return cipher.doFinal(json.toString().getBytes("UTF-8"));
      } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
         if(LogFlags.logEnabled) {
            Log.e(logTag, "exception", e);
         }

         return null;
      }
   }

   /**
    * Works on a clone, so later changes to the caller's array do not reach the key spec; a null
    * array throws NullPointerException before the try.
    */
   public Key decodePublicKey(byte[] encodedKey) {
      byte[] keyCopy = encodedKey.clone();
      try {
         X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyCopy);
         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         PublicKey publicKey = keyFactory.generatePublic(keySpec);
         return publicKey;
      } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
         if(LogFlags.logEnabled) {
            Log.e(logTag, "exception", e);
         }
         return null;
      }
   }
}
