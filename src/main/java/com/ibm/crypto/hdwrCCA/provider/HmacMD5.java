/*
 * Computes an HMAC over a MessageDigest as a JCA MacSpi, with the digest's algorithm and provider
 * names taken from the messages table. engineInit turns the key into 64-byte inner and outer pad
 * blocks. The update methods feed the inner pad once, then the data, into one shared digest.
 * engineDoFinal finishes that inner hash and hashes it again behind the outer pad. The ipadPending
 * flag links these steps: it is true while the digest holds no inner-pad prefix, and engineReset
 * and engineDoFinal set it again so the same key serves the next message.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD5
        extends MacSpi
        implements Cloneable
{

    private static final int digestLength = 16;
    /**
     * Hash block size in bytes; keys longer than this are hashed first and shorter ones are
     * zero-padded up to it.
     */
    private static final int blockLength = 64;
    /**
     * One digest serves both the inner and the outer pass, one after the other, so calls on one
     * instance must not interleave.
     */
    private MessageDigest digest;
    private byte ipad[];
    private byte opad[];
    /**
     * True while the current message has not yet had ipad fed into the digest.
     */
    private boolean ipadPending;
    /**
     * Stays null when no debug instance is found, and every logging call checks it first.
     */
    private static Debug debug;
    private static String debugTag;
    /**
     * Thirty strings filled by the static initializer; code reads them by fixed index, so
     * reordering them changes every log text, exception message and lookup name.
     */
    private static final String messages[];

    public HmacMD5()
        throws NoSuchAlgorithmException
    {
        ipadPending = true;

        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[2]);
        try
        {
            // Chooses between two algorithm and provider name pairs depending on whether the
            // provider named by messages[0] is registered.
            if(Security.getProvider(messages[0]) == null)
                digest = MessageDigest.getInstance(messages[6], messages[1]);
            else
                digest = MessageDigest.getInstance(messages[3], messages[7]);
        }
        catch(NoSuchAlgorithmException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[4], e);
            // Lookup failures are rethrown unchecked, and only the message text is kept.
            throw new RuntimeException(e.getMessage());
        }
        catch(NoSuchProviderException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[5], e);
            throw new RuntimeException(e.getMessage());
        }
        // Pads start as all zero and are overwritten by each engineInit.
        ipad = new byte[blockLength];
        opad = new byte[blockLength];
        
        IBMJCECCA.checkProvider();
      if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[8]);

    }

    protected int engineGetMacLength()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[28]);
            debug.exit(Debug.TYPE_FINE, debugTag, messages[29], digest.getDigestLength());
        }
        // The MAC length is the digest's output length, because the last step of engineDoFinal is
        // one more digest.
        return digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[17], key, params);
        // Null and non-secret keys are rejected before any state changes; params is never read.
        if(key == null || !(key instanceof SecretKey))
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[16], messages[19]);
            throw new InvalidKeyException(messages[12]);
        }
        byte keyBytes[] = key.getEncoded();
        // An empty or missing encoding is rejected here, so the padding below always starts from
        // at least one key byte.
        if(keyBytes == null || keyBytes.length == 0)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[13]);
            throw new InvalidKeyException(messages[18]);
        }
        // Resetting first drops any data hashed under the old key and sets ipadPending again.
        engineReset();
        
        // A 100-byte key, for example, becomes one digest output, which then takes the
        // zero-padding branch.
        if(keyBytes.length > blockLength)
            keyBytes = digest.digest(keyBytes);
        byte block[];
        // A key of exactly 64 bytes is used in place, with no copy.
        if(keyBytes.length == blockLength)
        {
            block = keyBytes;
        } else
        {
            // A 20-byte key fills bytes 0–19, and bytes 20–63 become zero, so those positions end
            // up as 0x36 in ipad and 0x5c in opad.
            block = new byte[blockLength];
            System.arraycopy(keyBytes, 0, block, 0, keyBytes.length);
            for(int i = keyBytes.length; i < blockLength; i++)
                block[i] = 0;
        }
        // Each pad is the key block XORed with its own constant byte, as the HMAC construction
        // requires.
        for(int i = 0; i < blockLength; i++)
        {
            ipad[i] = (byte)(block[i] ^ 0x36);
            opad[i] = (byte)(block[i] ^ 0x5c);
        }

        // Wipes the key copy; when block is keyBytes this also wipes block, hence the check below.
        for(int i = 0; i < keyBytes.length; i++)
            keyBytes[i] = 0;

        // Only a separate padded buffer still holds key bytes at this point.
        if(block != keyBytes)
        {
            for(int i = 0; i < block.length; i++)
                block[i] = 0;

        }
        block = null;
        keyBytes = null;

        if (debug != null) {
       		debug.exit(Debug.TYPE_FINE, debugTag, messages[14]);
       	}
        return;
    }

    protected void engineUpdate(byte input)
    {
        if(debug != null)  
            debug.entry(Debug.TYPE_FINE, debugTag, messages[22], new Byte(input));
        // Feeds the inner pad once per message, just before the first data, so the digest sees
        // ipad followed by the message.
        if (ipadPending) {
            digest.update(ipad);
            ipadPending = false;
        }
        digest.update(input);
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[23]);
    }

    protected void engineUpdate(byte input[], int offset, int len)
    {
        if(debug != null)
        {
            Object args[] = {
                input, new Integer(offset), new Integer(len)
            };
            debug.entry(Debug.TYPE_FINE, debugTag, messages[25], args);
        }
        // Same lazy prefix rule as the single-byte update, so mixing both update forms still feeds
        // ipad once.
        if(ipadPending){
        	digest.update(ipad);
    		ipadPending=false;
    	}
    	digest.update(input,offset,len);	
			
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[24]);
    }

    protected byte[] engineDoFinal()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[21]);

		// With no data since init or reset, ipad has not been hashed yet, so it is fed here and an
		// empty message still yields H(opad || H(ipad)); otherwise the flag is set again for the
		// next message.
		if (ipadPending)
		{
		    digest.update(ipad);
		}
		else
		{
		    ipadPending = true;
		}
         
        // digest() returns the inner hash and resets the digest, so opad starts a fresh hash.
        byte result[] = digest.digest();
        digest.update(opad);
        // The outer hash leaves the digest reset, and with ipadPending true the next message
        // reuses the pads without a new engineInit.
        result = digest.digest(result);
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[20], result);
       
	
        return result;
    }

    protected void engineReset()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[27]);
		// Only message state is discarded; ipad and opad remain, so the key stays in effect.
		digest.reset();
        ipadPending=true;
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[26]);
    }

    /**
     * Copies the digest state, the pads and the flag, so the copy and the original can finish
     * different messages that share the data hashed so far.
     */
    public Object clone()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[10]);
        HmacMD5 hmacmd5 = null;
        try
        {
            hmacmd5 = (HmacMD5)super.clone();
            // Without its own digest clone, both objects would feed one shared digest;
            // MessageDigest.clone throws CloneNotSupportedException when the digest cannot be
            // cloned.
            hmacmd5.digest = (MessageDigest)digest.clone();
            hmacmd5.ipad = ipad.clone();
            hmacmd5.opad = opad.clone();
            hmacmd5.ipadPending = ipadPending;
            return hmacmd5;
        }
        catch(CloneNotSupportedException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[11], e);
        }
        
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[9], hmacmd5);
        return hmacmd5;
    }

    // Decodes the message table, then the debug instance name and the debug tag
    static 
    {
        // Thirty slots, filled in order from as[0] to as[29].
        String as[] = new String[30];
        int i = 0;
        String s = "";
        int l = -1;
        do
        {
            int j;
            int k;
            char ac[];
            ac = s.toCharArray();
            j = ac.length;
            k = 0;
            // Each character is XORed with a mask chosen by its position mod 5; positions 3 and 4
            // share one mask, and running the same pass twice returns the input.
            while(k < j)
            {
                char c = ac[k];
                switch(k % 5)
                {
                case 0: // '\0'
                    c ^= 'w';
                    break;

                case 1: // '\001'
                    c ^= '\b';
                    break;

                case 2: // '\002'
                    c ^= 'S';
                    break;

                case 3: // '\003'
                default:
                    c ^= '8';
                    break;
                }
                ac[k] = c;
                k++;
            }

            s = new String(ac).intern();
            // l counts stored entries: it starts at -1, the default case stores as[0] and sets l
            // to 0, cases 0–27 store as[1]–as[28], and case 28 stores as[29]; each continue loops
            // again with s cleared.
            switch (l)
            {
                case 0:
                    as[i++] = s;
                    s = "";
                    l = 1;
                    continue;
                
                case 1:
                    as[i++] = s;
                    s = "";
                    l = 2;
                    continue;
                
                case 2:
                    as[i++] = s;
                    s = "";
                    l = 3;
                    continue;
                
                case 3:
                    as[i++] = s;     
                    s = "";
                    l = 4;
                    continue;
                case 4:
                    as[i++] = s;   
                    s = "";
                    l = 5;
                    continue;
                case 5:
                    as[i++] = s;
                    s = "";
                    l = 6;
                    continue;
                case 6:
                    as[i++] = s;
                    s = "";
                    l = 7;
                    continue;
                case 7:
                    as[i++] = s;
                    s = "";
                    l = 8;
                    continue;
                case 8:
                    as[i++] = s;
                    s = "";
                    l = 9;
                    continue;
                
                case 9:
                    as[i++] = s;
                    s = "";
                    l = 10;
                    continue;
                
                case 10:
                    as[i++] = s;
                    s = "";
                    l = 11;
                    continue;
                case 11:
                    as[i++] = s;
                    s = "";
                    l = 12;
                    continue;
                case 12:
                    as[i++] = s;    
                    s = "";
                    l = 13;
                    continue;
                case 13:
                    as[i++] = s;
                    s = "";
                    l = 14;
                    continue;
                
                case 14:
                    as[i++] = s;  
                    s = "";
                    l = 15;
                    continue;
                
                case 15:
                    as[i++] = s;
                    s = "";
                    l = 16;
                    continue;
                
                case 16:
                    as[i++] = s;     
                    s = "";
               		l = 17;
                    continue;
                
                case 17:
                    as[i++] = s;
                    s = "";
                    l = 18;
                    continue;
                
                case 18:
                    as[i++] = s;
                    s = "";
                    l = 19;
                    continue;
                
                case 19:
                    as[i++] = s;
                    s = "";
                    l = 20;
                    continue;
                
                case 20:
                    as[i++] = s;
                    s = "";
                    l = 21;
                    continue;
                case 21:
                    as[i++] = s;
                    s = "";
                    l = 22;
                    continue;
                case 22:
                    as[i++] = s;
                    s = "";
                    l = 23;
                    continue;
                
                case 23:
                    as[i++] = s;
                    s = "";
                    l = 24;
                    continue;
                
                case 24:
                    as[i++] = s;
                    s = "";
                    l = 25;
                    continue;
                
                case 25:
                    as[i++] = s;
                    s = "";
                    l = 26;
                    continue;
                
                case 26:
                	as[i++] = s;
                	s = "";
                	l = 27;
                	continue;
                
                case 27:
                	as[i++] = s;
                	s = "";
                	l = 28; 
                	continue;
                
                case 28:
                	as[i++] = s;
                	// messages is published only after its last slot is filled, so the instance
                	// code always sees a full table.
                	messages = as;
                	s = "";
                	l = -1;
                	// Decodes two more strings with the same masks: the first pass, with l at -1,
                	// looks up debug through Debug.getInstance, and the second, with l at 0,
                	// stores debugTag and leaves the loop.
                	for(;;)
                	{
                		ac = s.toCharArray();
                		j = ac.length;
                		k = 0;
                		while(k < j)
                		{
                			char c = ac[k];
                			switch(k % 5)
                			{
                			case 0: // '\0'
                				c ^= 'w';
                				break;

                			case 1: // '\001'
                				c ^= '\b';
                				break;

                			case 2: // '\002'
                				c ^= 'S';
                				break;

                			case 3: // '\003'
                			default:
                				c ^= '8';
                				break;
                			}
                			ac[k] = c;
                			k++;
                		}
                		
                		s = new String(ac).intern();
                        switch (l)
                        {
                        case 0:
                            debugTag = s;
                            break;

                        default:
                   		  	debug = Debug.getInstance(s);
                            s = "";
                            l = 0;
                            continue;
                        }
                        break;
                	}
                        
                break;
                
                default:
                	as[i++] = s;
                	s = "";
                	l = 0; 
                	continue;
            }
            // Reached only from case 28, ending the outer loop; every other case continues it.
            break;
        } while(true);
    }
        
        
}
