package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken
{
  private Integer negResult;
  public static final int ACCEPT_COMPLETED = 0;
  public static final int ACCEPT_INCOMPLETE = 1;
  public static final int REJECT = 2;
  private static Debug debug = new Debug();
  private boolean debugEnabled = debug.on(4);
  private Oid mechType;
  private byte[] responseToken;
  private byte[] mechListMIC;
  private static HexDumpEncoder hexEncoder = new HexDumpEncoder();
  private static final String[] strings;
  
  static
  {
    String[] arrayOfString = new String[9];
    arrayOfString[0] = decode("");
    arrayOfString[1] = decode("");
    arrayOfString[2] = decode("");
    arrayOfString[3] = decode("");
    arrayOfString[4] = decode("");
    arrayOfString[5] = decode("");
    arrayOfString[6] = decode("");
    arrayOfString[7] = decode("");
    arrayOfString[8] = decode("");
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
        key = 5;
        break;
      case 1: 
        key = 57;
        break;
      case 2: 
        key = 94;
        break;
      case 3: 
        key = 88;
        break;
      default: 
        key = 54;
      }
      arrayOfChar[i] = ((char)(arrayOfChar[i] ^ key));
    }
    return new String(arrayOfChar).intern();
  }
  
  public TargNegToken(Integer paramInteger, Oid paramOid, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    this.negResult = paramInteger;
    this.mechType = paramOid;
    if (paramArrayOfByte1 != null) {
      this.responseToken = ((byte[])paramArrayOfByte1.clone());
    }
    if (paramArrayOfByte2 != null) {
      this.mechListMIC = ((byte[])paramArrayOfByte2.clone());
    }
  }
  
  public TargNegToken(DerInputStream paramDerInputStream)
    throws IOException, GSSException
  {
    parse(paramDerInputStream);
  }
  
  private void parse(DerInputStream paramDerInputStream)
    throws IOException, GSSException
  {
    DerValue[] arrayOfDerValue = paramDerInputStream.getSequence(3);
    if (arrayOfDerValue.length > 0)
    {
      for (int i = 0; i < arrayOfDerValue.length; i++)
      {
        int j = arrayOfDerValue[i].getTag();
        int k = j & 0x1F;
        switch (k)
        {
        case 0: 
          this.negResult = new Integer(arrayOfDerValue[i].getData().getEnumerated().intValue());
          break;
        case 1: 
          this.mechType = new Oid(arrayOfDerValue[i].getData().getOID().toString());
          break;
        case 2: 
          this.responseToken = arrayOfDerValue[i].getData().getOctetString();
          break;
        case 3: 
          try
          {
            if (GSSUtil.useMSInterop())
            {
              continue;
            }
            else
            {
              this.mechListMIC = arrayOfDerValue[i].getData().getOctetString();
              if (this.debugEnabled) {
                debug.out(4, strings[6] + toHex(this.mechListMIC));
              }
            }
          }
          catch (IOException localIOException)
          {
            throw localIOException;
          }
          break;
        default: 
          throw new IOException(strings[7]);
        }
      }
    }
  }
  
  public byte[] encode()
    throws IOException
  {
    ArrayList localArrayList = new ArrayList();
    Object localObject;
    if (this.negResult != null)
    {
      localObject = new DerOutputStream();
      ((DerOutputStream)localObject).putEnumerated(new BigInteger(this.negResult.toString()));
      localArrayList.add(new DerValue(DerValue.createTag((byte)Byte.MIN_VALUE, true, (byte)0), ((DerOutputStream)localObject).toByteArray()));
    }
    if (this.mechType != null)
    {
      localObject = new DerOutputStream();
      ((DerOutputStream)localObject).putOID(new ObjectIdentifier(this.mechType.toString()));
      localArrayList.add(new DerValue(DerValue.createTag((byte)Byte.MIN_VALUE, true, (byte)1), ((DerOutputStream)localObject).toByteArray()));
    }
    if (this.responseToken != null)
    {
      localObject = new DerOutputStream();
      ((DerOutputStream)localObject).putOctetString(this.responseToken);
      localArrayList.add(new DerValue(DerValue.createTag((byte)Byte.MIN_VALUE, true, (byte)2), ((DerOutputStream)localObject).toByteArray()));
    }
    if (this.mechListMIC != null)
    {
      localObject = new DerOutputStream();
      ((DerOutputStream)localObject).putOctetString(this.mechListMIC);
      localArrayList.add(new DerValue(DerValue.createTag((byte)Byte.MIN_VALUE, true, (byte)3), ((DerOutputStream)localObject).toByteArray()));
    }
    else
    {
      try
      {
        if ((GSSUtil.useMSInterop()) && 
          (this.responseToken != null))
        {
          if (this.debugEnabled) {
            debug.out(4, strings[8]);
          }
          localObject = new DerOutputStream();
          ((DerOutputStream)localObject).putOctetString(this.responseToken);
          localArrayList.add(new DerValue(DerValue.createTag((byte)Byte.MIN_VALUE, true, (byte)3), ((DerOutputStream)localObject).toByteArray()));
        }
      }
      catch (IOException localIOException)
      {
        throw localIOException;
      }
    }
    localObject = new DerValue[localArrayList.size()];
    localArrayList.toArray((Object[])localObject);
    DerOutputStream localDerOutputStream = new DerOutputStream();
    localDerOutputStream.putSequence((DerValue[])localObject);
    return localDerOutputStream.toByteArray();
  }
  
  public Integer getNegResult()
  {
    return this.negResult;
  }
  
  public Oid getMechType()
  {
    return this.mechType;
  }
  
  public byte[] getResponseToken()
  {
    return this.responseToken;
  }
  
  public byte[] getMechListMIC()
  {
    return this.mechListMIC;
  }
  
  public String toString()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(strings[2]);
    if (this.negResult != null) {
      localStringBuffer.append(strings[1] + this.negResult.toString());
    }
    if (this.mechType != null) {
      localStringBuffer.append(strings[3] + this.mechType.toString());
    }
    if (this.responseToken != null) {
      localStringBuffer.append(strings[5] + toHex(this.responseToken));
    }
    if (this.mechListMIC != null) {
      localStringBuffer.append(strings[0] + toHex(this.mechListMIC));
    }
    localStringBuffer.append(strings[4]);
    return localStringBuffer.toString();
  }
  
  private String toHex(byte[] paramArrayOfByte)
  {
    return hexEncoder.encode(paramArrayOfByte).toString();
  }
}
