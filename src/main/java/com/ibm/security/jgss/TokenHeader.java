/*
 * Reads and writes the framing that wraps a mechanism token: a 96 tag byte, a DER length, the
 * mechanism OID's DER encoding, then the mechanism's own token bytes. The parsing constructors run
 * parseHeader, which checks the tag, reads the length and OID and derives the body size, and, when
 * asked, readMechToken, which pulls exactly that many bytes. The (Oid, byte[]) constructor plus
 * asn1Encode go the other way and record the encoded size in encodedLength. computeEncodedLength
 * predicts that same size without encoding.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class TokenHeader {
    /**
     * The byte every framed token must start with; asn1Encode builds the same value from its tag
     * class and form.
     */
    private static final byte zeroByte = 0;
    private static final byte gssTokenTag = 96;
    private Oid mechanism = null;
    private byte[] mechToken = null;
    /**
     * Set only by parseHeader, as the body length minus the OID's full DER size; stays 0 for
     * headers built from an Oid and token.
     */
    private int mechTokenLen = 0;
    /**
     * Set only by the asn1Encode methods, so getEncodedLength reports 0 until one of them has run.
     */
    private int encodedLength = 0;
    private Debug debug = new Debug();
    /**
     * Message table indexed by position in exception and debug calls; filled once by the static
     * block below.
     */
    private static final String[] strings;

    static {
        String[] decodedStrings = new String[22];
        String[] target = decodedStrings;
        int currentString = 0;
        String encoded = "";
        // Starting at -1 sends the first pass to the default branch, which fills entry 0; states 0
        // to 19 then fill entries 1 to 20, and state 20 fills entry 21 and publishes the array,
        // for 22 entries in all.
        int nextState = -1;
        decode:
        while (true) {
            int state = nextState;
            char[] decoded = encoded.toCharArray();
            int length = decoded.length;
            int index = 0;
            // Each message string is stored XOR-ed with a repeating five-byte key.
            do {
                decoded[index] = (char) (decoded[index] ^ (index % 5 == 0 ? 'S' : index % 5 == 1 ? 't' : index % 5 == 2 ? 'I' : index % 5 == 3 ? 19 : 'X'));
                index++;
            } while (index < length);
            String value = new String(decoded).intern();
            switch (state) {
                case 0:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 1;
                    encoded = "";
                    break;
                case 1:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 2;
                    encoded = "";
                    break;
                case 2:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 3;
                    encoded = "";
                    break;
                case 3:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 4;
                    encoded = "";
                    break;
                case 4:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 5;
                    encoded = "";
                    break;
                case 5:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 6;
                    encoded = "";
                    break;
                case 6:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 7;
                    encoded = "";
                    break;
                case 7:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 8;
                    encoded = "";
                    break;
                case 8:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 9;
                    encoded = "";
                    break;
                case 9:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 10;
                    encoded = "";
                    break;
                case 10:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 11;
                    encoded = "";
                    break;
                case 11:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 12;
                    encoded = "";
                    break;
                case 12:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 13;
                    encoded = "";
                    break;
                case 13:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 14;
                    encoded = "";
                    break;
                case 14:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 15;
                    encoded = "";
                    break;
                case 15:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 16;
                    encoded = "";
                    break;
                case 16:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 17;
                    encoded = "";
                    break;
                case 17:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 18;
                    encoded = "";
                    break;
                case 18:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 19;
                    encoded = "";
                    break;
                case 19:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 20;
                    encoded = "";
                    break;
                case 20:
                    target[currentString++] = value;
                    strings = decodedStrings;
                    break decode;
                default:
                    target[currentString++] = value;
                    target = decodedStrings;
                    nextState = 0;
                    encoded = "";
                    break;
            }
        }
    }

    /**
     * A null array is rejected here; only the header is parsed, leaving mechToken null.
     */
    public TokenHeader(byte[] buffer) throws GSSException {
        if (buffer == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[12]);
        }
        parseToken(new ByteArrayInputStream(buffer), false);
    }

    /**
     * With checkBody true the mechanism token bytes are read and stored too; otherwise only the
     * header fields are set.
     */
    public TokenHeader(byte[] buffer, boolean checkBody) throws GSSException {
        if (buffer == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
        }
        parseToken(new ByteArrayInputStream(buffer), checkBody);
    }

    /**
     * The stream is left positioned at the first mechanism token byte, so a caller can read the
     * body itself using getMechTokenLen.
     */
    public TokenHeader(InputStream is) throws GSSException {
        parseToken(is, false);
    }

    public TokenHeader(InputStream is, boolean checkBody) throws GSSException {
        parseToken(is, checkBody);
    }

    /**
     * Header parsing must come first because readMechToken relies on mechTokenLen, which
     * parseHeader sets.
     */
    private void parseToken(InputStream is, boolean checkBody) throws GSSException {
        try {
            parseHeader(is);
            if (checkBody) {
                readMechToken(is);
            }
        } catch (GSSException e) {
            throw e;
        }
    }

    /**
     * Used to build an outgoing token; nothing is checked here, and asn1Encode later rejects a
     * null mechanism or token.
     */
    public TokenHeader(Oid mech, byte[] token) throws GSSException {
        this.mechanism = mech;
        this.mechToken = token;
    }

    /**
     * The stream is checked before encoding so nothing is built for a missing target; write or
     * flush failures are rewrapped as FAILURE with the cause text.
     */
    public void asn1Encode(OutputStream os) throws GSSException {
        try {
            if (os == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4]);
            }
            byte[] hdrBuffer = asn1Encode();
            if (hdrBuffer != null) {
                try {
                    this.encodedLength = hdrBuffer.length;
                    os.write(hdrBuffer);
                    os.flush();
                } catch (Exception e) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new String[]{e.toString()});
                }
            }
        } catch (Exception e2) {
            throw e2;
        }
    }

    /**
     * Both fields must be set, otherwise a FAILURE is thrown before any bytes are built.
     */
    public byte[] asn1Encode() throws GSSException {
        try {
            if (this.mechanism == null) {
                throw new GSSException(GSSException.FAILURE, 0, strings[6]);
            }
        } catch (Exception e) {
            throw e;
        }
        try {
            if (this.mechToken == null) {
                throw new GSSException(GSSException.FAILURE, 0, strings[7]);
            }
        } catch (Exception e2) {
            throw e2;
        }
        try {
            byte[] mechBuf = this.mechanism.getDER();
            this.debug.out(6, strings[9]);
            this.debug.out(6, mechBuf);
            this.debug.out(6, strings[11]);
            this.debug.out(6, this.mechToken);
            // The content is the OID's DER bytes followed directly by the token, with no inner
            // length for the token; a reader recovers the token size by subtracting the OID size.
            byte[] tokenHdr = new byte[this.mechToken.length + mechBuf.length];
            System.arraycopy(mechBuf, 0, tokenHdr, 0, mechBuf.length);
            System.arraycopy(this.mechToken, 0, tokenHdr, mechBuf.length, this.mechToken.length);
            DerOutputStream tokHdrOS = new DerOutputStream();
            // Application class, constructed, tag number 0 gives the 96 byte that parseHeader
            // expects, and the stream adds the DER length. For an 11-byte OID and a 100-byte token
            // the content is 111 bytes, so the result is 113 bytes.
            tokHdrOS.write(DerValue.createTag((byte) 64, true, (byte) 0), tokenHdr);
            byte[] token = tokHdrOS.toByteArray();
            this.debug.out(6, strings[10]);
            this.debug.out(6, token);
            this.encodedLength = token.length;
            return token;
        } catch (Exception e3) {
            // Any failure while encoding, including in getDER, surfaces as FAILURE; the return
            // after it only satisfies the compiler.
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[8], new String[]{e3.toString()});
            return null;
        }
    }

    public Oid getMechanism() {
        return this.mechanism;
    }

    public int getMechTokenLen() {
        return this.mechTokenLen;
    }

    public byte[] getMechToken() {
        return this.mechToken;
    }

    /**
     * Mirrors asn1Encode's size: content plus length bytes plus one tag byte. For bodyLength 100
     * and an 11-byte OID, total 111 needs 1 length byte, giving 113.
     */
    static int computeEncodedLength(Oid mechOid, int bodyLength) throws GSSException {
        int mechODLen = mechOid.getDER().length;
        int totalLength = bodyLength + mechODLen;
        return totalLength + derLengthSize(totalLength) + 1;
    }

    /**
     * Counts the whole DER length field, initial byte included: below 128 it is one byte;
     * otherwise one prefix byte plus one to four value bytes, so 300 needs 3 (prefix, then 1 and
     * 44).
     */
    private static int derLengthSize(int dataLength) {
        if (dataLength < 128) {
            return 1;
        }
        if (dataLength < 256) {
            return 2;
        }
        if (dataLength < 65536) {
            return 3;
        }
        if (dataLength < 16777216) {
            return 4;
        }
        return 5;
    }

    private void parseHeader(InputStream is) throws GSSException {
        try {
            if (is == null) {
                // A missing stream counts as a defective token here, unlike the FAILURE raised for
                // a null array.
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[18]);
            }
        } catch (GSSException e) {
            throw e;
        }
        try {
            // At end of stream read returns -1, which as a byte is not 96, so an empty input fails
            // this tag check.
            int tag = is.read();
            try {
                if (((byte) tag) != gssTokenTag) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[17], new String[]{Byte.toString((byte) tag)});
                }
            } catch (GSSException e2) {
                throw e2;
            }
            int bodyLength = readBodyLength(is);
            this.debug.out(10, String.valueOf(strings[14]) + bodyLength);
            // DerValue consumes the OID's full encoding, tag and length included, and that whole
            // size is what is subtracted from the body length below.
            byte[] oidData = new DerValue(is).toByteArray();
            this.mechanism = new Oid(oidData);
            this.debug.out(10, String.valueOf(strings[13]) + this.mechanism);
            // For bodyLength 111 and an 11-byte OID this leaves 100 token bytes. An indefinite
            // length yields -1 and so a negative value, which readMechToken rejects.
            this.mechTokenLen = bodyLength - oidData.length;
            this.debug.out(10, String.valueOf(strings[15]) + this.mechTokenLen);
        } catch (GSSException e3) {
            throw e3;
        } catch (Exception e4) {
            // Any other failure while reading, such as a malformed OID, is reported as a defective
            // token carrying the cause text.
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[16], new String[]{e4.toString()});
        }
    }

    private void readMechToken(InputStream is) throws GSSException {
        int bytesRead = -1;
        // A negative length comes from an indefinite or inconsistent header; this is checked
        // before sizing the buffer.
        if (this.mechTokenLen < 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        // The initial capacity is capped at 8192 so a large declared length does not reserve
        // memory before bytes actually arrive.
        ByteArrayOutputStream tokenBuf = new ByteArrayOutputStream(Math.min(this.mechTokenLen, 8192));
        try {
            byte[] chunk = new byte[8192];
            int total = 0;
            while (total < this.mechTokenLen) {
                // Each read asks for at most the bytes still owed, so nothing past the token is
                // consumed from the stream.
                int n = is.read(chunk, 0, Math.min(chunk.length, this.mechTokenLen - total));
                // Hitting end of stream stops the loop early; the shortfall is caught by the count
                // check below.
                if (n < 0) {
                    break;
                }
                tokenBuf.write(chunk, 0, n);
                total += n;
            }
            bytesRead = total;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[3], new String[]{e.toString()});
        }
        try {
            // A short body is reported with the expected and actual counts, and mechToken stays
            // unset.
            if (bytesRead != this.mechTokenLen) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[1], new Integer[]{new Integer(this.mechTokenLen), new Integer(bytesRead)});
            }
        } catch (Exception e2) {
            throw e2;
        }
        this.mechToken = tokenBuf.toByteArray();
        this.debug.out(6, strings[2]);
        this.debug.out(6, this.mechToken);
    }

    private int readBodyLength(InputStream is) throws GSSException {
        try {
            // The first byte after the tag is the length indicator; readLength may read further
            // bytes for the long form.
            return readLength(is.read(), is);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[19], new String[]{e2.toString()});
            return -1;
        }
    }

    private int readLength(int lengthIndicator, InputStream is) throws GSSException {
        int length = -1;
        try {
            // High bit clear means the short form: the byte itself is the length, 0 to 127.
            if ((128 & lengthIndicator) == 0) {
                length = lengthIndicator;
            } else {
                int lengthSize = 127 & lengthIndicator;
                try {
                    // 128 alone marks an indefinite length, which this reader reports as -1 rather
                    // than as an error.
                    if (lengthSize == 0) {
                        return -1;
                    }
                } catch (Exception e) {
                    throw e;
                }
                try {
                    // More than four length bytes could not fit in an int, so such a header is
                    // rejected.
                    if (lengthSize < 0 || lengthSize > 4) {
                        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[20], new Integer[]{new Integer(lengthSize)});
                    }
                } catch (Exception e2) {
                    throw e2;
                }
                try {
                    length = 0;
                    // Length bytes are big-endian: 130 followed by 1 and 44 gives 1 * 256 + 44 =
                    // 300.
                    while (lengthSize > 0) {
                        length <<= 8;
                        length += 255 & is.read();
                        lengthSize--;
                    }
                } catch (Exception e3) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[21], new String[]{e3.toString()});
                }
            }
            return length;
        } catch (Exception e4) {
            throw e4;
        }
    }

    /**
     * Reports the size of the last encoding, or 0 if no asn1Encode call has run on this instance.
     */
    public int getEncodedLength() {
        return this.encodedLength;
    }
}
