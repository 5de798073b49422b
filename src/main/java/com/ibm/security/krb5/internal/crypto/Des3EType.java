/*
 * Implements the Kerberos triple-DES encryption type with derived keys. The encrypt and decrypt
 * methods that take a usage number build a five-byte constant and pass it to deriveKey twice, once
 * for an encryption key and once for an integrity key. Encryption CBC-encrypts a random
 * confounder, the plaintext and zero padding, then appends an HMAC-SHA1 of that unencrypted
 * buffer. Decryption reverses this, checks the HMAC and stores the plaintext in an instance field
 * that decryptedData returns, so a decrypt call must come before decryptedData. stringToKey
 * n-folds a password to 21 bytes, expands it with makeKey and then runs deriveKey.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingConfig;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType {
   /**
    * Key usage numbers that callers can pass as usage_num; they become the big-endian first four
    * bytes of the derivation constant.
    */
   public static final int KD_AS_REQ_PA_ENC_TS = 1;
   public static final int KD_KDC_REP_TICKET = 2;
   public static final int KD_AS_REP_ENCPART = 3;
   public static final int KD_TGS_REQ_AD_SESSKEY = 4;
   public static final int KD_TGS_REQ_AD_SUBKEY = 5;
   public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
   public static final int KD_TGS_REQ_AUTH = 7;
   public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
   public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
   public static final int KD_AP_REQ_AUTH_CKSUM = 10;
   public static final int KD_AP_REQ_AUTH = 11;
   public static final int KD_AP_REP_ENCPART = 12;
   public static final int KD_KRB_PRIV_ENCPART = 13;
   public static final int KD_KRB_CRED_ENCPART = 14;
   public static final int KD_KRB_SAFE_CKSUM = 15;
   public static final int KD_APP_DATA_ENCRYPT = 16;
   public static final int KD_APP_DATA_CKSUM = 17;
   public static final int KD_KRB_ERROR_CKSUM = 18;
   public static final int KD_AD_KDCISSUED_CKSUM = 19;
   public static final int KD_AD_MTE = 20;
   public static final int KD_AD_ITE = 21;
   public static final int KD_GSS_DES_WRAP = 22;
   public static final int KD_GSS_DES_MIC = 23;
   public static final int KD_GSS_DES_SEQ = 24;
   /**
    * Last byte of the five-byte derivation constant, which selects the derived key: 0x99 (-103)
    * for checksum, 0xAA (-86) for encryption and 0x55 (85) for integrity. Only the last two are
    * used in this class.
    */
   public static final byte KD_CHECKSUM = -103;
   public static final byte KD_ENCRYPTION = -86;
   public static final byte KD_INTEGRITY = 85;
   /**
    * Three 8-byte DES keys; each one holds 7 key-material bytes plus one byte rebuilt by makeKey.
    */
   public static final int KEY_SIZE = 24;
   /**
    * Raw key material before expansion: 3 x 7 bytes, which makeKey widens to KEY_SIZE.
    */
   public static final int NFOLD_SIZE = 21;
   public static final int BLOCK_SIZE = 8;
   /**
    * Length of the HMAC trailer that encrypt appends and decrypt strips.
    */
   public static final int SHA1_DIGEST_SIZE = 20;
   private static final byte[] KERBEROS;
   /**
    * Default CBC IV, used whenever a caller passes a null ivec.
    */
   private static final byte[] ZERO_IV;
   /**
    * Plaintext from the most recent successful decrypt on this instance; each later decrypt
    * overwrites it.
    */
   private byte[] decrypted = null;
   private static String DES3;
   /**
    * Message and algorithm-name table, indexed by number and filled once in the static
    * initializer.
    */
   private static final String[] strings;

   @Override
   public int eType() {
      return 16;
   }

   @Override
   public final byte[] decryptedData(byte[] cipher) {
      // Ignores its argument and returns the field set by the last decrypt; it stays null until a
      // decrypt succeeds.
      return this.decrypted;
   }

   @Override
   public int confounderSize() {
      // One block of random confounder is prepended before encryption and removed after
      // decryption.
      return 8;
   }

   @Override
   public int minimumPadSize() {
      // Padding is added only to reach the next 8-byte boundary, so it can be zero bytes.
      return 0;
   }

   @Override
   public int blockSize() {
      return BLOCK_SIZE;
   }

   @Override
   public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
      return null;
   }

   @Override
   public int checksumSize() {
      return -1;
   }

   @Override
   public int checksumType() {
      return -1;
   }

   @Override
   public int keyType() {
      return 16;
   }

   @Override
   public int keySize() {
      return KEY_SIZE;
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec) throws KrbCryptoException {
      // Variants without a usage number are unsupported, because key derivation needs the usage.
      I18NException.throwUnsupportedOperationException(strings[18]);
      return null;
   }

   @Override
   public final void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[46]);
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[0]);
      return null;
   }

   @Override
   public final void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[27]);
   }

   @Override
   public final void decrypt(byte[] cipher, byte[] key, int usage_num) throws KrbApErrException, KrbCryptoException {
      // Passes a null IV, which the four-argument form replaces with ZERO_IV.
      this.decrypt(cipher, key, (byte[])null, usage_num);
   }

   @Override
   public final void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage_num) throws KrbApErrException, KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]);
         debug.out(Krb5Debug.CRYPTO, DES3 + strings[9] + usage_num);
      }

      this.checkInputs(cipher, key, ivec, usage_num);
      // The message must at least contain the 20-byte HMAC trailer.
      if (cipher.length < SHA1_DIGEST_SIZE) {
         I18NException.throwIllegalArgumentException(strings[10]);
      }

      if (ivec == null) {
         ivec = ZERO_IV;
      }

      byte[] ke = null;
      byte[] ki = null;

      try {
         // Constant layout is usage_num big-endian in bytes 0-3 plus a selector in byte 4. For
         // example, usage 11 gives 00 00 00 0B AA for Ke and 00 00 00 0B 55 for Ki.
         byte[] usage = new byte[5];
         intToBytesMSBF(usage_num, usage);
         // Everything before the last 20 bytes is ciphertext; for example, a 52-byte message
         // splits into 32 ciphertext bytes and a 20-byte HMAC.
         byte[] encrypted = new byte[cipher.length - SHA1_DIGEST_SIZE];
         System.arraycopy(cipher, 0, encrypted, 0, encrypted.length);
         usage[4] = KD_ENCRYPTION;
         ke = deriveKey(key, usage);
         byte[] confounder_plaintext = des3encrypt(encrypted, ivec, ke, Cipher.DECRYPT_MODE);
         byte[] hash_from_message = new byte[SHA1_DIGEST_SIZE];
         System.arraycopy(cipher, cipher.length - SHA1_DIGEST_SIZE, hash_from_message, 0, hash_from_message.length);
         usage[4] = KD_INTEGRITY;
         ki = deriveKey(key, usage);
         // The HMAC is computed over the decrypted confounder, plaintext and padding, which is the
         // same buffer that encrypt MACs.
         byte[] hash = hmacSha1(confounder_plaintext, ki);

         if (!Arrays.equals(hash, hash_from_message)) {
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
               Krb5Debug debug = new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[6]);
               debug.out(Krb5Debug.CRYPTO, DES3 + strings[1]);
               debug.out(Krb5Debug.CRYPTO, DES3 + strings[3] + (new HexDumpEncoder()).encodeBuffer(hash_from_message));
            }

            // Kerberos error 31 (KRB_AP_ERR_BAD_INTEGRITY) is thrown when the recomputed HMAC
            // differs.
            throw new KrbApErrException(31);
         }

         if (confounder_plaintext.length < 8) {
            throw new KrbApErrException(31, strings[2], null);
         }

         // Only the 8-byte confounder is removed. Zero padding stays, so a 32-byte buffer yields
         // 24 bytes and the caller must know the real length.
         byte[] plaintext = new byte[confounder_plaintext.length - 8];
         System.arraycopy(confounder_plaintext, 8, plaintext, 0, plaintext.length);
         this.decrypted = plaintext;
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[11]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[12]);
            debug.out(Krb5Debug.CRYPTO, this.decrypted);
         }
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         // Derived keys are zeroed on every exit path, whether normal or exceptional.
         if (ke != null) {
            Arrays.fill(ke, (byte)0);
         }

         if (ki != null) {
            Arrays.fill(ki, (byte)0);
         }

      }

   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, int usage_num) throws KrbCryptoException {
      return this.encrypt(plaintext, key, (byte[])null, usage_num);
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec, int usage_num) throws KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[31] + Thread.currentThread().getName() + strings[29]);
         debug.out(Krb5Debug.CRYPTO, DES3 + strings[33] + usage_num);
      }

      this.checkInputs(plaintext, key, ivec, usage_num);
      if (ivec == null) {
         ivec = ZERO_IV;
      }

      byte[] ke = null;
      byte[] ki = null;

      try {
         byte[] usage = new byte[5];
         // Same constant layout as in decrypt; byte 4 is switched between the two derivations.
         intToBytesMSBF(usage_num, usage);
         usage[4] = KD_ENCRYPTION;
         ke = deriveKey(key, usage);
         usage[4] = KD_INTEGRITY;
         ki = deriveKey(key, usage);
         int paddingSize = 0;
         // Pads to a block multiple. For example, a 13-byte plaintext gives 13 % 8 = 5, so 3
         // padding bytes and an 8 + 13 + 3 = 24-byte buffer.
         int tmp = plaintext.length % BLOCK_SIZE;
         if (tmp != 0) {
            paddingSize = BLOCK_SIZE - tmp;
         }

         // A fresh random confounder for each call makes equal plaintexts encrypt differently.
         byte[] confounder = RandomBytes.generate(8);
         byte[] confounder_plaintext = new byte[confounder.length + plaintext.length + paddingSize];

         System.arraycopy(confounder, 0, confounder_plaintext, 0, confounder.length);
         System.arraycopy(plaintext, 0, confounder_plaintext, confounder.length, plaintext.length);
         if (paddingSize != 0) {
            Arrays.fill(confounder_plaintext, confounder.length + plaintext.length, confounder_plaintext.length, (byte)0);
         }

         byte[] encrypted = des3encrypt(confounder_plaintext, ivec, ke, Cipher.ENCRYPT_MODE);
         // The MAC is taken over the plaintext buffer rather than the ciphertext; decrypt checks
         // it the same way after decryption.
         byte[] checksum = hmacSha1(confounder_plaintext, ki);
         // Output is the ciphertext followed by the 20-byte HMAC, which is the layout decrypt
         // splits apart.
         byte[] output = new byte[encrypted.length + checksum.length];
         System.arraycopy(encrypted, 0, output, 0, encrypted.length);
         System.arraycopy(checksum, 0, output, encrypted.length, checksum.length);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[30] + Thread.currentThread().getName() + strings[28]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[32]);
            debug.out(Krb5Debug.CRYPTO, output);
         }

         return output;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if (ke != null) {
            Arrays.fill(ke, (byte)0);
         }

         if (ki != null) {
            Arrays.fill(ki, (byte)0);
         }

      }
   }

   /**
    * Requires non-null data and key, a key of exactly 24 bytes and, when an IV is given, an IV of
    * exactly 8 bytes.
    */
   private void checkInputs(byte[] cipher, byte[] key, byte[] ivec, int usage_num) {
      if (cipher == null) {
         I18NException.throwIllegalArgumentException(strings[16]);
      }

      if (key == null) {
         I18NException.throwIllegalArgumentException(strings[17]);
      }

      if (key.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(strings[14], new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});
      }

      if (ivec != null && ivec.length != BLOCK_SIZE) {
         I18NException.throwIllegalArgumentException(strings[15], new Integer[]{new Integer(BLOCK_SIZE), new Integer(ivec.length)});
      }

   }

   /**
    * Runs a single doFinal with the cipher and key algorithm names from the strings table. A null
    * IV becomes ZERO_IV, and any exception becomes a KrbCryptoException.
    */
   public static final byte[] des3encrypt(byte[] input, byte[] ivec, byte[] key, int opmode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(strings[26]);
         SecretKeySpec keyspec = new SecretKeySpec(key, strings[22]);
         if (ivec == null) {
            ivec = ZERO_IV;
         }

         // A new SecureRandom is created on every call and passed to Cipher.init.
         cipher.init(opmode, keyspec, new IvParameterSpec(ivec), new SecureRandom());
         byte[] output = cipher.doFinal(input);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[25] + Thread.currentThread().getName() + strings[23]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[24]);
            debug.out(Krb5Debug.CRYPTO, output);
         }

         return output;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Computes a MAC with the algorithm named in the strings table and rejects any result that is
    * not 20 bytes long.
    */
   static final byte[] hmacSha1(byte[] text, byte[] kI) throws KrbCryptoException {
      byte[] ans = null;

      try {
         Mac m = Mac.getInstance(strings[35]);
         m.init(new SecretKeySpec(kI, strings[38]));
         m.update(text);
         ans = m.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      try {
         if (ans.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(strings[34], new Integer[]{new Integer(ans.length), new Integer(SHA1_DIGEST_SIZE)});
         }
      } catch (Exception e) {
         throw e;
      }

      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[39] + Thread.currentThread().getName() + strings[36]);
         debug.out(Krb5Debug.CRYPTO, DES3 + strings[37]);
         debug.out(Krb5Debug.CRYPTO, ans);
      }

      return ans;
   }

   /**
    * Writes only bytes 0-3 of arr, big-endian, and leaves the rest of arr untouched; 11 becomes 00
    * 00 00 0B.
    */
   static final void intToBytesMSBF(int i, byte[] arr) {
      arr[0] = (byte)(i >>> 24);
      arr[1] = (byte)(i >>> 16);
      arr[2] = (byte)(i >>> 8);
      arr[3] = (byte)i;
   }

   /**
    * Allocating form, used by deriveKey(byte[], int) to turn an int constant into four bytes.
    */
   private static final byte[] intToBytesMSBF(int i) {
      byte[] arr = new byte[4];
      arr[0] = (byte)(i >>> 24);
      arr[1] = (byte)(i >>> 16);
      arr[2] = (byte)(i >>> 8);
      arr[3] = (byte)i;
      return arr;
   }

   /**
    * The password is n-folded to 21 bytes, expanded and parity-adjusted to 24 bytes, then passed
    * through deriveKey with the KERBEROS constant.
    */
   public static final byte[] stringToKey(String password) throws KrbCryptoException {
      if (password == null) {
         I18NException.throwIllegalArgumentException(strings[13]);
      }

      NFold nfold = new NFold(password);
      byte[] tmpkey = nfold.fold(NFOLD_SIZE);
      tmpkey = makeKey(tmpkey);
      return deriveKey(tmpkey, KERBEROS);
   }

   /**
    * The salt is appended by plain string concatenation; a null salt means the password is used
    * alone.
    */
   public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
      try {
         if (salt != null) {
            return stringToKey(password + salt);
         }
      } catch (KrbCryptoException e) {
         throw e;
      }

      return stringToKey(password);
   }

   /**
    * Converts the constant with a charset chosen by EncodingConfig and falls back to the platform
    * default charset if that conversion throws.
    */
   public static final byte[] deriveKey(byte[] baseKey, String str_constant) throws KrbCryptoException {
      try {
         if (str_constant == null) {
            I18NException.throwIllegalArgumentException(strings[21]);
         }
      } catch (Exception e) {
         throw e;
      }

      byte[] constant = null;

      try {
         if (EncodingConfig.isEnabled()) {
            constant = str_constant.getBytes(strings[20]);
         } else {
            constant = str_constant.getBytes(strings[19]);
         }
      } catch (Exception e) {
         constant = str_constant.getBytes();
      }

      return deriveKey(baseKey, constant);
   }

   public static final byte[] deriveKey(byte[] baseKey, int constant) throws KrbCryptoException {
      return deriveKey(baseKey, intToBytesMSBF(constant));
   }

   /**
    * Derives a key from a base key and a constant. An 8-byte constant is used as the starting
    * block as is; any other length is n-folded to 8 bytes. The block is then encrypted repeatedly
    * under the base key until 21 bytes are collected, and makeKey turns them into a 24-byte key.
    */
   public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
      if (baseKey == null) {
         I18NException.throwIllegalArgumentException(strings[45]);
      }

      if (constant == null) {
         I18NException.throwIllegalArgumentException(strings[42]);
      }

      if (baseKey.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(strings[40], new Integer[]{new Integer(KEY_SIZE), new Integer(baseKey.length)});
      }

      NFold nfold = null;
      byte[] encBlk = null;
      byte[] genk = new byte[NFOLD_SIZE];
      byte[] ki;
      // A copy is made so that the chaining below never changes the caller's constant.
      if (constant.length == BLOCK_SIZE) {
         ki = new byte[BLOCK_SIZE];
         System.arraycopy(constant, 0, ki, 0, ki.length);
      } else {
         nfold = new NFold(constant);
         ki = nfold.fold(BLOCK_SIZE);
      }

      // Loop passes run at j = 0, 8 and 16. The first two copy 8 bytes each and chain the output
      // into ki as the next input; the third copies only 21 - 16 = 5 bytes.
      for(int j = 0; j < genk.length; j += BLOCK_SIZE) {
         encBlk = des3encrypt(ki, null, baseKey, Cipher.ENCRYPT_MODE);

         if (genk.length - j <= BLOCK_SIZE) {
            System.arraycopy(encBlk, 0, genk, j, genk.length - j);
            break;
         }

         System.arraycopy(encBlk, 0, genk, j, BLOCK_SIZE);
         System.arraycopy(encBlk, 0, ki, 0, BLOCK_SIZE);
      }

      // Intermediate blocks are wiped once the 21 bytes are gathered.
      Arrays.fill(ki, (byte)0);
      Arrays.fill(encBlk, (byte)0);
      byte[] tmpkey = makeKey(genk);
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[41] + Thread.currentThread().getName() + strings[44]);
         debug.out(Krb5Debug.CRYPTO, DES3 + strings[43]);
         debug.out(Krb5Debug.CRYPTO, tmpkey);
      }

      return tmpkey;
   }

   /**
    * Splits 21 bytes into three 7-byte groups and widens each to 8 bytes. The eighth byte gathers
    * the low bit of each of the group's 7 bytes, and KeyParity.adjust then runs on the group.
    */
   private static final byte[] makeKey(byte[] str_key) {
      byte[] key = null;
      int i;
      if (str_key == null) {
         I18NException.throwIllegalArgumentException(strings[47]);
      }

      if (str_key.length != NFOLD_SIZE) {
         I18NException.throwIllegalArgumentException(strings[48], new Integer[]{new Integer(str_key.length), new Integer(NFOLD_SIZE)});
      }

      key = new byte[KEY_SIZE];

      for(i = 0; i < 3; ++i) {
         System.arraycopy(str_key, i * 7, key, i * 8, 7);
         // Bit k+1 of the eighth byte takes the low bit of byte k. For example, if only bytes 0
         // and 6 are odd, the byte is (1<<1) | (1<<7) = 0x82.
         key[i * 8 + 7] = (byte)(((key[i * 8] & 255) & 1) << 1 | ((key[i * 8 + 1] & 255) & 1) << 2 | ((key[i * 8 + 2] & 255) & 1) << 3 | ((key[i * 8 + 3] & 255) & 1) << 4 | ((key[i * 8 + 4] & 255) & 1) << 5 | ((key[i * 8 + 5] & 255) & 1) << 6 | ((key[i * 8 + 6] & 255) & 1) << 7);
         KeyParity.adjust(key, i * 8);
      }

      return key;
   }

   // Restores a scrambled string constant by XOR-ing each char with a rotating key.
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int n = 0; n < chars.length; n++) {
         int mask;
         // The mask repeats every five characters, so each character's position alone picks its
         // mask.
         switch (n % 5) {
            case 0:
               mask = 46;
               break;
            case 1:
               mask = 23;
               break;
            case 2:
               mask = 72;
               break;
            case 3:
               mask = 61;
               break;
            default:
               mask = 109;
               break;
         }
         chars[n] = (char)(chars[n] ^ mask);
      }
      // Interning makes equal decoded constants share one String instance.
      return new String(chars).intern();
   }

   static {
      // Every table entry is decoded in place at class initialization, before any method reads
      // strings.
      String[] list = new String[]{
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", ""
      };
      for (int n = 0; n < list.length; n++) {
         list[n] = decode(list[n]);
      }
      strings = list;
      KERBEROS = new byte[]{};
      // Eight zero bytes, matching BLOCK_SIZE, so that checkInputs-style length rules hold for the
      // default IV.
      ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
      DES3 = decode("");
   }
}
