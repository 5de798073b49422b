/*
 * Holds the settings for requesting a DSA key pair from hardware. These are a key size, a
 * DSAKeyHWAttributes built from an attribute byte, an optional label of up to 64 bytes and, in
 * most forms, explicit domain parameters p, q and g. Each constructor checks its inputs and throws
 * before any field is set, then assigns all four fields. The size-only constructors leave the
 * domain parameters null, while the others derive the key size from the bit length of p. The
 * getters return the stored values, with the label copied on the way out.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec 
{
	/*
	 * Maximum Label Length
	 */
	private static final int MAX_LABEL_LENGTH = 64;
	
	/*
	 * Object Size Parameters
	 */
	private int keySize;
	/**
	 * Null when built from a key size alone; otherwise holds the p, q and g that keySize was taken
	 * from.
	 */
	private DSAParameterSpec dsaParamSpec;
	
	/*
	 * Hardware Attributes
	 */
	private DSAKeyHWAttributes attributes = null;
	
	/*
	 * Label
	 */
	private byte[] label = null;
	
	/* 
	 * Trace/Debug Facilities
	 */
	private static final String[] strings;
	
	/**
	 * Every trace call in the class is guarded by a null check on this field, so tracing runs only
	 * when it is non-null.
	 */
	private static Debug debug;

	private static final String className;

	static final long serialVersionUID = 8846210499809506552L;
	
	static
	{
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};

		// Constructors and getters read entries by fixed index for trace text and exception
		// messages, so the length of 55 must cover the highest index used, 54. The loop reads
		// encoded at the same index, so encoded must hold at least as many entries.
		strings = new String[55];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode(encoded[i]);
		}

		debug = Debug.getInstance(decode(""));

		className = decode("");
	}

	/*
	 * Strings are stored XOR-encoded with a repeating five-value key
	 * and decoded once when the class is loaded.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends on the character's position modulo 5; for example, index 7 gives 7 %
			// 5 = 2 and uses 101.
			switch (i % 5) {
				case 0:
					key = 69;
					break;
				case 1:
					key = 1;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 10;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

    public DSAHWKeyParameterSpec(int keySize, byte attributes) throws InvalidParameterException, IllegalArgumentException {
		if(debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[18], new Object[] {new Integer(keySize), new Byte(attributes)});
	
		// Only multiples of 64 from 512 to 1024 inclusive pass, nine sizes in all. For example,
		// 576 passes, 600 fails the modulus test and 1088 fails the upper bound.
		if((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0)) {
			if(debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, strings[15], strings[16]);
			
			throw new InvalidParameterException(strings[19]);
		}
		
		// A zero attribute byte from the caller is refused; only the constructors that take no
		// attribute byte build attributes from zero.
		if(attributes == (byte) 0) {
			if(debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, strings[20], strings[17]);
			
			throw new IllegalArgumentException(strings[22]);
		}

		this.attributes = new DSAKeyHWAttributes(attributes, (byte) 3);
		this.keySize = keySize;
		// Cleared explicitly so this form has neither a label nor domain parameters, and
		// getDSAParamSpec then returns null.
		this.label = null;
		this.dsaParamSpec = null;
		
		if(debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
    }

    public DSAHWKeyParameterSpec(int keySize, byte attributes, byte[] label) throws InvalidParameterException, IllegalArgumentException {
		if (debug != null) {
			debug.entry(
				Debug.TYPE_PUBLIC, 
				className, 
				strings[31], 
				new Object[] {new Integer(keySize), new Byte(attributes), label}
			);
		}
		
		if((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0)) {
			if (debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC, 
					className, 
					strings[30], 
					strings[28]
				);
			}
			
			throw new InvalidParameterException(strings[29]);
		}
	
		if(attributes == (byte) 0) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC, 
					className, 
					strings[27], 
					strings[33]
				);
			}
			
			throw new IllegalArgumentException(strings[26]);
		}

		// A null label is allowed and an empty array passes; 64 bytes is accepted and 65 is
		// rejected.
		if((label != null) && (label.length > MAX_LABEL_LENGTH)) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC,
					className,
					strings[35], 
					strings[25]
				);
			}

			throw new IllegalArgumentException(strings[32]);
		}

		this.attributes = (new DSAKeyHWAttributes(attributes, (byte) 3));
		this.keySize = keySize;
		// Copying keeps later changes to the caller's array from altering this spec.
		this.label = (label != null) ? label.clone() : null;
		this.dsaParamSpec = null;

		if(debug != null) {
			debug.exit(	
				Debug.TYPE_PUBLIC, 
				className, 
				strings[34]
			);
		}
    }

    /**
     * Unlike the size-based constructors, no range check is applied to the key size here, so a p
     * of 2048 bits yields keySize 2048.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte attributes, byte[] label) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(
				Debug.TYPE_PUBLIC, 
				className, 
				strings[7],
				new Object[] {p, q, g, new Byte(attributes), label});
		}

		if(attributes == (byte) 0) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC, 
					className, 
					strings[5], 
					strings[2]);
			}

			throw new IllegalArgumentException(strings[8]);
		}
		
		if((label != null) && (label.length > MAX_LABEL_LENGTH)) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC,
					className,
					strings[4], 
					strings[6]
				);
			}

			throw new IllegalArgumentException(strings[9]);
		}

		this.attributes = new DSAKeyHWAttributes(attributes, (byte) 3);
		this.dsaParamSpec = new DSAParameterSpec(p, q, g);
		// For example, a 1024-bit p gives 1024. A null p fails here with NullPointerException from
		// bitLength.
		this.keySize = p.bitLength();
		this.label = (label != null) ? label.clone() : null;

		if(debug != null) {
			debug.exit(	
				Debug.TYPE_PUBLIC, 
				className, 
				strings[3]
			);
		}
    }

    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte attributes) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(
				Debug.TYPE_PUBLIC, 
				className, 
				strings[48],
				new Object[] {p, q, g, new Byte(attributes)});
		}

		if(attributes == (byte) 0) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC, 
					className, 
					strings[49], 
					strings[51]);
			}

			throw new IllegalArgumentException(strings[52]);
		}
		
		this.attributes = new DSAKeyHWAttributes(attributes, (byte) 3);
		this.dsaParamSpec = new DSAParameterSpec(p, q, g);
		this.keySize = p.bitLength();
		this.label = null;

		if(debug != null) {
			debug.exit(	
				Debug.TYPE_PUBLIC, 
				className, 
				strings[50]
			);
		}
    }

    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] label) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(
				Debug.TYPE_PUBLIC, 
				className, 
				strings[10],
				new Object[] {p, q, g, label});
		}

		if((label != null) && (label.length > MAX_LABEL_LENGTH)) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC,
					className,
					strings[12],
					strings[13]
				);
			}

			throw new IllegalArgumentException(strings[14]);
		}

		// With no attribute byte supplied, attributes are built from zero, the value the other
		// constructors refuse from callers.
		this.attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
		this.dsaParamSpec = new DSAParameterSpec(p, q, g);
		this.keySize = p.bitLength();
		this.label = (label != null) ? label.clone() : null;

		if(debug != null) {
			debug.exit(	
				Debug.TYPE_PUBLIC, 
				className, 
				strings[11]
			);
		}
    }

    /**
     * Simplest parameter form: no label, zero attributes and a key size taken from p.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(
				Debug.TYPE_PUBLIC, 
				className, 
				strings[37],
				new Object[] {p, q, g});
		}

		this.attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
		this.dsaParamSpec = new DSAParameterSpec(p, q, g);
		this.keySize = p.bitLength();
		this.label = null;

		if(debug != null) {
			debug.exit(	
				Debug.TYPE_PUBLIC, 
				className, 
				strings[36]
			);
		}
    }

    /**
     * dsaParamSpec must be non-null, because getP is called on it once the checks pass.
     */
    public DSAHWKeyParameterSpec(DSAParameterSpec dsaParamSpec, byte attributes, byte[] label) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(
				Debug.TYPE_PUBLIC, 
				className, 
				strings[41],
				new Object[] {dsaParamSpec, new Byte(attributes), label}
			);
		}
		
		if(attributes == (byte) 0) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC, 
					className, 
					strings[44], 
					strings[43]);
			}

			throw new IllegalArgumentException(strings[45]);
		}
		
		if((label != null) && (label.length > MAX_LABEL_LENGTH)) {
			if(debug != null) {
				debug.text(
					Debug.TYPE_PUBLIC,
					className,
					strings[47], 
					strings[42]
				);
			}

			throw new IllegalArgumentException(strings[46]);
		}

		this.attributes = (new DSAKeyHWAttributes(attributes, (byte) 3));
		// The caller's spec object is stored as given rather than rebuilt from its parts.
		this.dsaParamSpec = dsaParamSpec;
		this.keySize = dsaParamSpec.getP().bitLength();
		this.label = (label != null) ? label.clone() : null;

		if(debug != null) {
			debug.exit(	
				Debug.TYPE_PUBLIC, 
				className, 
				strings[40]
			);
		}
    }

	/**
	 * Returns the stored attributes object itself, not a copy.
	 */
	public DSAKeyHWAttributes getAttributes() {
		if(debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[38]);
		
		if(debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[39], attributes);

		return attributes;
	}

    public int getKeySize() {
		if(debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[53]);
		
		if(debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[54], keySize);
	
		return keySize;
    }

	/**
	 * Null for specs built from a key size alone.
	 */
	public DSAParameterSpec getDSAParamSpec() {
		if(debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[23]);
		
		if(debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[24], dsaParamSpec);

		return dsaParamSpec;
	}

    /**
     * Returns a fresh copy on each call, or null when no label was set, so callers cannot change
     * the stored bytes.
     */
    public byte[] getLabel() {
		byte[] retLabel = null;
		
		if(debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
		
		if(label != null)
			retLabel = label.clone();
		
		if(debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[0], retLabel);
		
		return retLabel;
    }
}
