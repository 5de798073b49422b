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
  
  public SPNEGOName(String paramString, Oid paramOid)
    throws GSSException
  {
    setFields(paramString, paramOid);
  }
  
  public SPNEGOName(byte[] paramArrayOfByte, Oid paramOid)
    throws GSSException
  {
    try
    {
      String str = new String(paramArrayOfByte, strings[2]);
      setFields(str, paramOid);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      throw new GSSException(11, 0, strings[3]);
    }
  }
  
  private void setFields(String paramString, Oid paramOid)
    throws GSSException
  {
    this.name = paramString;
    this.nameType = paramOid;
  }
  
  @Override
  public Provider getProvider()
  {
    return this.provider;
  }
  
  @Override
  public boolean equals(GSSNameSpi paramGSSNameSpi)
    throws GSSException
  {
    if (!(paramGSSNameSpi instanceof SPNEGOName)) {
      return false;
    }
    if (!this.name.equals(((SPNEGOName)paramGSSNameSpi).name)) {
      return false;
    }
    if (!this.nameType.equals(((SPNEGOName)paramGSSNameSpi).nameType)) {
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
      return this.name.getBytes(strings[1]);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      throw new GSSException(11, 0, strings[0]);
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
    return GSSName.NT_ANONYMOUS.equals(this.nameType);
  }
  
  void setProvider(Provider paramProvider)
  {
    this.provider = paramProvider;
  }
}
