/*
 * Exposes an AES cipher through the JCE CipherSpi contract by delegating each engine call to one
 * private AESCipher made in the constructor. The only local answer is the block size of 16 bytes.
 * The constructor arguments come from a two-slot array that a static initializer fills once during
 * class initialization. Here slot 1 is passed first and slot 0 second. Calls follow the usual
 * Cipher order of init, updates, then doFinal, and the delegate keeps all state between them.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Declared final so the delegation cannot be overridden; the static name pair is the only thing
 * instances share.
 */
public final class AESECBNoPadding extends CipherSpi {
   /**
    * Every engine call goes to this object; it is set once in the constructor and never left null,
    * because failure aborts construction.
    */
   private AESCipher cipher;
   /**
    * Filled completely before being assigned, so any constructor sees both slots set.
    */
   private static final String[] algorithmNames;

   public AESECBNoPadding() {
      try {
         // The argument order is slot 1 then slot 0. Any exception is rethrown unchecked with its
         // cause kept, so construction fails rather than leaving no delegate.
         this.cipher = new AESCipher(algorithmNames[1], algorithmNames[0]);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

   }

   @Override
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      this.cipher.engineSetMode(mode);
   }

   @Override
   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      this.cipher.engineSetPadding(padding);
   }

   @Override
   protected int engineGetBlockSize() {
      // Answered directly: the AES block is always 128 bits, so 16 bytes regardless of key length.
      return 16;
   }

   @Override
   protected int engineGetOutputSize(int inputLen) {
      return this.cipher.engineGetOutputSize(inputLen);
   }

   @Override
   protected byte[] engineGetIV() {
      return this.cipher.engineGetIV();
   }

   @Override
   protected AlgorithmParameters engineGetParameters() {
      return this.cipher.engineGetParameters();
   }

   @Override
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      this.cipher.engineInit(opmode, key, random);
   }

   @Override
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      this.cipher.engineInit(opmode, key, spec, random);
   }

   @Override
   protected void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      this.cipher.engineInit(opmode, key, parameters, random);
   }

   @Override
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return this.cipher.engineUpdate(input, inputOffset, inputLen);
   }

   @Override
   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
   }

   @Override
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      // Closes the operation; leftover input from prior updates is handled by the delegate because
      // this class buffers nothing.
      return this.cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   @Override
   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   @Override
   protected int engineGetKeySize(Key key) {
      return this.cipher.engineGetKeySize(key);
   }

   @Override
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      return this.cipher.engineWrap(key);
   }

   @Override
   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
      return this.cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
   }

   // Decodes the XOR-obfuscated constructor arguments.
   static {
      // names is published at the end, while target and index choose the slot written by the
      // current pass, first slot 0.
      String[] names = new String[2];
      String[] target = names;
      int index = 0;
      String encoded = "";
      // The first pass uses state -1 and writes slot 0; the second uses state 0 and writes slot 1.
      int state = -1;
      decode:
      while (true) {
         int currentState = state;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int position = 0;
         int remaining = length;
         char[] buffer = chars;
         int skipXor;
         // A single-character input is XORed before the completion check, and any other length
         // checks first; both orders XOR every position below the length exactly once.
         if (length == 1) {
            skipXor = 0;
         } else {
            skipXor = 1;
         }
         while (true) {
            if (skipXor == 0) {
               char[] work = buffer;
               int slot = position;
               while (true) {
                  char c = work[slot];
                  int key;
                  // The key cycles every five positions, so position 10 reuses the case-0 key, the
                  // same as positions 0 and 5.
                  switch (position % 5) {
                  case 0:
                     key = 93;
                     break;
                  case 1:
                     key = 74;
                     break;
                  case 2:
                     key = 61;
                     break;
                  case 3:
                     key = 100;
                     break;
                  default:
                     key = 19;
                     break;
                  }
                  // The XORed value overwrites the character in place, so buffer becomes the
                  // decoded text.
                  work[slot] = (char) (c ^ key);
                  position++;
                  // Because remaining is the nonzero input length whenever this runs, the step
                  // processes one character and returns to the completion check.
                  if (remaining != 0) {
                     break;
                  }
                  work = buffer;
                  slot = remaining;
               }
               skipXor = 1;
               continue;
            }
            // With length 4, positions 0 to 3 are XORed and the check succeeds when position
            // reaches 4.
            if (remaining <= position) {
               // intern() makes equal results share a single String object.
               String decoded = new String(buffer).intern();
               int decodedLength = remaining;
               switch (currentState) {
               case 0:
                  // Second pass: write slot 1, publish the array to the final field and leave both
                  // loops.
                  target[index] = decoded;
                  algorithmNames = names;
                  break decode;
               default:
                  // First pass: write slot 0, move to slot 1, reload the input and set state to 0
                  // so the next pass ends the work.
                  target[index] = decoded;
                  target = names;
                  index = 1;
                  encoded = "";
                  state = 0;
                  continue decode;
               }
            }
            skipXor = 0;
         }
      }
   }
}
