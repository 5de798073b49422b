/*
 * Holds a SPNEGO name as a string plus its name-type Oid, built either from a string or from bytes
 * decoded with a charset named in the string table. export turns the name back into bytes with a
 * table-named charset. equals compares both fields. getMechanism always reports the SPNEGO
 * mechanism. The provider stays null until the package-private setProvider is called, since
 * neither constructor sets it.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.UnsupportedEncodingException;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SPNEGOName
  implements GSSNameSpi
{
  private Provider provider;
  private String name;
  private Oid nameType;
  /**
   * Lookup table read by index for charset names and error messages.
   */
  private static final String[] strings;
  
  static
  {
    String[] arrayOfString = new String[4];
    arrayOfString[0] = decode("");
    arrayOfString[1] = decode("");
    arrayOfString[2] = decode("");
    arrayOfString[3] = decode("");
    strings = arrayOfString;
  }
  
  // XORs each character with a repeating five-value key and interns the result
  private static String decode(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 123;
        break;
      case 1: 
        key = 19;
        break;
      case 2: 
        key = 94;
        break;
      case 3: 
        key = 25;
        break;
      default: 
        key = 36;
      }
      arrayOfChar[i] = ((char)(arrayOfChar[i] ^ key));
    }
    return new String(arrayOfChar).intern();
  }
  
  public SPNEGOName(String name, Oid nameType)
    throws GSSException
  {
    setFields(name, nameType);
  }
  
  public SPNEGOName(byte[] nameBytes, Oid nameType)
    throws GSSException
  {
    try
    {
      // Decodes the bytes with the charset named by strings[2]. If that charset is unsupported,
      // the result is a GSSException with major code FAILURE and minor status 0.
      String name = new String(nameBytes, strings[2]);
      setFields(name, nameType);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new GSSException(GSSException.FAILURE, 0, strings[3]);
    }
  }
  
  /**
   * Stores both values exactly as given, without checks. Because toString maps a null name to an
   * empty string, a null name is tolerated there.
   */
  private void setFields(String name, Oid nameType)
    throws GSSException
  {
    this.name = name;
    this.nameType = nameType;
  }
  
  @Override
  public Provider getProvider()
  {
    return this.provider;
  }
  
  @Override
  public boolean equals(GSSNameSpi other)
    throws GSSException
  {
    // Only another SPNEGOName can match, and both name and nameType must be equal, compared with
    // String.equals and Oid.equals.
    if (!(other instanceof SPNEGOName)) {
      return false;
    }
    if (!this.name.equals(((SPNEGOName)other).name)) {
      return false;
    }
    if (!this.nameType.equals(((SPNEGOName)other).nameType)) {
      return false;
    }
    return true;
  }
  
  @Override
  public byte[] export()
    throws GSSException
  {
    try
    {
      // Encodes the name with the charset named by strings[1]. An unsupported charset maps to
      // FAILURE with minor status 0.
      return this.name.getBytes(strings[1]);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new GSSException(GSSException.FAILURE, 0, strings[0]);
    }
  }
  
  @Override
  public Oid getMechanism()
  {
    return GSSManagerImpl.MECH_TYPE_SPNEGO;
  }
  
  @Override
  public String toString()
  {
    return this.name != null ? this.name : "";
  }
  
  @Override
  public Oid getStringNameType()
  {
    return this.nameType;
  }
  
  @Override
  public boolean isAnonymousName()
  {
    // Decided by the name type alone. The name string is never consulted.
    return GSSName.NT_ANONYMOUS.equals(this.nameType);
  }
  
  void setProvider(Provider provider)
  {
    this.provider = provider;
  }
}
