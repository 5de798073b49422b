/*
 * Models the target's SPNEGO reply, which carries up to four optional fields: negotiation result,
 * chosen mechanism, response token and mechListMIC. A token is either built from values or parsed
 * from a DER SEQUENCE whose elements carry context tags [0] to [3]. encode writes the non-null
 * fields in tag order, each wrapped in an explicit context-specific constructed tag. When
 * GSSUtil.useMSInterop() is true, a received MIC is ignored, and on output a missing MIC is
 * replaced by the response token under tag [3]. Debug level 4 enables hex dumps of the MIC.
 */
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
  /**
   * Enumerated values carried in field [0]. Nothing here checks that a parsed negResult is one of
   * them.
   */
  public static final int ACCEPT_COMPLETED = 0;
  public static final int ACCEPT_INCOMPLETE = 1;
  public static final int REJECT = 2;
  private static Debug debug = new Debug();
  /**
   * Read once per instance, when the instance is created.
   */
  private boolean debugEnabled = debug.on(4);
  private Oid mechType;
  private byte[] responseToken;
  private byte[] mechListMIC;
  /**
   * One shared encoder, used by toString and by debug output.
   */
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
  
  /**
   * The byte arrays are cloned, so later changes by the caller do not alter the token. Null
   * arguments stay null and are left out by encode.
   */
  public TargNegToken(Integer negResult, Oid mechType, byte[] responseToken, byte[] mechListMIC)
  {
    this.negResult = negResult;
    this.mechType = mechType;
    if (responseToken != null) {
      this.responseToken = responseToken.clone();
    }
    if (mechListMIC != null) {
      this.mechListMIC = mechListMIC.clone();
    }
  }
  
  public TargNegToken(DerInputStream in)
    throws IOException, GSSException
  {
    parse(in);
  }
  
  private void parse(DerInputStream in)
    throws IOException, GSSException
  {
    // Reads the outer SEQUENCE. Each element is expected to be one context-tagged field. An empty
    // sequence leaves every field null.
    DerValue[] values = in.getSequence(3);
    if (values.length > 0)
    {
      for (int i = 0; i < values.length; i++)
      {
        // The low five bits of the tag byte give the context tag number. For example, tag byte
        // 0xA2 & 0x1F = 2, which selects the response token.
        int tagNumber = values[i].getTag() & 0x1F;
        switch (tagNumber)
        {
        case 0: 
          // getData() yields the contents inside the explicit tag. The ENUMERATED value arrives as
          // a BigInteger and is narrowed to int.
          this.negResult = new Integer(values[i].getData().getEnumerated().intValue());
          break;
        case 1: 
          this.mechType = new Oid(values[i].getData().getOID().toString());
          break;
        case 2: 
          this.responseToken = values[i].getData().getOctetString();
          break;
        case 3: 
          try
          {
            // In interop mode the MIC element is skipped with continue, so mechListMIC stays null.
            if (GSSUtil.useMSInterop())
            {
              continue;
            }
            else
            {
              this.mechListMIC = values[i].getData().getOctetString();
              if (this.debugEnabled) {
                debug.out(4, strings[6] + toHex(this.mechListMIC));
              }
            }
          }
          catch (IOException e)
          {
            throw e;
          }
          break;
        default: 
          // A tag number above 3 rejects the whole token. Fields need not arrive in order, and a
          // repeated tag overwrites the earlier value.
          throw new IOException(strings[7]);
        }
      }
    }
  }
  
  public byte[] encode()
    throws IOException
  {
    // Collects the encoded fields in tag order 0 to 3.
    ArrayList fields = new ArrayList();
    DerOutputStream field;
    if (this.negResult != null)
    {
      field = new DerOutputStream();
      // negResult passes through its decimal string to become the BigInteger that putEnumerated
      // needs.
      field.putEnumerated(new BigInteger(this.negResult.toString()));
      // Byte.MIN_VALUE is 0x80, the context-specific class bits. Adding the constructed flag to
      // tag 0 gives the tag byte 0xA0.
      fields.add(new DerValue(DerValue.createTag(Byte.MIN_VALUE, true, (byte)0), field.toByteArray()));
    }
    if (this.mechType != null)
    {
      field = new DerOutputStream();
      field.putOID(new ObjectIdentifier(this.mechType.toString()));
      fields.add(new DerValue(DerValue.createTag(Byte.MIN_VALUE, true, (byte)1), field.toByteArray()));
    }
    if (this.responseToken != null)
    {
      field = new DerOutputStream();
      field.putOctetString(this.responseToken);
      fields.add(new DerValue(DerValue.createTag(Byte.MIN_VALUE, true, (byte)2), field.toByteArray()));
    }
    if (this.mechListMIC != null)
    {
      field = new DerOutputStream();
      field.putOctetString(this.mechListMIC);
      fields.add(new DerValue(DerValue.createTag(Byte.MIN_VALUE, true, (byte)3), field.toByteArray()));
    }
    else
    {
      try
      {
        // With no MIC and interop on, the response token bytes are written a second time as field
        // [3]. If interop is off or there is no response token, field [3] is omitted.
        if ((GSSUtil.useMSInterop()) && 
          (this.responseToken != null))
        {
          if (this.debugEnabled) {
            debug.out(4, strings[8]);
          }
          field = new DerOutputStream();
          field.putOctetString(this.responseToken);
          fields.add(new DerValue(DerValue.createTag(Byte.MIN_VALUE, true, (byte)3), field.toByteArray()));
        }
      }
      catch (IOException e)
      {
        throw e;
      }
    }
    // If all four fields are null, the result is an empty SEQUENCE.
    DerValue[] values = new DerValue[fields.size()];
    fields.toArray(values);
    DerOutputStream out = new DerOutputStream();
    out.putSequence(values);
    return out.toByteArray();
  }
  
  public Integer getNegResult()
  {
    return this.negResult;
  }
  
  public Oid getMechType()
  {
    return this.mechType;
  }
  
  /**
   * Returns the internal array, not a copy, so changes by the caller alter this token. The same
   * holds for getMechListMIC.
   */
  public byte[] getResponseToken()
  {
    return this.responseToken;
  }
  
  public byte[] getMechListMIC()
  {
    return this.mechListMIC;
  }
  
  /**
   * Wraps the non-null fields between the prefix strings[2] and the suffix strings[4]. Byte arrays
   * are shown as hex dumps.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(strings[2]);
    if (this.negResult != null) {
      buffer.append(strings[1] + this.negResult.toString());
    }
    if (this.mechType != null) {
      buffer.append(strings[3] + this.mechType.toString());
    }
    if (this.responseToken != null) {
      buffer.append(strings[5] + toHex(this.responseToken));
    }
    if (this.mechListMIC != null) {
      buffer.append(strings[0] + toHex(this.mechListMIC));
    }
    buffer.append(strings[4]);
    return buffer.toString();
  }
  
  private String toHex(byte[] bytes)
  {
    return hexEncoder.encode(bytes).toString();
  }
}
