/*
 * Builds an in-memory serialized keystore image from the records of a RACF key ring and serves it
 * as a read-only byte stream. The constructor fetches records through loadEntries, which asks RACF
 * for the ring, turns each record into a trusted-certificate or hardware key entry via getEntry,
 * and lengthens key entries' certificate chains with CertChainBuilder. The constructor then writes
 * an identifier, magic number, version, entry count, the entries and a password-seeded digest
 * through an ObjectOutputStream into the byte array ba. The read methods copy from ba and advance
 * the shared cursor current. Messages, algorithm and provider names come from the lookup table,
 * which the static initializer fills once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * InputStream whose whole content is fixed when the constructor returns; reads only move a cursor
 * forward, and mark/reset are not supported.
 */
public class RACFInputStream extends InputStream

{
   /**
    * Written into the header right after the identifier object, ahead of the version and entry
    * count.
    */
   private static final int     JCERACFKS_MAGIC = 306006735;
   // Eyecatcher for validation
   private final static String  EYE_CATCHER;
   /**
    * Format version written after the magic number.
    */
   private final static int     VERSION_1       = 1;


   /**
    * Entries returned by loadEntries, in the order they were collected; each element is serialized
    * in turn by the constructor.
    */
   Vector                       entries         = null;
   /**
    * Collects the serialized bytes; close() closes it, but reads keep working because they use ba.
    */
   ByteArrayOutputStream        baos            = null;
   ObjectOutputStream           oos             = null;
   /**
    * Complete stream image that every read serves from; it stays null unless the constructor gets
    * a non-null key ring, and in that case the constructor throws.
    */
   byte                         ba[]            = null;
   /**
    * Index of the next byte of ba to hand out; it only grows, because reset is refused.
    */
   int                          current         = 0;
   /**
    * Certificate parser used by getEntry; it is set in the constructor before loadEntries runs, so
    * getEntry depends on that order.
    */
   CertificateFactory           cf              = null;

   /**
    * Every trace call below checks this for null first, so a null instance switches all tracing
    * off.
    */
   private static Debug         debug;
   private static String        className;
   /**
    * Decoded strings addressed by index throughout the class; each index used must be below the
    * table's length.
    */
   private static final String[] lookup;

   // The strings of this class are stored encoded and decoded once at class load
   static {
      EYE_CATCHER = decode("");
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         ""
      };
      // Index i of lookup holds the decoded form of encoded[i], so the positions in the encoded
      // array define every lookup index used below.
      lookup = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         lookup[i] = decode(encoded[i]);
      }
      // Obtained after the table is filled; every later trace call checks for null before using
      // it.
      debug = Debug.getInstance(decode(""));
      className = decode("");
   }

   /**
    * XORs each character with one of five masks picked by its position mod 5; for example position
    * 7 gives 7 % 5 = 2 and mask 6, and position 5 gives mask 120. Because XOR undoes itself, the
    * same routine both encodes and decodes. The result is interned, so equal decoded strings share
    * one instance.
    */
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 120;
               break;
            case 1:
               mask = 64;
               break;
            case 2:
               mask = 6;
               break;
            case 3:
               mask = 126;
               break;
            default:
               mask = 5;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   /**
    * Constructs an input stream containing the entries in the RACF database
    * for a specific user. Serves as a pass through method to RACF handled
    * by the other method definitions. If I/O errors occur, throw an IOException
    *
    * @param user
    *           The userid associated with the keyring to be opened
    * @param keyRing
    *           The name of the key ring to be opened
    * @param password
    *           The password protecting the stream, or null to use the default one
    * @exception IOException
    *               If an I/O error occurs or the keyring and user
    *               cannot be found
    */
   public RACFInputStream (String user, String keyRing, char[] password)
      throws IOException 
   {
	   // Each public method logs entry and exit only when debug is set; the arguments are boxed
	   // into an array for the trace.
	   if (debug != null) {
		   Object args[] = {user, keyRing, password};
		   debug.entry(Debug.TYPE_PUBLIC, className, lookup[169], args);
	   }

      MessageDigest digest = null;
      // A null password falls back to a default taken from the table; otherwise the caller's array
      // is cloned, so the constructor works on its own copy.
      char[] passwd =
         (password == null)
         ? lookup[161].toCharArray()
         : (char[]) password.clone();

      // The user id is upper-cased before it reaches RACF; a null user is passed on as null.
      String puser = (user == null)
         ? null
         : user.toUpperCase();

      // If we are loading the stream or creating a new keystore,
      // we need to initialize the structures
      if (keyRing != null) 
      {
         // Everything up to the byte array copy is built only for a named key ring; with a null
         // key ring ba stays null and the check further down throws.
         baos = new ByteArrayOutputStream();

         try {
            // Do we have a password?
            if (passwd != null) 
            {
               // Create the digest if so
               digest = createDigest(passwd);
            }
         } catch (Exception e1) 
         {
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, lookup[163], e1);
            }
            // Digest setup failures are rethrown as IOException, keeping the original as the
            // cause.
            throw new IOException(e1.getMessage(),e1);
         }
         try 
         {
            // The factory has to exist before loadEntries runs, because getEntry parses every
            // certificate with it.
            cf = CertificateFactory.getInstance(lookup[168]);
         } catch (Exception e2) 
         {
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, lookup[167], e2);
            }
            throw new IOException(e2.getMessage(),e2);
         }
         // Do we have a password?
         if (passwd != null) 
         {
            // Create a stream that will MAC the output, digesting the
            // stream
            oos = new ObjectOutputStream(new DigestOutputStream(baos, digest));
         } else 
         {
            oos = new ObjectOutputStream(baos);
         }

         // Entries are loaded in full before any header field is written, so the count written
         // below is known; an exception here leaves the stream unusable.
         entries = loadEntries (puser, keyRing, passwd);

         // write the ID string and version
         oos.writeObject(lookup[170]);
         oos.writeInt(JCERACFKS_MAGIC);
         oos.writeInt(VERSION_1);
         // The count comes before the entries so a reader knows how many objects follow; an empty
         // key ring writes 0 and no entries.
         oos.writeInt(entries.size());
         for (int i = 0; i < entries.size(); i++)
         {
            oos.writeObject(entries.elementAt(i));
         }

         if (passwd != null) 
         {
            // the header integers may still wait in the block buffer
            oos.flush();
            // digest() completes the hash over everything flushed so far; the resulting bytes are
            // written afterwards, so they are not part of their own input.
            byte digested[] = digest.digest();
            oos.write(digested);
         }
         // Flush the stream
         oos.flush();
         // The array is a snapshot of baos taken after the final flush, so closing oos afterwards
         // does not change what reads return.
         ba = baos.toByteArray();
         oos.close();
      }

      // Reached with ba null only when keyRing was null, since the block above always assigns ba
      // or throws.
      if(ba == null)
      {
         if (debug != null)
         {
            debug.text(Debug.TYPE_PUBLIC, className, lookup[164], lookup[166]);
         }
         throw new IOException( lookup[165] );
      }

      if (debug != null)
      {
         debug.exit(Debug.TYPE_PUBLIC, className, lookup[162]);
      }
   }


   /**
    * Asks for as many bytes as the whole buffer holds, starting at offset 0.
    */
   public int read(byte[] buf) throws IOException
   {
	   if (debug != null) {
		   Object args[] = {buf};
		   debug.entry(Debug.TYPE_PUBLIC, className, lookup[160], args);
	   }
	   return read(buf, 0, buf.length);
   }
   
   /**
    * Copies at most len bytes from ba at current into buf at offset and moves current forward by
    * the count. For example, with ba of 100 bytes, current 90 and len 20, len is cut to 10, 10 is
    * returned and current becomes 100; the next call with len > 0 returns -1. A len of 0 returns 0
    * without moving. A len larger than buf.length returns -1 instead of copying.
    */
   public int read(byte[] buf, int offset, int len) throws IOException
   {
	   if (debug != null) {
		   Object args[] = {buf, Integer.valueOf(offset), Integer.valueOf(len)};
		   debug.entry(Debug.TYPE_PUBLIC, className, lookup[3], args);
	   }

		//validate buffer size
		int lim = buf.length;
		if(lim < len)
			return -1;
		//at the end of the data, read what is left
		if(len > 0 && ba.length <= current)
			return -1;
		if(len > ba.length - current)
			len = ba.length - current;
	
		// The copy happens only after len is clipped to the bytes left, so it never reads past the
		// end of ba.
		System.arraycopy(ba, current, buf, offset, len);
		current += len;
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, lookup[4], len);
		}
		return len;
   }

   /**
    * Returns the next byte as 0 to 255, or -1 once every byte has been read.
    */
   public int read() throws IOException
   {
	   if (debug != null) {
		   debug.entry(Debug.TYPE_PUBLIC, className, lookup[13]);
	   }

		//bounds checking
		if(ba.length <= current)
			return -1;
	
		//convert to unsigned byte
		int ret = ba[current] & 0xFF;

		// The byte is masked before the cursor moves, so a stored 0xFF comes back as 255 and
		// cannot be mistaken for end of stream.
		current++;
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, lookup[14], ret);
		}
		return ret;
   }

	/**
	 * Exact count of unread bytes, since the whole image is held in memory.
	 */
	@Override
	public int available()
	{
		return ba.length - current;
	}

	/**
	 * Matches the no-op mark and the throwing reset below.
	 */
	@Override
	public boolean markSupported()
	{
		return false;
	}
	
	@Override
	public void close() throws IOException 
	{
		// Only the output buffer is closed; ba and current are untouched, so reads still succeed
		// afterwards.
		baos.close();
	}

	@Override
	public synchronized void mark(int readAheadLimit) {}

	@Override
	public synchronized void reset() throws IOException
	{
		// Any call to reset fails, so bytes already read cannot be read again.
		throw new IOException(lookup[159]);
	}

	
   /**
    * Load the key and trusted certificate entries from RACF.
    *
    */
   private Vector loadEntries(String user, String label, char []password)
      throws IOException
   {
      Vector vhw = new Vector();
      Vector retVector = new Vector();
	   if (debug != null) {
		   Object args[] = {user, label};
		   debug.entry(Debug.TYPE_PUBLIC, className, lookup[42], args);
	   }
      RACF rs = null;
      int rc = -1;
      
      // A new RACF accessor is made for each load; tracing is switched on for it whenever this
      // class traces.
      rs = new RACF();
      try{
	      if(debug != null) {
	    	  rs.setDebug(true);
	      }
      }catch(Exception ex){
	      throw ex;
      }
      try {
         // RACF is queried for the user's ring named by label; a failure in the call is wrapped in
         // IOException and ends the load.
         rc = rs.getRecords(user, lookup[26], label);
      } catch (Exception e1) {
    	  if (debug != null) {
    		  debug.exception(Debug.TYPE_PUBLIC, className, lookup[55], e1);
    	  }
    	  throw new IOException(e1.getMessage(),e1);
      }

      // records are only read for an acceptable return code
      if (rc <= 8)
      {
         Hashtable h = rs.getRACFHashtable();
         Enumeration e = h.keys();

         while (e.hasMoreElements())
         {
            String entry = (String)e.nextElement();
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, lookup[56], lookup[27] + entry);
            }
            // getEntry returns null for a missing alias or a record without a certificate, and
            // such records are skipped; an IOException from getEntry is outside any try here, so
            // one bad record aborts the whole load.
            Object o = getEntry(h, entry, password);
            if (o != null)
            {
               vhw.addElement(o);
            }
            else 
            {
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[25], lookup[52] + entry + lookup[31]);
               }
            }
         }
      }
      
      // First pass: every key entry's leaf certificate and every trusted certificate are gathered
      // into auxCerts, the pool the chain builder picks issuers from; trusted certificates also
      // become trust anchors.
      try
      {
         //make a trust anchor set / cert set
         //see if we can chain certs found for these private keys

         ArrayList auxCerts= new ArrayList();
         HashSet trustAnchors=null;
         trustAnchors=new HashSet();
         Enumeration e=vhw.elements();
         while (e.hasMoreElements()){
            Object oo = e.nextElement();
            if (oo instanceof HWKeyEntryRACF)
            {
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[45], lookup[50] + ((HWKeyEntryRACF)oo).chain[0].getClass().getName());
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[36], lookup[43] + ((HWKeyEntryRACF)oo).alias);
               }
               // Only chain[0] is taken because getEntry always creates key entries with a
               // one-element chain holding the record's own certificate.
               auxCerts.add(((HWKeyEntryRACF)oo).chain[0]);
            }
            else if (oo instanceof TrustedCertEntryRACF)
            {
               if (debug != null) {		
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[28], lookup[29] + ((TrustedCertEntryRACF)oo).cert.getClass().getName());
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[38], lookup[34] + ((TrustedCertEntryRACF)oo).alias);
               }

               TrustAnchor ta = new TrustAnchor((X509Certificate)(((TrustedCertEntryRACF)oo).cert), null);
               trustAnchors.add(ta);
               auxCerts.add(((TrustedCertEntryRACF)oo).cert);
            }
         }

         // Second pass over the same vector, so it sees the entries in the same order and auxCerts
         // is already complete when each chain is built.
         e=vhw.elements();
         //first make certificate chain, then resolve what it goes with.
         while (e.hasMoreElements()){
            Object oo = e.nextElement();

            if(oo instanceof HWKeyEntryRACF){

               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[48], lookup[39] + ((HWKeyEntryRACF)oo).alias);
               }

               //see if can find chain for this - start by generating a certificate 
               X509Certificate cert = (X509Certificate)(((HWKeyEntryRACF)oo).chain[0]);

               try
               {
                  CertChainBuilder pkix = new CertChainBuilder();

                  // Builds a path from the key's leaf certificate using the pooled certificates; a
                  // CertificateException is handled below and keeps the entry.
                  pkix.build(cert, auxCerts);

                  if(pkix != null)
                  {
                     if(oo instanceof HWKeyEntryRACF)
                     {
                        //make cert chain
                        int i = 0;

                        // The new chain array is one slot longer than the builder's list so the
                        // root fits at the end; a list of 2 certificates gives an array of 3 with
                        // the root in index 2.
                        List l = pkix.getChain();
                        ((HWKeyEntryRACF)oo).chain = new X509Certificate[l.size() + 1];

                        Iterator it = l.iterator();
                        while(it.hasNext()){
                           ((HWKeyEntryRACF)oo).chain[i++] = (X509Certificate)it.next();
                        }

                        ((HWKeyEntryRACF)oo).chain[i] = (X509Certificate)pkix.getRoot();
                     }

                     if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, className, lookup[40], lookup[41] + ((HWKeyEntryRACF)oo).alias);
                     }
                  } else {

                     if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, className, lookup[47], lookup[49] + ((HWKeyEntryRACF)oo).alias);
                     }
                  }
                  retVector.addElement(oo);
               }
               catch(CertificateException ce)
               {
                  if (debug != null){
                     debug.exception(Debug.TYPE_PUBLIC, className, lookup[60], ce);
                     debug.text(Debug.TYPE_PUBLIC, className, lookup[46], lookup[54]+ ce.getMessage());
                  }
                  if (debug != null) {
                     debug.text(Debug.TYPE_PUBLIC, className, lookup[32], lookup[58] + ((HWKeyEntryRACF)oo).alias);
                  }
                  retVector.addElement(oo);
               }
            }
            else if (oo instanceof TrustedCertEntryRACF)
            {
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[53], lookup[59] + ((TrustedCertEntryRACF)oo).alias);
               }
               // Trusted certificate entries pass through unchanged.
               retVector.addElement(oo);
            }
         }
      }
      catch(InvalidAlgorithmParameterException ex)
      {
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, lookup[30], ex);
            debug.text(Debug.TYPE_PUBLIC, className, lookup[44], lookup[37]);
         }
         throw new IOException(lookup[35], ex);
      }
      catch(Exception ex)
      {
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, lookup[51], ex);
            debug.text(Debug.TYPE_PUBLIC, className, lookup[33], ex.getMessage());
         }
         throw new IOException(ex.getMessage(),ex);
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, lookup[57], retVector);
      }

      return retVector;
   }
   
   /**
    * Builds a labelled hex dump: a header with the byte count, two hex digits per byte, a space
    * after each group of four, and after every 16 bytes those bytes decoded as text with a charset
    * named in the table.
    */
   String toHexDump(byte[] bytes){
        
		StringBuffer  sb = new StringBuffer(bytes.length+100);  // should allow for padding and address strings
		String pad = lookup[21];  // padding for unfinished last line
		
		sb.append(lookup[22] + bytes.length + lookup[16] + lookup[15]);
		
		//iterate through the bytes.
		for(int i =0; i < bytes.length; i++){

			// unsigned value of the byte
			int value = new Byte( bytes[i] ).intValue() & (0xff);

			if (value < 0x10){sb.append("");}

			sb.append(Integer.toHexString(value));

			try {
				// add an end of line char FOR PRINTABLE CHARS only
				if(i%16 == 15){
					sb.append(lookup[20] + new String(bytes, ((i-15)), 16, lookup[18]) + lookup[17]); 
				} else if (i+1 == bytes.length ) {
					// On a final partial line, padding is cut so columns line up before the text;
					// for a 20-byte array the last index is 19, i % 16 is 3, so padding starts at
					// index 2 * 3 + 3 / 4 = 6 and the text covers bytes 16 to 19.
					sb.append(pad.substring(( 2 * (i%16)) + ( (i%16)/4)));
					sb.append(new String(bytes, (i-(i%16)), i%16 + 1, lookup[19])
						+ lookup[23]);
				} else if (i%4 == 3){
					sb.append(" ");
				}
			} catch (Exception e) {
				// A failed text conversion is only traced; the dump carries on with the next byte.
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, lookup[24], e);
				}
			}
		}

		return sb.toString();
	}
   
   /**
    * Method to return an entry object for a particular entry
    *
    * @param h
    *           Hashtable of parameters
    * @param alias
    *           Alias for the entry
    * @param password
    *           Password for the key pair associated with the entry
    * @return The entry, or null if there is no entry or certificate for the alias
    * @exception IOException
    *               Thrown if the entry cannot be converted
    */
   public Object getEntry(Hashtable h, String alias, char[] password)
   							throws IOException
   {
	   // The hashtable and alias are traced on entry; a missing alias, or a record with no
	   // certificate, returns null so loadEntries skips it.
	   if (debug != null) {
		   debug.entry(Debug.TYPE_PUBLIC, className, lookup[119], h, alias);
	   }
   	
      RACFObject ro = null;
      X509Certificate cert = null;
      // Unlike the constructor, a supplied password is used directly, not copied; null falls back
      // to a default from the table.
      char[] passwd =
          (password == null)
          ? lookup[153].toCharArray()
          : password;

      // The table maps alias to RACFObject; any other value type fails the cast with a
      // ClassCastException rather than an IOException.
      ro = (RACFObject) h.get(alias);
      if (ro == null)
      {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookup[61], lookup[150] + alias);
            debug.exit(Debug.TYPE_PUBLIC, className, lookup[107], null);
         }
         return null;
      }

      // The entry stored in RACF contains the certificate
      if(ro.getCert() == null)
      {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookup[64], lookup[63] + alias);
            debug.exit(Debug.TYPE_PUBLIC, className, lookup[123], null);
         }
         return null;
      }

      // Relies on cf having been set by the constructor; unreadable certificate bytes become an
      // IOException that ends the whole load.
      try {
         cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
                                                          ro.getCert()));
      }
      catch (Exception ex) 
      {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookup[120],
                       lookup[97] + ex.toString() + lookup[138]);
            debug.exception(Debug.TYPE_PUBLIC, className, lookup[65], ex);
         }
         throw new IOException(ex.getMessage(),ex);
      }
      if(debug != null){
         debug.text(Debug.TYPE_PUBLIC, className, lookup[78], lookup[116] + alias + lookup[87]);
         debug.text(Debug.TYPE_PUBLIC, className, lookup[121], lookup[143] + alias + lookup[71] + ro.getUsage());
      }
      // Usage 2 yields a trusted certificate entry stamped with the current time; no key material
      // is read for it.
      if (ro.getUsage() == 2)
      {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookup[124], lookup[109] + alias + lookup[136]);
         }

         TrustedCertEntryRACF tc = new TrustedCertEntryRACF();
         tc.alias = new String(alias);
         tc.certOwner = ro.getCertOwner();
         tc.date = new Date();
         tc.cert = cert;
         if (debug!= null){
            debug.exit(Debug.TYPE_PUBLIC, className, lookup[156], tc);
         }
         return tc;
      }

      // Personal entries hold a private key; the key type decides how it is recovered
      if (ro.getUsage() == 8)
      {
         // A personal entry with no key bytes is rejected with an IOException naming the alias,
         // before the key type is examined.
         if (ro.getKeyLength() == 0)
         {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, lookup[99], lookup[108] + alias + lookup[137]);
            }
            throw new IOException(lookup[82] + alias + lookup[157]);
         }
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookup[84], lookup[66]+ alias + lookup[118]);
         }

         HWKeyEntryRACF hwKeyEntry = null;

         // Key types 2 and 3 carry RACF key bytes that are wrapped as a hardware RSA key spec; the
         // KeyFactory provider depends on whether a provider named in the table is installed. Only
         // the protected token is stored, while the external token and encoded key stay null.
         if ((ro.getKeyType() == 2)||(ro.getKeyType() == 3)){
            if(debug != null){
               debug.text(Debug.TYPE_PUBLIC, className, lookup[142],
                          lookup[77] + alias + lookup[106] + ro.getKeyType() + lookup[92]);
            }
            hwKeyEntry = new HWKeyEntryRACF();
            hwKeyEntry.date = new Date();
            hwKeyEntry.alias = new String(alias);
            hwKeyEntry.certOwner = ro.getCertOwner();
            hwKeyEntry.chain = new X509Certificate [] {cert};
            hwKeyEntry.keyType =  ro.getKeyType();
            try 
            {
               RSAPrivateHWKeySpec p15key = new RSAPrivateHWKeySpec(ro.getKey(), (byte)0);
               KeyFactory keyFact = null;

               if (Security.getProvider(lookup[103]) == null){
                  keyFact = KeyFactory.getInstance(lookup[62], lookup[88]);
               }else {
                  keyFact = KeyFactory.getInstance(lookup[141], lookup[89]);
               }

               PrivateKey jsseKey = keyFact.generatePrivate(p15key);

               // The key token is stored encrypted with a KeyProtector keyed on the password, so
               // loading the entry needs the same password.
               hwKeyEntry.encToken =  new KeyProtector(passwd).protect((((RSAPrivateHWKey)jsseKey).getToken()));
               hwKeyEntry.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)jsseKey).getType(),((RSAPrivateHWKey)jsseKey).getUsage());
               hwKeyEntry.externalKeyToken = null;
               hwKeyEntry.encodedPrivateKey = null;

            } catch (Exception e) 
            {
               if(debug != null){
                  debug.exception(Debug.TYPE_PUBLIC, className, lookup[69], e);
               }
               throw new IOException(e.getMessage(),e);
            }
         }
         else if (ro.getKeyType() == 9)
         {
            if(debug != null){
               debug.text(Debug.TYPE_PUBLIC, className, lookup[112],
                          lookup[134] + alias + lookup[85] + ro.getKeyType() + lookup[104]);
            }
            hwKeyEntry = new HWKeyEntryRACF();
            hwKeyEntry.date = new Date();
            hwKeyEntry.alias = new String(alias);
            hwKeyEntry.certOwner = ro.getCertOwner();
            hwKeyEntry.chain = new X509Certificate [] {cert};
            hwKeyEntry.keyType =  ro.getKeyType();
            try
            {
               ECParameterSpec params = ((java.security.interfaces.ECPublicKey) cert.getPublicKey()).getParams();
               ECPrivateHWKeySpec ecSpec = new ECPrivateHWKeySpec(ro.getKey(), params, (byte)0);
               ECPrivateHWKey ecKey = (ECPrivateHWKey) KeyFactory.getInstance(lookup[139], lookup[133])
                                         .generatePrivate(ecSpec);
               hwKeyEntry.encToken = new KeyProtector(passwd).protect(ecKey.getToken());
               hwKeyEntry.keyAttribs = new ECHWKeyAttributes(ecKey.getType(), ecKey.getUsage());
               hwKeyEntry.externalKeyToken = null;
               hwKeyEntry.encodedPrivateKey = null;
            } catch (Exception e)
            {
               IOException ioe = new IOException(e.getMessage(), e);
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, className, lookup[79], e);
                  debug.exception(Debug.TYPE_PUBLIC, className, lookup[75], ioe);
                  debug.exit(Debug.TYPE_PUBLIC, className, lookup[91]);
               }
               throw ioe;
            }
         }
         else if (ro.getKeyType() == 1)
         {
            if(debug != null){
               debug.text(Debug.TYPE_PUBLIC, className, lookup[131], lookup[148] + alias +  lookup[128] );	
            }
            try {
               hwKeyEntry = new HWKeyEntryRACF();
               hwKeyEntry.date = new Date();
               hwKeyEntry.alias = new String(alias);
               hwKeyEntry.certOwner = ro.getCertOwner();
               hwKeyEntry.chain = new X509Certificate [] {cert};
               hwKeyEntry.keyType =  ro.getKeyType();

               PKCS8EncodedKeySpec pkcs8prv = new PKCS8EncodedKeySpec(ro.getKey());
               PrivateKey jdkKey = KeyFactory.getInstance(lookup[125], lookup[95]).generatePrivate(pkcs8prv);

               // Import the software key as a hardware key
               KeyPairUtils kpu = new KeyPairUtils();
               // The hardware key size comes from the bit length of the private exponent; an
               // exponent of 2047 bits passes 2047.
               kpu.initialize(((RSAPrivateKey) jdkKey).getPrivateExponent().bitLength(), null,
                              new RSAKeyHWAttributes((byte)2, (byte)4), null);
               RSAPrivateHWKey toWriteKey =
                  (RSAPrivateHWKey)kpu.generatePrivateHWKey(cert.getPublicKey(), jdkKey);

               hwKeyEntry.keyAttribs = new RSAKeyHWAttributes(toWriteKey.getType(), toWriteKey.getUsage());

               KeyProtector kp = new KeyProtector(passwd);
               hwKeyEntry.encToken =  kp.protect(toWriteKey.getToken());

               //If public key token is present, include it.
               byte[] tkn = toWriteKey.getExternalKeyToken();
               // The external token is stored only when the converted key provides one; otherwise
               // the field is set to null.
               if(tkn != null)
               {
                  if(debug != null)
                     debug.text(Debug.TYPE_PUBLIC, className, lookup[110], lookup[144]);
                  hwKeyEntry.externalKeyToken = kp.protect(tkn);
               }
               else
               {
                  if(debug !=null)
                     debug.text(Debug.TYPE_PUBLIC, className, lookup[81], lookup[101]);

                  hwKeyEntry.externalKeyToken = null;
               }

               hwKeyEntry.encodedPrivateKey = kp.protect(ro.getKey());

            } catch (Exception e) 
            {
               if(debug !=null)
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[130], lookup[73] + e.toString() + lookup[127]);

               if(debug != null)
                  debug.exception(Debug.TYPE_PUBLIC, className, lookup[145], e);

               throw new IOException(e.getMessage(),e);
            } 
         }
         else if (ro.getKeyType() == 7)	
         {
            if(debug != null){
               debug.text(Debug.TYPE_PUBLIC, className, lookup[76], lookup[149] + alias + lookup[132] );   		
            }

            try {
               hwKeyEntry = new HWKeyEntryRACF();
               hwKeyEntry.date = new Date();
               hwKeyEntry.alias = new String(alias);
               hwKeyEntry.certOwner = ro.getCertOwner();
               hwKeyEntry.chain = new X509Certificate [] {cert};
               hwKeyEntry.keyType =  ro.getKeyType();

               PKCS8EncodedKeySpec pkcs8prvec = new
                  PKCS8EncodedKeySpec(ro.getKey());

               KeyFactory keyFactory =
                  KeyFactory.getInstance(lookup[100], lookup[140]);

               ECPrivateHWKey toWriteKey = (ECPrivateHWKey)keyFactory.generatePrivate(pkcs8prvec);

               //Write the EC private key record
               hwKeyEntry.keyAttribs = new ECHWKeyAttributes(toWriteKey.getType(),toWriteKey.getUsage());
               KeyProtector kp = new KeyProtector(passwd);
               hwKeyEntry.encToken =  kp.protect((toWriteKey.getToken()));

               byte[] tkn =  toWriteKey.getExternalKeyToken();

               if (tkn != null) 
               {
                  if (debug != null) {
                     debug.text(Debug.TYPE_PUBLIC, className, lookup[146], lookup[72]);   		
                  }
                  hwKeyEntry.externalKeyToken = kp.protect(tkn);
               }
               else 
               {
                  if (debug != null) {
                     debug.text(Debug.TYPE_PUBLIC, className, lookup[105], lookup[152]);   		
                  }
                  hwKeyEntry.externalKeyToken = null;
               }

               hwKeyEntry.encodedPrivateKey = kp.protect(ro.getKey());

            }catch(Exception e)
            {
               IOException ioe = new IOException(e.getMessage(),e);
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, lookup[111], lookup[135] + e.toString()+lookup[147]);   		
                  debug.exception(Debug.TYPE_PUBLIC, className, lookup[98], e);
                  debug.exception(Debug.TYPE_PUBLIC, className, lookup[83], ioe);
                  debug.exit(Debug.TYPE_PUBLIC, className, lookup[94]);
               }
               throw ioe;   					
            } 
         } // end	of EC keys
         else if ((ro.getKeyType() == 4) || (ro.getKeyType() == 6)) {
            IOException ioe = new IOException(lookup[115] + alias + lookup[74] + lookup[70]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, lookup[102], ioe);
               debug.exit(Debug.TYPE_PUBLIC, className, lookup[67]);
            }
            throw ioe;
         }
         else if ((ro.getKeyType() == 14) || (ro.getKeyType() == 11) || (ro.getKeyType() == 13)) {
            IOException ioe = new IOException(lookup[96] + alias + lookup[122] + lookup[158]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, lookup[129], ioe);
               debug.exit(Debug.TYPE_PUBLIC, className, lookup[80]);
            }
            throw ioe;
         }
         else {
            IOException ioe = new IOException(lookup[93] + alias + lookup[154] + lookup[113]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, lookup[90], ioe);
               debug.exit(Debug.TYPE_PUBLIC, className, lookup[86]);
            }
            throw ioe;
         }
         // Reached only by the four accepted key type branches, since every other branch throws,
         // so hwKeyEntry is never null here.
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, lookup[117], hwKeyEntry);
         }
         return hwKeyEntry;
      }

      // The entry is neither a trusted certificate nor a personal key entry
      StringBuffer buf = new StringBuffer(lookup[151]);
      buf.append(alias);
      buf.append(lookup[114]);
      buf.append(lookup[126]);
      IOException trce = new IOException(buf.toString());
      if (debug != null) {
         debug.exception(Debug.TYPE_PUBLIC, className, lookup[68], trce);
         debug.exit(Debug.TYPE_PUBLIC, className, lookup[155]);
      }
      throw trce;
   }
   
	/**
	 * Returns a digest that is seeded but not finished; the constructor keeps feeding it the
	 * serialized stream and calls digest() at the end.
	 */
	private MessageDigest createDigest(char[] password)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest digest = null;
		try {
			// The provider pair used depends on whether a provider named in the table is
			// installed; a NoSuchProviderException falls back to the default lookup, while
			// NoSuchAlgorithmException is passed to the caller.
			if (Security.getProvider(lookup[9]) == null){
				digest = MessageDigest.getInstance(lookup[10], lookup[6]);
			}
			else {
				digest = MessageDigest.getInstance(lookup[8],  lookup[11]);
			}
		} catch (NoSuchProviderException nspe)
		{
			digest = MessageDigest.getInstance(lookup[12]);
		}
		// digest each password char as two bytes, high byte first
		byte[] pwd = new byte[password.length * 2];
		for (int i = 0, j = 0; i < password.length; i++) {
			pwd[j++] = (byte) (password[i] >> 8);
			pwd[j++] = (byte) password[i];
		}
		digest.update(pwd);
		// The byte copy of the password is zeroed once it has been hashed.
		for (int i = 0; i < pwd.length; i++) {
			pwd[i] = 0;
		}
		// A fixed phrase from the table, encoded with a charset also named there, follows the
		// password in the digest input.
		digest.update(lookup[5].getBytes(lookup[7]));
		return digest;
	}
   
   /**
    * Create a formatted string as Hex Dump format for printing
    * @param b     bytes to be formatted
    * @param r     number of bytes to format per line
    * @param addr  if false, show the address and the characters of each line
    *
    */
   static String hexDump(byte[] b, int r, boolean addr){
       String s = new String();
       for (int i=0;i<b.length;i++){
           // Offset as four hex digits: OR-ing with 0x10000 forces five digits and the leading 1
           // is dropped, so i = 32 gives 10020, then 0020.
           if (i%r == 0 && ! addr)
               s += Integer.toHexString(0x10000|(i & 0xffff)).substring(1,5) + lookup[0];
           // Same trick for two digits per byte: 0x0A becomes 10a, then 0a.
           s+=Integer.toHexString(0x100|(b[i] & 0xff)).substring(1,3);
           // A space follows every fourth byte, after indexes 3, 7, 11 and so on.
           if (i>1 & (i+1)%4 == 0) s+=" ";
           // The row closes at its last column or at the last byte of b.
           if (i%r == (r-1) || i == (b.length -1)){
               //pad
               for (int j = (r-i%r);j>1;j--){
                   s+=lookup[1];
                   if (j%4 == 0)s+=" ";
               }
               if (! addr) s+= lookup[2];
               //now print characters
               String str = "";
               // Start index of the current row: i = 18 and r = 16 give 16.
               int offs = i/r*r;
               // Bytes from the row start up to i are shown as characters only when they fall in
               // printable ASCII, 0x20 to 0x7E, and only when addr is false.
               for (int k=offs;(k < (b.length >= i+1 ? i+1: b.length)) & ! addr;k++)
                   if (b[k] >= 0x20 && b[k] <= 0x7e) str+= String.valueOf((char)b[k]);
                   else str+= "";
               s+=str;
               s+="\n";
           }
       }
       // The dump ends with an extra blank line after the final row.
       return s+"\n";
   }
}
