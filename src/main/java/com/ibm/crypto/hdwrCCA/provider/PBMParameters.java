/*
 * Holds the parameters of a password-based MAC (a salt, a one-way function algorithm, an iteration
 * count and a MAC algorithm) as an AlgorithmParametersSpi. The four fields are filled either from
 * a PBMParameterSpec or by parsing a DER SEQUENCE, and both paths end in validate, which checks
 * every field. engineGetEncoded writes the same fields back as a DER SEQUENCE in the order the
 * parser reads them, and engineGetParameterSpec returns them as a new spec. The encoding and
 * toString methods need an init call first, because they dereference owf and mac. Message and
 * trace texts come from a table that the static initializer builds once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi
{
    /**
     * Tracing hook set in the static initializer; every trace call first checks it for null, so a
     * null value turns tracing off.
     */
    private static Debug debug;
    
    /**
     * Class name passed to each trace call, built in the static initializer.
     */
    private static String className;

    /**
     * Copied from the spec on one init path and parsed from the DER octet string on the other;
     * validate requires it to be non-empty.
     */
    private byte[] salt;
    private AlgorithmId owf;
    /**
     * At least 1 once validate has passed.
     */
    private int iterationCount;
    private AlgorithmId mac;

    /**
     * Rejects any spec that is not a PBMParameterSpec before any field is touched. The fields are
     * then assigned before validate runs, so a failed check leaves the rejected values stored.
     */
    protected void engineInit(AlgorithmParameterSpec algParamSpec)  throws InvalidParameterSpecException
    {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[14], algParamSpec);
        if (algParamSpec instanceof PBMParameterSpec) {
        } else {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[17], strings[16]);
            throw new InvalidParameterSpecException (strings[15]);
        } 
        // Cloning keeps later writes to the spec's salt array from reaching this object.
        this.salt = ((PBMParameterSpec)algParamSpec).getSalt().clone();
        this.owf = ((PBMParameterSpec)algParamSpec).getOwf();
        this.iterationCount = ((PBMParameterSpec)algParamSpec).getIterationCount();
        this.mac = ((PBMParameterSpec)algParamSpec).getMac();
        validate();
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);
    }

    /**
     * Checks run in a fixed order: salt, owf, count, then mac. The first failure throws, so a spec
     * with count 0 and a null mac reports the count.
     */
    private void validate() throws InvalidParameterSpecException
    {
        if (debug != null) debug.entry(8192L, className, strings[44]);
        if (this.salt == null || this.salt.length == 0) {
            if (debug != null) debug.text(8192L, className, strings[24], strings[42]);
            throw new InvalidParameterSpecException (strings[45]);
        } 
        if (this.owf == null) {
            if (debug != null) debug.text(8192L, className, strings[26], strings[33]);
            throw new InvalidParameterSpecException (strings[38]);
        } else {
            String owfAlg = this.owf.getName();
            // The name is compared without regard to case against three accepted names from the
            // table; any other one-way function is rejected.
            if (owfAlg.equalsIgnoreCase(strings[48]) || 
                owfAlg.equalsIgnoreCase(strings[21]) ||
                owfAlg.equalsIgnoreCase(strings[46])) {
            } else {
                if (debug != null) debug.text(8192L, className, strings[34], strings[35] + owfAlg + strings[30]);
                throw new InvalidParameterSpecException (strings[22] + owfAlg + strings[31]);
            } 
        } 
        // Zero and negative counts fail, so both 0 and -5 throw here.
        if (this.iterationCount < 1) {
            if (debug != null) debug.text(8192L, className, strings[25], strings[40] + iterationCount + "");
            throw new InvalidParameterSpecException (strings[27] + iterationCount + "");
        } 
        if (this.mac == null) {
            if (debug != null) debug.text(8192L, className, strings[43], strings[28]);
            throw new InvalidParameterSpecException (strings[47]);
        } else {
            String macAlg = this.mac.getName();
            // Only one MAC algorithm name is accepted.
            if (macAlg.equalsIgnoreCase(strings[29])) {
            } else {
                if (debug != null) debug.text(8192L, className, strings[41], strings[37] + macAlg + strings[32]);
                throw new InvalidParameterSpecException (strings[23] + macAlg + strings[39]);
            } 
        } 
        if (debug != null) debug.exit(8192L, className, strings[36]);
    }

    /**
     * Expects a SEQUENCE of OCTET STRING salt, AlgorithmIdentifier owf, INTEGER count and
     * AlgorithmIdentifier mac. Each available check before a read makes a missing element fail
     * with its own message, and the last check rejects trailing data. Parse and validation
     * failures both come out as IOException.
     */
    protected void engineInit(byte[] params) throws IOException
    {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[60], params);
        DerValue derValue = null;
        try {
            derValue = new DerValue(params);
            if (derValue.getTag() != DerValue.tag_Sequence) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[61], strings[64]);
                throw new IOException (strings[53]);
            } 
            // Rewinds the content stream so that the reads below start at the first element.
            derValue.getData().reset();
            if (derValue.getData().available() != 0) {
            } else {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[68], strings[66]);
                throw new IOException (strings[63]);
            } 
            this.salt = derValue.getData().getOctetString();
            if (derValue.getData().available() != 0) {
            } else {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[56], strings[49]);
                throw new IOException (strings[71]);
            } 
            this.owf = AlgorithmId.parse(derValue.getData().getDerValue());
            if (derValue.getData().available() != 0) {
            } else {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[50], strings[69]);
                throw new IOException (strings[72]);
            } 
            // Converted to int here; validate then enforces the lower bound.
            this.iterationCount = derValue.getData().getInteger().intValue();
            if (derValue.getData().available() != 0) {
            } else {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[55], strings[62]);
                throw new IOException (strings[70]);
            } 
            this.mac = AlgorithmId.parse(derValue.getData().getDerValue());
            // Bytes left after the mac identifier make the input invalid.
            if (derValue.getData().available() == 0) {
            } else {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[54], strings[58]);
                throw new IOException (strings[51]);
            } 
        } catch (NumberFormatException ex) {
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[52], ex);
            throw new IOException (strings[57]);
        } 
        try {
            // validate throws InvalidParameterSpecException, which this method cannot declare, so
            // the failure is rethrown as IOException with the cause's text appended.
            validate();
        } catch (InvalidParameterSpecException ex) {
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
            throw new IOException (strings[59] + ex);
        } 
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[65]);
    }

    /**
     * The format argument is ignored, and the same DER parse runs.
     */
    protected void engineInit(byte[] params, String format) throws IOException
    {
        engineInit(params);
    }

    /**
     * Accepts only a requested class assignable to the class named in the table, which is looked
     * up by name on each call. If that lookup fails, the error surfaces as
     * InvalidParameterSpecException.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException
    {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[13], paramSpec);
        try {
            if (Class.forName(strings[10]).isAssignableFrom(paramSpec)) {
            } else {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[11]);
                throw new InvalidParameterSpecException (strings[8]);
            } 
        } catch (ClassNotFoundException ex) {
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ex);
            throw new InvalidParameterSpecException (strings[9] + ex.getMessage());
        } 
        PBMParameterSpec pbmParamSpec = new PBMParameterSpec(this.salt, this.owf, this.iterationCount, this.mac);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[6], pbmParamSpec);
        return pbmParamSpec;
    }

    /**
     * The write order matches the read order in engineInit(byte[]), so the output parses back into
     * the same four fields.
     */
    protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream bytes = new DerOutputStream();
 
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[20]);
        bytes.putOctetString(this.salt);
        this.owf.encode(bytes);
        bytes.putInteger(BigInteger.valueOf(this.iterationCount));
        this.mac.encode(bytes);
        // Wraps the four encoded elements under a single SEQUENCE tag.
        out.write(DerValue.tag_Sequence, bytes);
        byte[] result = out.toByteArray();
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[19], result);
        return result;
    }

    /**
     * The format argument is ignored.
     */
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        return this.engineGetEncoded();
    }

    /**
     * Prints the salt as a hex dump, followed by owf, count and mac, each after a label from the
     * table.
     */
    protected String engineToString()
    {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[2]);
        String s = strings[5];
        HexDumpEncoder hexDump = new HexDumpEncoder();
        s += hexDump.encodeBuffer(this.salt);
        s += "";
        s += strings[4];
        s += this.owf.toString();
        s += "";
        s += strings[3] + this.iterationCount + "\n";
        s += strings[0];
        s += this.mac.toString();
        s += "";
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[1], s);
        return s;
    }

    /**
     * All 73 texts are read by fixed index, so reordering the table changes which message each
     * site shows.
     */
    private final static String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
        };
        // Sized to match the number of encoded entries, which the loop walks by position.
        strings = new String[73];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        // Set after the table is built; every method's trace calls depend on these two values.
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }

    // Each character is XORed with a key cycling over five values by position.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5. Position 7 gives 7 % 5 = 2 and key
            // 50, and position 10 gives 0 and key 127.
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 36;
                    break;
            }
            // XOR with the same key undoes itself, so applying decode twice returns the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical String instance for the decoded text.
        return new String(chars).intern();
    }
}
