/*
 * Generates DSA key pairs through KeyPairUtils, passing hardware key attributes and an optional
 * label with the domain parameters. Either initialize method sets the shared fields for
 * parameters, attributes, label, key size and random source. Calling initialize is optional.
 * generateKeyPair fills any field still unset with a default, then asks KeyPairUtils for the keys
 * and builds the KeyPair. Parameters come from built-in sets for 512, 768 and 1024 bits, and are
 * generated for other sizes. Tracing happens only when the static debug handle is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator  extends KeyPairGeneratorSpi{
	// the keysize of the DSAkeyPair
	private int keySize = 1024;

	//the DSA params
	private DSAParameterSpec params;
	//the DSA HW attributes
	private DSAKeyHWAttributes attributes = null;
	//the SecureRandom
	 java.security.SecureRandom random = null;
	//the DSA Label
	private byte[] label;
	private static Debug debug;
	private static String className;
	private static final String[] messages;

		
	public DSAKeyPairGenerator(){
		if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, messages[11]);
            debug.exit(Debug.TYPE_FINE, className, messages[12]);
        }
	}
	//Initialize the Key pair generator parameters with Algorithm and SecureRandom
	@Override
	public void initialize(AlgorithmParameterSpec paramSpec,
					java.security.SecureRandom random)
					throws InvalidAlgorithmParameterException, InvalidParameterException {
				

		 if (debug != null) {
	            Object[] objs = { paramSpec, random };
	            debug.entry(Debug.TYPE_FINE, className,
	                        messages[5], objs);
	        }
		try {
			// A hardware spec supplies all four settings at once. Its key size must lie from 512
			// to 1024 and be a multiple of 64: for example, 576 passes, while 600 fails because
			// 600 % 64 = 24.
			if (paramSpec instanceof DSAHWKeyParameterSpec) {
				params = ((DSAHWKeyParameterSpec)paramSpec).getDSAParamSpec();
				attributes = ((DSAHWKeyParameterSpec)paramSpec).getAttributes();
				label = ((DSAHWKeyParameterSpec)paramSpec).getLabel();
				keySize = ((DSAHWKeyParameterSpec)paramSpec).getKeySize();
				if ((keySize < 512) || (keySize > 1024)
						|| (keySize % 64) != 0) {
					if (debug != null) {
						debug.text(Debug.TYPE_PUBLIC, className,
								messages[3], messages[2]);
					}
					throw new InvalidParameterException(messages[1]);
				}
			} else if (paramSpec instanceof DSAParameterSpec) {
				params = (DSAParameterSpec)paramSpec;
				attributes = new DSAKeyHWAttributes(
						(byte)0, (byte)0x3);
			} else {
		    	if (debug != null) {
		            debug.text(Debug.TYPE_PUBLIC, className,
		                        messages[0], messages[6]);
		        }
				throw new InvalidAlgorithmParameterException(messages[4]);
			}
		} catch (InvalidAlgorithmParameterException iape) {
			throw iape;
		}
			// Reached only when no exception was thrown. A null random is allowed here and is
			// replaced in generateKeyPair.
			this.random = random;
	}
	
	//Initialize the Key pair generator parameters with keysize and Secure Random
	@Override
	public void initialize(int keysize, java.security.SecureRandom random)
	throws InvalidParameterException{
		 if (debug != null) {
	            Object[] objs = {	    
	               new Integer(keysize), random };
	            debug.entry(Debug.TYPE_FINE, className,
	                        messages[7], objs);
	        }
		 try {		
				// Nine sizes pass this test: 512, 576 and so on in steps of 64 up to 1024.
				if ((keysize < 512) || (keysize > 1024)
						|| (keysize % 64) != 0) {
					if (debug != null) {
						debug.text(Debug.TYPE_PUBLIC, className,
								messages[8], messages[10]);
					}
					throw new InvalidParameterException(messages[9]);
				}	
				this.keySize = keysize;
				this.random = random;
				// Clearing params and label makes the next generateKeyPair derive parameters for
				// this size and drops any label kept from an earlier hardware spec.
				params=null;
				attributes = new DSAKeyHWAttributes((byte) 0,
						(byte) 0x3);	
				label = null;
		
		    } catch (InvalidParameterException ipe){
		    	throw ipe;
		    }
	}
	
	//Generate the key pair and return
	@Override
	public KeyPair generateKeyPair() throws InternalError {
		KeyPairUtils keyUtil = new KeyPairUtils();
    	if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className,
                        messages[24]);
        }		    
		// Parameters must be settled first, because the key length passed to generateKeys comes
		// from P.
		if (params == null) {
			generateParams(); // get the default values for P, Q.. etc
		}
		if (attributes == null) {
			attributes = new DSAKeyHWAttributes((byte) 0,
					(byte) 0x3);// default attributes
		}
		// This default comes after generateParams, so parameter generation for non-built-in sizes
		// still sees whatever random was stored by initialize.
		if (random == null) {
			random = new java.security.SecureRandom();
		}
		try {
			// The length is P's bit length, for example 1024 with the built-in 1024-bit set. A
			// rejection here reaches the caller as InternalError, since generateKeyPair declares
			// no checked exception.
			keyUtil.generateKeys(params.getP().bitLength(), random, attributes, label, params);
		} catch (InvalidParameterException ipe) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className,
						messages[23], ipe);
			}
			throw new InternalError(messages[22]);

		}
		KeyPair keyPair = keyUtil.buildKeyPair(keyUtil.processKey(keyUtil.processKey((Key) null)));
		
		if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className,
                       messages[21], keyPair);
        }		
		return keyPair;
	}
	//Call the appropriate generate default DSA params for given keysize
	private void generateParams() throws Error {
		AlgorithmParameters algParams;
		 if (debug != null) {
		        debug.entry(Debug.TYPE_FINE, className,
		                    messages[16]);
		    }
		 // Only 512, 768 and 1024 have precomputed P, Q and G. Another valid size, such as 640,
		 // falls to the default branch and runs a full parameter generation.
		 switch (keySize) {
		 case 512:
			 params = new DSAParameterSpec(DSAParameterGenerator.p512,
					 DSAParameterGenerator.q512, DSAParameterGenerator.g512);
			 if (debug != null) {
				 debug.exit(Debug.TYPE_FINE, className,
						 messages[17]);
			 }
			 break;
		 case 768:
			 params = new DSAParameterSpec(DSAParameterGenerator.p768,
					 DSAParameterGenerator.q768, DSAParameterGenerator.g768);
			 if (debug != null) {
				 debug.exit(Debug.TYPE_FINE, className,
						 messages[19]);
			 }
			 break;
		 case 1024:
			 params = new DSAParameterSpec(DSAParameterGenerator.p1024,
					 DSAParameterGenerator.q1024, DSAParameterGenerator.g1024);
			 if (debug != null) {
				 debug.exit(Debug.TYPE_FINE, className,
						 messages[14]);
			 }
			 break;
		 default: {
			 AlgorithmParameterGenerator paramGen;
			 try {
				 paramGen = AlgorithmParameterGenerator
				 .getInstance(messages[20]);
			 } catch (NoSuchAlgorithmException nsae) {
				 if (debug != null) {
					 debug.exception(8192L, className,
							 messages[15], nsae);
				 }
				 // A missing algorithm, like a failed spec conversion below, ends with an Error
				 // rather than a checked exception.
				 throw new Error();
			 }
			 paramGen.init(keySize, random);
			 algParams = paramGen.generateParameters();
			 try {
				 params = algParams
				 .getParameterSpec(DSAParameterSpec.class);
			 } catch (InvalidParameterSpecException ipse) {
				 if (debug != null) {
					 debug.exception(8192L, className,
							 messages[18], ipse);
				 }
				 throw new Error();
			 }
			 if (debug != null) {
				 debug.exit(Debug.TYPE_FINE, className,
						 messages[13]);
			 }
			 break;
		 }

		 }
	}

	// XOR-decodes a string with the repeating key 35, 56, 21, 55, 106
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		// The key cycles with period five, so for example the sixth character (i = 5) uses 35
		// again. The result is interned, so equal messages share one instance.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 106;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	 /*-----------------------------------------------------------*
	  *                       Static data                         *
	  *-----------------------------------------------------------*/    

	    static {
	        // Entries are read by index as messages[0] to messages[24] throughout the class, so
	        // their order must match those indices.
	        String[] encoded = {
	                "", "", "", "", "",
	                "", "", "", "", "",
	                "", "", "", "", "",
	                "", "", "", "", "",
	                "", "", "", "", ""
	        };
	        String[] decoded = new String[encoded.length];
	        for (int i = 0; i < encoded.length; i++) {
	            decoded[i] = decode(encoded[i]);
	        }
	        messages = decoded;
	        // When this returns null, every trace call in the class is skipped.
	        debug = Debug.getInstance(decode(""));
	        className = decode("");
	    }	
}
