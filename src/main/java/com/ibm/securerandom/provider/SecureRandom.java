package com.ibm.securerandom.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * Pure Java SHA-1 based pseudorandom number generator that reseeds itself
 * from timing measurements of the system clock.
 */
public final class SecureRandom extends SecureRandomSpi implements Serializable {
	static final long serialVersionUID = -3821368229687533162L;

	/**
	 * The message digest to use for the random number generation algorithm
	 */
	private transient MessageDigest sha1;

	/**
	 * Shared generator used to reseed instances
	 */
	private static SecureRandom seedGenerator = null; // Seed generator

	/**
	 * The modulus 2^64 + 13
	 */
	private BigInteger P64;

	/**
	 * Symbol hit counters
	 */
	private int[] syms = new int[16];

	/**
	 * Temporary entropy receptor
	 */
	private byte[] sbuf = new byte[256];

	/**
	 * Random number generator test buffer
	 */
	private byte[] rngTestBuf = null;

	/**
	 * Square accumulator
	 */
	private long accu = 0;

	/**
	 * Seeded state or not and RNG test values
	 */
	private boolean firstTrng = true;
	private boolean extSeeded = false;
	private long rngTest = 0;

	/**
	 * Random TRNG bits for RNG reseeding
	 */
	private int bits = 0;
	private int nsam = 64;

	/**
	 * a lookup for log2(1 + i/64) * 1000
	 */
	private static final short[] logtab = { 0, 22, 44, 66, 87, 109, 129, 150, 170, 190, 209, 229, 248, 267, 285, 304,
			322, 340, 358, 375, 392, 409, 426, 443, 459, 476, 492, 508, 524, 539, 555, 570, 585, 600, 615, 629, 644,
			658, 672, 687, 700, 714, 728, 741, 755, 768, 781, 794, 807, 820, 833, 845, 858, 870, 883, 895, 907, 919,
			931, 943, 954, 966, 977, 989 };
	/**
	 * Generator state, using the SHA-1 hash algorithm:<br>
	 * [0] => index of the next output byte (0 = not seeded)<br>
	 * [5:24] => X - 160 bit previous value<br>
	 * [25:44] => Xj - 160 bit seed<br>
	 * [45:48] => running counter for timing measurements<br>
	 * [49:52] => measurement interval (128)<br>
	 * [53:56] => timestamp increment (Delta t = 30)<br>
	 * [57:64] => time of the next reseed (ms)<br>
	 * [65:84] => current output block
	 */
	byte[] state = new byte[85];

	/**
	 * Constructs a random number generator without a seed.
	 */
	public SecureRandom() {
		// state[0] stays 0, so the first random() call seeds through rngSeed.
		init(null);
	}

	/**
	 * Constructs a random number generator with the supplied seed bytes.
	 */
	public SecureRandom(byte[] seed) {
		init(seed);
	}

	/**
	 * SecureRandom constructor code that is independent from the seeding
	 */
	private void init(byte[] seed) {
		byte[] buf = new byte[9];
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No such algorithm exception - SHA-1.");
		}
		buf[0] = 1;
		buf[8] = 13;
		// Big-endian 01 00..00 0D in 9 bytes is 2^64 + 13.
		P64 = new BigInteger(1, buf);

		msbf4(128, state, 49); // L = 128
		msbf4(30, state, 53); // Delta t = 30
		if (seed != null) {
			engineSetSeed(seed);
		}
	}

	/**
	 * Reseeds this random object with the given seed bytes. The given seed
	 * supplements, rather than replaces, the existing seed.
	 *
	 * @param seed
	 *            the seed.
	 */
	@Override
	public synchronized void engineSetSeed(byte[] seed) {
		internalSetSeed(seed);
	}

	/**
	 * Provides the method engineSetSeed
	 */
	protected synchronized void internalSetSeed(byte[] seed) {
		int offset = 0, length;

		if (seed != null) {
			length = seed.length;
			if (length > 40) { // Long seeds are reduced to their SHA-1 hash
				byte[] buf = new byte[20];
				MessageDigest digest;
				try {
					digest = MessageDigest.getInstance("SHA-1");
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException("No such algorithm exception - SHA-1.");
				}
				digest.update(seed, 0, seed.length);
				byte[] hash = digest.digest();

				length = 20; // Use the hash, stored in the output block
				// seed now aliases state, so the XOR loop below reads the hash from offsets
				// 65..84.
				System.arraycopy(hash, 0, seed = state, 65, length);
				offset = 65;
			}
			while (--length >= 0) { // XOR remaining bytes into internal seed
				// Seed byte k is XORed into Xj[k % 20]; a 40-byte seed folds over Xj twice.
				state[25 + length % 20] ^= seed[offset + length];
			}
			if (state[0] == 0) {
				// 25 makes the next random() build a fresh block from the new Xj instead of
				// calling rngSeed.
				state[0] = 25; // Force new seed key
			}
			// Once set, random() no longer mixes timing measurements into Xj.
			extSeeded = true;
		}
	}

	/**
	 * Generates a user-specified number of random bytes.
	 *
	 * @param bytes
	 *            the array to be filled in with random bytes.
	 */
	@Override
	public synchronized void engineNextBytes(byte[] bytes) {
		internalNextBytes(bytes);
	}

	/**
	 * Provides the method engineNextBytes().
	 */
	protected synchronized void internalNextBytes(byte[] bytes) {
		random(bytes, 0, bytes.length);
	}

	/**
	 * Returns the given number of seed bytes. This method may be used to
	 * generate seed bytes used to seed other random number generators.
	 *
	 * @param numBytes
	 *            the number of seed bytes to generate.
	 *
	 * @return the seed bytes.
	 */
	@Override
	public byte[] engineGenerateSeed(int numBytes) {
		return internalGenerateSeed(numBytes);
	}

	/**
	 * Provides the method engineGenerateSeed().
	 */
	protected byte[] internalGenerateSeed(int numBytes) {
		byte[] result = new byte[numBytes];
		random(result, 0, result.length);
		return result;
	}

	/**
	 * TRNG - Gathers random bits by time delay measurement.
	 *
	 * @return the next random byte value (0..255)
	 */
	private int trng() {

		while (bits == 0) { // Repeats until a batch of bits is accepted
			// Initialization of variables for another round of random
			// bitstring accumulation
			accu = 0;
			int i = 0;
			do {
				syms[i] = 0;
			} while ((++i) < 16);
			int ptr = sbuf.length - 1;
			int mask = 0;
			int mod = 0;
			int osyms = 0;
			int icnt = 0;
			for (;;) { // Tight timing loop
				int icdt = 0;
				long rtt;
				do { // Count loop iterations until the clock ticks
					rtt = System.currentTimeMillis();
					while (rtt == System.currentTimeMillis()) {
						icdt++;
					}
				} while (icdt == 0);

				// icdt time delay ripple counter is being accumulated,
				// reducing modulo 16

				sbuf[ptr] = (byte) ((sbuf[ptr] << 4) | (icdt % 16));

				// ptr moves every second sample, so each sbuf byte takes two 4-bit nibbles.
				ptr -= mod;
				mod ^= 0x1; // Allow certain bits to rotate

				// Keep the previous symbol when the count changed by exactly one

				if (((osyms - icdt) * (osyms - icdt)) != 1) {
					osyms = icdt;
				}
				// mask is 0 on the first sample after each reset, so that sample adds nothing to
				// the histogram.
				syms[osyms % 16] += mask;
				mask |= 0x1; // Clear this histogram bias

				if (ptr < 0) { // Entropy buffer filled
					// Square the buffer and reduce modulo P64

					accu ^= new BigInteger(1, sbuf).multiply(new BigInteger(1, sbuf)).remainder(P64).longValue();

					ptr += sbuf.length; // Reset entropy buffer
					mask = 0;
				}
				if (++icnt >= nsam) { // Every n iteration (start at 64)
					int j = 0;
					int sum = 0;
					int l = log2(icnt);
					do {
						int s = syms[j];
						sum += s * (l - log2(s));
					} while ((++j) < 16);
					// 16000 * 6 is 96 bits in thousandths; sum is the histogram entropy estimate
					// in the same units.
					nsam = (16000 * 6) * icnt / sum;

					if (nsam <= icnt) { // Sampling is enough now
						BigInteger bi = new BigInteger(1, sbuf);
						accu ^= bi.multiply(bi).remainder(P64).longValue() ^ rtt;
						// 64 bits fill accu, handed out as 8 bytes before the next measurement.
						bits = 32 * 2; // Random bits in accu - drained by
						// trng()

						if (firstTrng) { // Don't trust just a single
							// initial trng()
							firstTrng = false;
							// The first accepted batch is kept only as the reference for the
							// repeat test and is discarded.
							rngTest = accu; // First time test
							accu = 0;
							bits = 0;
							break; // Run trng() at least twice
						} else if (accu == rngTest) {
							throw new RuntimeException("Continous RNG test failed.");
						} else {
							break;
						}
					} else { // Extend measurement using adjusted nsam
						nsam = (sum > icnt) ? nsam + 3 : icnt + 32;
						mask = 0;
					}
				}
			}
		}
		int result = (int) (accu & 0xffL);
		accu >>>= 8;
		bits -= 8;
		return result;
	}

	/**
	 * Reseeds Xj from the shared seed generator and sets the time of the next
	 * reseed.
	 */
	private void rngSeed(byte[] seed, int offset, int bytes) {

		int i;
		long t;
		byte[] state = this.state;
		byte[] buf = new byte[bytes];
		if (seedGenerator == null) { // Only done once per VM
			i = bytes;
			while (--i >= 0) {
				state[25 + i % 20] ^= trng();
			}
			// Create a separate seed array, copy current from seed
			System.arraycopy(state, 25, buf, 0, bytes);
			// This constructor seeds the shared generator, which sets its extSeeded, so it never
			// runs timing measurements itself.
			seedGenerator = new SecureRandom(buf);
		}
		seedGenerator.engineNextBytes(buf);
		System.arraycopy(buf, 0, state, 25, bytes);
		// Delta t is in seconds; the next reseed time is stored in ms as two big-endian ints at 57
		// and 61.
		t = msbf4(state, 53);
		t *= 1000;
		t += System.currentTimeMillis();
		msbf4((int) (t >>> 32), state, 57); // MS bytes
		msbf4((int) t, state, 61); // LS bytes
		if (state[0] == 0) { // The wrap back each 20 is done outside
			state[0] = 25;
		}
	}

	/**
	 * Fills <code>ol</code> bytes of <code>b</code>, starting at
	 * <code>o</code>, with random bytes.
	 */
	private synchronized void random(byte[] b, int o, int ol) {
		int i, interval;
		long t;
		byte[] state = this.state; // Locals are faster
		byte[] seed = new byte[64];
		byte[] digest = null;
		byte[] hash = new byte[20];

		int counterEnd = 20 * 8;

		while ((i = state[0]) == 0) { // Do this as a safety net in practice
			rngSeed(null, 0, 20);
		}

		while (--ol >= 0) { // Repeat for all user random bytes to be filled in
			while (i == 25 || rngTestBuf == null) { // Generate more bytes
				if ((interval = msbf4(state, 49)) > 0 && !extSeeded) {
					// Mix timing measurements into Xj when the reseed time
					// has come or random bits are still available
					t = ((long) msbf4(state, 57) << 32) + (msbf4(state, 61) & 0xffffffffL);
					i = msbf4(state, 45);
					// The counter advances 20 per block and restarts at 0 if the int overflows.
					if ((counterEnd = i + 20) < i) {
						counterEnd = 20 + (i = 0);
					}
					msbf4(counterEnd, state, 45);
					// Rounds up to the next multiple of the interval above i. With interval 128: i
					// = 120 gives 128 < 140, so one measurement; i = 100 gives 128 >= 120, so
					// none.
					i = i + (interval - i % interval);
					while (i < counterEnd) {
						synchronized (sbuf) {
							if (bits > 0 || System.currentTimeMillis() >= t) {
								state[25 + i / interval % 20] ^= trng();
								// Reseed timestamp
								t = msbf4(state, 53) * 1000L + System.currentTimeMillis();
								msbf4((int) (t >>> 32), state, 57); // MS
								// bytes
								msbf4((int) t, state, 61); // LS
								// bytes
							}
						}
						i += interval;
					}
				}

				int roff = 0;
				i = 19;
				do { // hash = X + Xj
					// Big-endian 160-bit add, from byte 19 upward; roff >> 8 carries into the next
					// byte and the final carry is dropped.
					roff = ((roff >> 8) + (state[5 + i] & 0xff) + (state[25 + i] & 0xff));
					hash[i] = (byte) roff;
				} while ((--i) >= 0);
				for (i = 0; i < seed.length; i++) {
					seed[i] = 0;
				}
				System.arraycopy(hash, 0, seed, 0, hash.length);
				try {
					digest = sha1.digest(seed);
				} catch (Exception e) {
				}
				int top = 1;
				// Starting ov at 256 makes the first ov >> 8 the "+1"; the carry out of byte 0 is
				// dropped, so X wraps modulo 2^160.
				int ov = 256;
				i = 19;
				do { // X = X + digest + 1
					int d = digest[i] & 0xff;
					// top stays 1 only while bytes 0..18 are 255 and byte 19 is at least 209 (256
					// - 47), i.e. the digest is at least 2^160 - 47.
					top &= d >= (i == 19 ? 209 : 255) ? 1 : 0;
					state[5 + i] = (byte) (ov = (ov >> 8) + d + (state[5 + i] & 0xff));
				} while ((--i) >= 0);
				if (top != 0) { // Add 47 more when the digest is at least 2^160 - 47
					// 12032 is 47 << 8, so the first step adds 47 to byte 19 and later steps only
					// carry.
					int adj = 12032;
					i = 19;
					do {
						state[5 + i] = (byte) (adj = (adj >> 8) + (state[5 + i] & 0xff));
					} while ((--i) >= 0);
				}

				if (rngTestBuf != null) {
					if (Arrays.equals(rngTestBuf, digest)) {
						throw new RuntimeException("Continous RNG test failed.");
					}
					System.arraycopy(digest, 0, rngTestBuf, 0, 20);
					System.arraycopy(digest, 0, state, 65, 20);
					i = 5;
				} else {
					rngTestBuf = new byte[20];
					System.arraycopy(digest, 0, rngTestBuf, 0, 20);
					// The first block only primes the repeat test and is never output; i = 25
					// makes the loop generate again.
					i = 25;
				}
			} // endwhile
			// Output indexes i run 5..24, so i + 60 reads the output block at 65..84; reaching 25
			// forces a new block.
			b[o++] = state[i + 60];
			i++;
		}
		// Saves the read position for the next call; 25 means the block is used up.
		state[0] = (byte) i;
	}

	/**
	 * Restore reinitializable state of the object from an object input stream.
	 *
	 * @param stream
	 *            The input stream from which to restore this object's internal
	 *            state
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		try {
			// sha1 is transient and must be recreated after deserialization.
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No such algorithm exception - SHA-1.");
		}
	}

	/**
	 * Computes log2(n)*1000 from the lookup table
	 */
	private static final int log2(int n) {
		int k;
		if (n == 0) {
			return 0;
		}
		k = 6;
		while (n < 64) {
			n <<= 1;
			k--;
		}
		while (n >= 128) {
			n >>= 1;
			k++;
		} // Range n == 64..127
		// Example: n = 3 is scaled to 96 with k = 1, giving 1000 + logtab[32] = 1585.
		return k * 1000 + logtab[n & 63];
	}

	/**
	 * read msb first
	 */
	static final int msbf4(byte[] s, int o) {
		return (s[o] << 24) | ((s[o + 1] & 0xff) << 16) | ((s[o + 2] & 0xff) << 8) | (s[o + 3] & 0xff);
	}

	/**
	 * write msb first
	 */
	static final void msbf4(final int x, byte[] s, int o) {
		s[o] = (byte) (x >>> 24);
		s[o + 1] = (byte) (x >>> 16);
		s[o + 2] = (byte) (x >>> 8);
		s[o + 3] = (byte) x;
	}
}
