/*
 * Carries the settings for generating an RSA key on cryptographic hardware: a key size, an
 * attribute object built from a key type and a variant, and an optional token of at most 64 bytes.
 * Each constructor checks its arguments before storing anything and throws
 * IllegalArgumentException on any bad value. The upper size limit comes from asking
 * CertChainBuilder whether 4096-bit generation is supported. Getters return the stored values, and
 * the token is copied on the way in and on the way out. Tracing goes through a shared static Debug
 * instance, with message texts taken from a table decoded once when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyParameterSpec
  implements AlgorithmParameterSpec
{
  private RSAKeyHWAttributes attributes = null;
  private int keySize;
  private byte[] token = null;

  /**
   * Recorded from CertChainBuilder during construction; here it is used only to set maxKeySize and
   * in the exit trace.
   */
  private boolean rng4096Supported = false;

  /**
   * Upper bound for keySize: 2048 by default, raised to 4096 for this instance when the hardware
   * query reports 4096-bit support. The lower bound is fixed at 512.
   */
  private int maxKeySize = 2048;

  private static Debug debug = null;
  private static String className = null;
  /**
   * Indexed message table; each constructor and getter uses its own fixed indexes for trace and
   * exception texts, so entries must keep their positions.
   */
  private static final String[] strings;

  static
  {
    // Message texts are stored XOR-encoded and decoded once at class load.
    String[] decoded = new String[42];
    for (int i = 0; i < decoded.length; i++)
    {
      decoded[i] = decode("");
    }
    strings = decoded;

    // Every later use of debug checks for null first, so a null instance simply turns tracing off.
    debug = Debug.getInstance(decode(""));
    className = decode("");
  }

  /**
   * XORs each character with a key picked from a five-value cycle by its position. For example,
   * index 7 gives 7 % 5 = 2 and key 41, and index 10 wraps back to key 43. Applying it twice
   * returns the input. The result is interned, so equal texts share one instance.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 43;
        break;
      case 1:
        key = 36;
        break;
      case 2:
        key = 41;
        break;
      case 3:
        key = 92;
        break;
      default:
        key = 69;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars).intern();
  }

  /**
   * Always uses variant 4 for the hardware attributes; the three-argument form lets the caller
   * choose 3 or 4.
   */
  public RSAKeyParameterSpec(int keySize, byte keyType) throws IllegalArgumentException { if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[3], new Integer(keySize), new Byte(keyType));
    }
    try
    {
      // Key type is limited to 0, 1 or 2 and is checked before the hardware query, so a bad type
      // fails without calling CertChainBuilder.
      if ((keyType != 0) && (keyType != 2) && (keyType != 1))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[0], strings[5]);
        }
        throw new IllegalArgumentException(strings[8]);
      }
      this.rng4096Supported = CertChainBuilder.getIs4096RNGLSupported();
      if (true == this.rng4096Supported) this.maxKeySize = 4096;
      // Example: 3072 passes when 4096-bit support is reported but is rejected against the 2048
      // default, and 511 always fails. The message includes the limit in force.
      if ((keySize < 512) || (keySize > this.maxKeySize))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[7], strings[6] + this.maxKeySize + "");
        }
        throw new IllegalArgumentException(strings[2] + this.maxKeySize + "");
      }

      // Fields are assigned only after every check has passed.
      this.attributes = new RSAKeyHWAttributes(keyType, (byte)4);
      this.keySize = keySize;
      this.token = null;

      if (debug != null)
      {
        String info = new String(CertChainBuilder.getICSFlevel() + strings[4] + this.rng4096Supported);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[1], info);
      }
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
  }

  public RSAKeyParameterSpec(int keySize, byte keyType, byte variant) throws IllegalArgumentException { if (debug != null) {
      Object[] params = { new Integer(keySize), new Byte(keyType), new Byte(variant) };
      debug.entry(Debug.TYPE_PUBLIC, className, strings[33], params);
    }
    try
    {
      if ((keyType != 0) && (keyType != 2) && (keyType != 1))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[34]);
        }
        throw new IllegalArgumentException(strings[37]);
      }
      // Only variants 3 and 4 are accepted.
      if ((variant != 3) && (variant != 4))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[35], strings[31]);
        }
        throw new IllegalArgumentException(strings[41]);
      }
      this.rng4096Supported = CertChainBuilder.getIs4096RNGLSupported();
      if (true == this.rng4096Supported) this.maxKeySize = 4096;
      if ((keySize < 512) || (keySize > this.maxKeySize))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[30], strings[36] + this.maxKeySize + "");
        }
        throw new IllegalArgumentException(strings[39] + this.maxKeySize + "");
      }

      this.attributes = new RSAKeyHWAttributes(keyType, variant);
      this.keySize = keySize;
      this.token = null;

      if (debug != null)
      {
        String info = new String(CertChainBuilder.getICSFlevel() + strings[38] + this.rng4096Supported);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[32], info);
      }
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
  }

  /**
   * Same checks as the three-argument constructor plus a token length limit; a null token is
   * allowed and stored as null.
   */
  public RSAKeyParameterSpec(int keySize, byte keyType, byte variant, byte[] paramToken) throws IllegalArgumentException { if (debug != null) {
      Object[] params = { new Integer(keySize), new Byte(keyType), new Byte(variant), paramToken };
      debug.entry(Debug.TYPE_PUBLIC, className, strings[25], params);
    }
    try
    {
      if ((keyType != 0) && (keyType != 2) && (keyType != 1))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[19]);
        }
        throw new IllegalArgumentException(strings[26]);
      }
      if ((variant != 3) && (variant != 4))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[15]);
        }
        throw new IllegalArgumentException(strings[28]);
      }
      // A token of up to 64 bytes passes, including an empty array; 65 bytes or more is rejected
      // before the hardware query.
      if ((paramToken != null) && (paramToken.length > 64))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[17]);
        }
        throw new IllegalArgumentException(strings[27]);
      }
      this.rng4096Supported = CertChainBuilder.getIs4096RNGLSupported();
      if (true == this.rng4096Supported) this.maxKeySize = 4096;
      if ((keySize < 512) || (keySize > this.maxKeySize))
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[22], strings[29] + this.maxKeySize + "");
        }
        throw new IllegalArgumentException(strings[20] + this.maxKeySize + "");
      }

      this.attributes = new RSAKeyHWAttributes(keyType, variant);
      this.keySize = keySize;
      // Stores a copy, so later changes to the caller's array do not alter this spec.
      this.token = (paramToken == null) ? null : paramToken.clone();

      if (debug != null)
      {
        String info = new String(CertChainBuilder.getICSFlevel() + strings[23] + this.rng4096Supported);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[24], info);
      }
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
  }

  /**
   * Returns the stored attributes object itself, not a copy.
   */
  public RSAKeyHWAttributes getAttributes() {
    try {
      if (debug != null)
      {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[14]);

        debug.exit(Debug.TYPE_PUBLIC, className, strings[13], this.attributes);
      }
      return this.attributes;
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
  }

  public int getKeySize() {
    try {
      if (debug != null)
      {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[9]);

        debug.exit(Debug.TYPE_PUBLIC, className, strings[10], this.keySize);
      }
      return this.keySize;
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
  }

  /**
   * Copies the token before tracing and returning, so neither the trace nor the caller gets the
   * internal array; returns null when no token was given.
   */
  public byte[] getToken() {
    byte[] paramToken = null;
    if (this.token != null) paramToken = this.token.clone();
    try {
      if (debug != null)
      {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);

        debug.exit(Debug.TYPE_PUBLIC, className, strings[12], paramToken);
      }
      return paramToken;
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
  }
}
