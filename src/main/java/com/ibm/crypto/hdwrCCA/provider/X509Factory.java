/*
 * Turns byte streams into X.509 certificates, CRLs and certificate paths, accepting raw DER,
 * PKCS#7 signed data, or base64 PEM text in ASCII or EBCDIC. The certificate and CRL methods first
 * copy a stream without mark support into memory, then looksLikePem peeks at the first ten bytes;
 * PEM input goes through readPemBytes, which decodes one block and leaves the stream just after
 * it. Decoded or raw bytes are parsed as one certificate or CRL, with readCertificates and
 * readCRLs falling back to PKCS#7. Paths are built through a class loaded by name and its (String,
 * List) constructor. Message text, charset names and class names come from a static table decoded
 * at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi {

    /**
     * Set once in the static initializer from decode and never changed afterwards.
     */
    public static final String BEGIN_CERT;
    public static final String END_CERT;

    private String pendingLine = null;

    /** Initial capacity of the line buffer. */
    private static int lineCapacity = 80;

    /** Pattern matched against the start of a line. */
    private static char[] pattern = new char[] {};

    /**
     * Names of the two cert path encodings, filled in by the constructor; certPathEncodings
     * iterates over a read-only view of this list, so callers cannot remove entries through that
     * iterator.
     */
    private ArrayList encodings;
    private Iterator certPathEncodings;

    protected static final String NEW_HEADER;
    protected static final String NEW_FOOTER;
    protected static final String OLD_HEADER;

    /**
     * Tracing hook obtained in the static initializer; every use in this class is guarded by a
     * null check, so all tracing is skipped when it is null.
     */
    static private Debug debug;
    private static String debugTag;

    /**
     * Table of 140 message, charset and class name constants decoded once at class load; call
     * sites refer to entries by fixed index, so reordering the table changes which text each site
     * uses.
     */
    private static final String[] strings;

    /**
     * Public default constructor.
     */
    public X509Factory() {
        // Capacity 2 matches the two entries added next.
        encodings = new ArrayList(2);
        encodings.add(strings[26]);
        encodings.add(strings[27]);
        // The iterator is created once per factory here, and engineGetCertPathEncodings returns
        // this same object.
        certPathEncodings = Collections.unmodifiableList(encodings).iterator();
    }

    /**
     * Produces one certificate from PEM text or raw DER. looksLikePem and readPemBytes rely on
     * mark and reset, so a stream without mark support is drained into a byte array first; a
     * markable stream is used in place. Read and parse IOExceptions are rewrapped as
     * CertificateException carrying the same message.
     */
    @Override
    public Certificate engineGenerateCertificate(InputStream is) throws CertificateException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[134], is);
        }
        if (null == is) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[135], strings[137]);
            }
            throw new CertificateException(strings[136]);
        }

        try {
            // Reading the whole stream consumes it; the replacement ByteArrayInputStream supports
            // mark and reset for the steps below.
            if (!is.markSupported()) {
                byte[] tmp = readAll(new BufferedInputStream(is));
                is = new ByteArrayInputStream(tmp);
            }
            // looksLikePem throws when fewer than 10 bytes are available, so a shorter input fails
            // here with a CertificateException instead of reaching the DER parser.
            if (looksLikePem(is)) {
                byte[] decoded = readPemBytes(is);
                X509CertImpl cert = new X509CertImpl(decoded);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[131], cert);
                }
                return cert;
            }
            // Not PEM: the stream is handed to the DER constructor directly.
            X509CertImpl cert = new X509CertImpl(is);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[132], cert);
            }
            return cert;

        } catch (IOException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[133], ex);
            }
            throw new CertificateException(ex.getMessage());
        }
    }

    /**
     * Returns every certificate in the input. For PEM input each block is decoded and parsed on
     * its own, and one block may yield several certificates when it holds PKCS#7 signed data;
     * other input goes to readCertificates, which tries a single certificate and then PKCS#7.
     */
    @Override
    public Collection engineGenerateCertificates(InputStream is) throws CertificateException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[53], is);
        }
        if (null == is) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[50], strings[49]);
            }
            throw new CertificateException(strings[55]);
        }

        try {
            if (!is.markSupported()) {
                byte[] tmp = readAll(new BufferedInputStream(is));
                is = new ByteArrayInputStream(tmp);
            }
            if (looksLikePem(is)) {
                // one PEM block after another, as long as the next one follows
                Collection coll = new ArrayList();
                // readPemBytes leaves the stream just after the footer line of the block it read,
                // including its terminator, which lets the next looksLikePem call see the
                // following header.
                do {
                    byte[] decoded = readPemBytes(is);
                    coll.addAll(readCertificates(new ByteArrayInputStream(decoded)));
                } while (is.available() >= 10 && looksLikePem(is));
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[54], coll);
                }
                return coll;
            }
            Collection coll = readCertificates(is);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[52], coll);
            }
            return coll;

        } catch (IOException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[51], ex);
            }
            throw new CertificateException(ex.getMessage());
        }
    }

    /**
     * Same flow as engineGenerateCertificate but for one CRL: a non-markable stream is buffered, a
     * PEM block is base64-decoded and parsed from bytes, otherwise the stream goes to the CRL
     * constructor directly.
     */
    @Override
    public CRL engineGenerateCRL(InputStream is) throws CRLException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[32], is);
        }
        if (null == is) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[36], strings[34]);
            }
            throw new CRLException(strings[31]);
        }

        try {
            if (!is.markSupported()) {
                byte[] tmp = readAll(new BufferedInputStream(is));
                is = new ByteArrayInputStream(tmp);
            }
            if (looksLikePem(is)) {
                byte[] decoded = readPemBytes(is);
                X509CRLImpl crl = new X509CRLImpl(decoded);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[30], crl);
                }
                return crl;
            }
            X509CRLImpl crl = new X509CRLImpl(is);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[33], crl);
            }
            return crl;

        } catch (IOException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[35], ex);
            }
            throw new CRLException(ex.getMessage());
        }

    }

    /**
     * Unlike engineGenerateCertificates, only the first PEM block is decoded here; the result
     * holds the CRLs inside that block, one for a bare CRL or all of them for PKCS#7 data.
     */
    @Override
    public Collection engineGenerateCRLs(InputStream is) throws CRLException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[86], is);
        }
        if (null == is) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[83], strings[85]);
            }
            throw new CRLException(strings[82]);
        }

        try {
            if (!is.markSupported()) {
                byte[] tmp = readAll(new BufferedInputStream(is));
                is = new ByteArrayInputStream(tmp);
            }
            if (looksLikePem(is)) {
                byte[] decoded = readPemBytes(is);
                Collection coll = readCRLs(new ByteArrayInputStream(decoded));
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[87], coll);
                }
                return coll;
            }
            Collection coll = readCRLs(is);
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, debugTag, strings[84], coll);
            }
            return coll;

        } catch (IOException ex) {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, debugTag, strings[81], ex);
            }
            throw new CRLException(ex.getMessage());
        }
    }

    /**
     * Parses certificates from the given input stream, first as a single certificate and
     * otherwise as PKCS#7 signed data.
     *
     * @param is An input stream.
     */
    private Collection readCertificates(InputStream is) throws CertificateException {
        // Marking with a read limit of all available bytes lets the catch branch rewind to the
        // start after a failed single-certificate parse. The direct case returns a fixed-size
        // one-element list from Arrays.asList.
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[116], is);
        }
        try {
            is.mark(is.available());
            X509Certificate x509Cert = new X509CertImpl(is);
            Collection items = Arrays.asList((new X509Certificate[] { x509Cert }));
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[112], items);
            }
            return items;
        } catch (CertificateException e) {
            // Fallback: rewind, read the remaining bytes with a single read call and parse them as
            // PKCS#7 signed data; signed data holding no certificates gives an empty ArrayList
            // rather than null.
            try {
                is.reset();
                byte[] data = new byte[is.available()];
                is.read(data);
                SignedData signedData = new SignedData(data);
                X509Certificate[] certs = (X509Certificate[]) signedData.getCertificates();
                if (certs == null) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[114], new ArrayList(0));
                    }
                    return new ArrayList(0);
                }
                Collection items = Arrays.asList(certs);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[113], items);
                }
                return items;
            } catch (IOException ex) {
                if (debug != null) {
                    debug.exception(8192L, debugTag, strings[117], ex);
                }
                throw new CertificateException(ex.getMessage());
            }
        } catch (IOException ex) {
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[115], ex);
            }
            throw new CertificateException(ex.getMessage());
        }
    }

    /**
     * Parses CRLs from the given input stream, first as a single CRL and otherwise as
     * PKCS#7 signed data.
     *
     * @param is An input stream.
     */
    private Collection readCRLs(InputStream is) throws CRLException {

        // Mirror of readCertificates for CRLs: mark the start, try one CRL, and on CRLException
        // rewind and read the rest as PKCS#7 signed data, returning an empty ArrayList when it
        // holds no CRLs.
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[61], is);
        }

        // Assumes that the stream contains a single X.509 CRL
        try {
            is.mark(is.available());
            X509CRLImpl crl = new X509CRLImpl(is);
            Collection items = Arrays.asList((new X509CRL[] { crl }));

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[58], items);
            }
            return items;
        } catch (CRLException e) {
            // Otherwise assumes that the stream contains PKCS#7 signed data
            try {
                is.reset();
                byte[] data = new byte[is.available()];
                is.read(data);
                SignedData signedData = new SignedData(data);
                X509CRL[] crls = (X509CRL[]) signedData.getCRLs();
                if (crls == null) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[62], new ArrayList(0));
                    }
                    return new ArrayList(0);
                }
                Collection items = Arrays.asList(crls);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[60], items);
                }
                return items;
            } catch (IOException ex) {
                if (debug != null) {
                    debug.exception(8192L, debugTag, strings[59], ex);
                }
                throw new CRLException(ex.getMessage());
            }
        } catch (IOException ex) {
            if (debug != null) {
                debug.exception(8192L, debugTag, strings[63], ex);
            }
            throw new CRLException(ex.getMessage());
        }
    }

    /**
     * Decodes one PEM block and repositions the stream right after it. A character reader cannot
     * report how many bytes it used and the BufferedInputStream wrapper reads ahead, so the method
     * counts the characters of the header, body and footer lines, terminators included, then
     * resets the original stream and skips that many, relying on one byte per character as in
     * ASCII or EBCDIC text.
     */
    private byte[] readPemBytes(InputStream is) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[98], is);
        }
        // Running count of characters consumed across the header, body and footer lines.
        long memento = 0;
        is.mark(is.available());
        InputStream thinStream = new BufferedInputStream(is);
        InputStreamReader insReader = null;
        try {
            // detectEncoding only peeks at the first byte and rewinds, so calling it twice reads
            // nothing; it throws IOException unless that byte is a hyphen in one of the two
            // charsets. A charset name the platform does not support falls back to the default
            // reader.
            if (detectEncoding(is).equalsIgnoreCase(strings[101])) {
                insReader = new InputStreamReader(thinStream, strings[95]);
            } else if (detectEncoding(is).equalsIgnoreCase(strings[102])) {
                insReader = new InputStreamReader(thinStream, strings[89]);
            } else {
                throw new IOException(strings[88]);
            }
        } catch (UnsupportedEncodingException e) {
            insReader = new InputStreamReader(thinStream);
        }
        String line;
        BufferedReader reader = new BufferedReader(insReader);
        line = readLine(reader);
        // The first line must start with the expected header text; an empty stream or any other
        // first line is rejected.
        if ((line == null) || !line.startsWith(strings[90])) {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[99], strings[96]);
            }
            throw new IOException(strings[97]);
        }

        // Line lengths include the line terminator.
        memento += line.length();

        StringBuffer sb = new StringBuffer();
        // Body lines are appended with their terminators, and the base64 decoder below receives
        // them that way.
        while (((line = readLine(reader)) != null) && !line.startsWith(strings[94])) {
            sb.append(line);
        }
        // Reaching end of input before a footer line means the block is truncated, and it is
        // rejected.
        if (line == null) {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[93], strings[100]);
            }
            throw new IOException(strings[91]);
        }
        // Worked example: a 28-character header line, two body lines of 65 characters each and a
        // 26-character footer line give memento = 28 + 26 + 130 = 184, so the stream is moved 184
        // bytes past the block start.
        memento += line.length() + sb.length();
        // Resetting to the mark at the block start undoes the read-ahead of the
        // BufferedInputStream, and the skip then places the stream just after the footer.
        is.reset();
        is.skip(memento);
        byte[] decoded = new BASE64Decoder().decodeBuffer(sb.toString());
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[92], decoded);
        }
        return decoded;
    }

    /**
     * Copies the stream to its end in 8 KB reads into a growing buffer; an empty stream yields a
     * zero-length array. The caller's stream is consumed but not closed.
     */
    private byte[] readAll(InputStream is) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[56], is);
        }
        byte[] oneBlock = new byte[8192];
        ByteArrayOutputStream fromFile = new ByteArrayOutputStream(2048);
        fromFile.reset();

        int count = -1;
        while ((count = is.read(oneBlock, 0, oneBlock.length)) != -1) {
            fromFile.write(oneBlock, 0, count);

        }
        byte[] all = fromFile.toByteArray();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[57], all);
        }
        return all;
    }

    private boolean looksLikePem(InputStream is) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[43], is);
        }
        // Ten bytes are needed for the whole "-----BEGIN" prefix; fewer available bytes is treated
        // as an error, not as a plain "not PEM" answer.
        if (is.available() < 10) {
            IOException ioe = new IOException(strings[46]);
            if (debug != null) {
                debug.text(8192L, debugTag, strings[47], strings[41]);
                debug.exception(8192L, debugTag, strings[42], ioe);
            }
            throw ioe;
        }

        // mark(10) covers exactly the ten reads before reset, so the stream is back at its start
        // on return and nothing is consumed.
        is.mark(10);
        int b0 = is.read();
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        int b4 = is.read();
        int b5 = is.read();
        int b6 = is.read();
        int b7 = is.read();
        int b8 = is.read();
        int b9 = is.read();
        is.reset();

        // Starts with "-----BEGIN"
        if (b0 == '-' && b1 == '-' && b2 == '-' && b3 == '-' && b4 == '-' && b5 == 'B' && b6 == 'E' && b7 == 'G' && b8 == 'I' && b9 == 'N') {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[38], strings[45]);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[39], true);
            }
            return true;
        }
        // Starts with "-----BEGIN" in EBCDIC
        else if (b0 == 96 && b1 == 96 && b2 == 96 && b3 == 96 && b4 == 96 && b5 == 194 &&
                b6 == 197 &&
                b7 == 199 &&
                b8 == 201 &&
                b9 == 213) {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[40], strings[44]);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[37], true);
            }
            return true;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[48], false);
        }
        return false;
    }

    /**
     * Peeks at one byte to choose the text charset for readPemBytes: a hyphen in ASCII or in
     * EBCDIC (value 96) selects one of two charset names, and any other byte, or an empty stream,
     * throws IOException. The stream position is unchanged on return.
     */
    private String detectEncoding(InputStream is) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[79], is);
        }
        if (is.available() < 1) {
            IOException ioe = new IOException(strings[78]);
            if (debug != null) {
                debug.text(8192L, debugTag, strings[76], strings[75]);
                debug.exception(8192L, debugTag, strings[68], ioe);
            }
            throw ioe;
        }

        is.mark(1);
        int b0 = is.read();
        is.reset();

        // Starts with "-"
        if (b0 == '-') {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[66], strings[70]);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[67], true);
            }
            return strings[64];
        }
        // Starts with "-" in EBCDIC
        else if (b0 == 96) {
            if (debug != null) {
                debug.text(8192L, debugTag, strings[73], strings[71]);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[80], true);
            }
            return strings[74];
        }
        IOException ioe = new IOException(strings[77]);
        if (debug != null) {
            debug.text(8192L, debugTag, strings[69], strings[72]);
            debug.exception(8192L, debugTag, strings[65], ioe);
        }
        throw ioe;
    }

    /**
     * Reads characters from the reader up to and including a line terminator.
     *
     * @return Null if EOF is reached before the pattern matched, else the line read.
     */
    private String readLine(BufferedReader reader) throws IOException {
        // Reads one line including its terminator. A carriage return followed by a line feed
        // counts as a single terminator: the reader is marked before peeking at the next character
        // and reset when it is not a line feed, so a lone carriage return does not swallow the
        // first character of the next line. The returned length equals the number of input
        // characters consumed, which readPemBytes adds up as a byte count.
        if (debug != null) {
            debug.entry(Debug.TYPE_FINER, debugTag, strings[28], reader);
        }
        int c;
        // matched records whether the line start agreed with every character of pattern and stays
        // true once set; only end of input reached while it is still false returns null. With the
        // current empty pattern, the first character that is not end of input sets it, so null
        // comes back only when the reader is already exhausted.
        boolean matched = false;
        boolean match = true;
        int count = 0;
        StringBuffer s = new StringBuffer(lineCapacity);
        while (true) {
            c = reader.read();
            if (match) {
                if (count < pattern.length) {
                    match = (char) c == pattern[count++];
                }
            }
            if (!matched) {
                matched = match && count == pattern.length && c != -1;
            }
            // Appended before the terminator checks so that the terminator itself is part of the
            // returned line and its length.
            s.append((char) c);
            if ((c == -1) || (c == '\n') || (c == '\r')) {
                if (!matched && (-1 == c)) {
                    return null;
                }
                if (c == '\r') {
                    reader.mark(1);
                    int c0 = reader.read();
                    if (c0 != '\n') {
                        reader.reset();
                    } else {
                        s.append((char) c);
                    }
                }
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINER, debugTag, strings[29], s.toString());
                }
                return s.toString();
            }
        }
    }

    /**
     * Builds a cert path from one DER sequence of certificates, optionally wrapped in PEM. The
     * path object comes from a class loaded by name and its declared (String, List) constructor,
     * made accessible; any failure to find or call it returns null instead of throwing, while read
     * and decode errors become CertificateException.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream is) throws CertificateException {
        Constructor constructor;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[23], is);
        }
        if (null == is) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[5]);
            }
            throw new CertificateException(strings[11]);
        }

        List al;

        try {
            // The whole stream is read up front, so the caller's stream is consumed to its end.
            byte[] encodedCertPath = readAll(new BufferedInputStream(is));
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedCertPath);
            if (looksLikePem(bais)) {
                encodedCertPath = readPemBytes(bais);
            }
            // Each element of the outer sequence is one encoded certificate.
            DerValue[] sequence = new DerInputStream(encodedCertPath).getSequence(3);

            Class certPathClass;
            try {
                certPathClass = Class.forName(strings[24]);
                if (null == certPathClass) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[19], null);
                    }
                    return null;
                }
                constructor = certPathClass.getDeclaredConstructor(new Class[] { String.class, List.class });
                if (null == constructor) {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[9], null);
                    }
                    return null;
                }
                constructor.setAccessible(true);
            } catch (Exception nfe) {
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[12], null);
                }
                return null;
            }

            // An empty sequence yields an empty path without parsing anything further.
            if (sequence.length == 0) {
                try {
                    CertPath cp;
                    cp = (CertPath) constructor.newInstance(new Object[] { strings[4], Collections.EMPTY_LIST });
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[6], cp);
                    }
                    return cp;
                } catch (java.lang.InstantiationException ie) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[10], ie);
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[17], null);
                    }
                    return null;
                } catch (java.lang.IllegalAccessException iae) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[3], iae);
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[0], null);
                    }
                    return null;
                } catch (java.lang.IllegalArgumentException iae) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[20], iae);
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[14], null);
                    }
                    return null;
                } catch (InvocationTargetException ite) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[25], ite);
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[18], null);
                    }
                    return null;
                }
            }
            al = new ArrayList(sequence.length);
            // The loop walks the sequence backwards, so the last encoded certificate becomes
            // element 0 of the path; a sequence A, B, C gives the list C, B, A.
            for (int i = sequence.length - 1; i >= 0; i--) {
                bais = new ByteArrayInputStream(sequence[i].toByteArray());
                // Each element goes through engineGenerateCertificate, so it must hold at least 10
                // bytes for looksLikePem and is parsed as DER unless it starts with a PEM header.
                Certificate c = engineGenerateCertificate(bais);
                al.add(c);
                bais.close();
            }
            try {
                CertPath cp;
                // The list is wrapped read-only before it reaches the path constructor.
                cp = (CertPath) constructor.newInstance(new Object[] { strings[13], Collections.unmodifiableList(al) });
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[1], cp);
                }
                return cp;
            } catch (Exception ex) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[21], ex);
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[2], null);
                }
                return null;
            }

        } catch (IOException ioe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[16], ioe);
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[7], strings[22] + ioe);
            }
            throw new CertificateException(strings[15] + ioe);
        }
    }

    /**
     * Dispatches on the encoding name: one recognized name reads all certificates through
     * engineGenerateCertificates and builds the path from them in the order read, the other parses
     * a single encoded sequence through engineGenerateCertPath(InputStream). Any other name throws
     * CertificateException, and a null name throws NullPointerException from equals.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream is, String encoding) throws CertificateException {
        CertPath ret = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[106], is, encoding);
        }

        if (encoding.equals(strings[104])) {

            Collection collection = engineGenerateCertificates(is);
            LinkedList list = new LinkedList();

            for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                // readCertificates only returns X509Certificate instances, so this cast holds for
                // the collection's elements.
                X509Certificate x509certificate = (X509Certificate) iterator.next();
                list.add(x509certificate);
            }
            ret = engineGenerateCertPath(list);
        } else if (encoding.equals(strings[107])) {
            ret = engineGenerateCertPath(is);
        } else {

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[108], strings[103] + encoding + strings[109]);
            }
            throw new CertificateException(strings[110] + encoding + strings[111]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[105], ret);
        }
        return ret;

    }

    /**
     * Builds a path from a caller-supplied list, keeping its order. The elements are copied into a
     * new LinkedList, so later changes to the caller's list do not reach the path; as in the
     * stream form, a class-loading or construction failure returns null.
     */
    @Override
    public CertPath engineGenerateCertPath(List certificates) throws CertificateException {
        CertPath ret = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[119], certificates);
        }

        List list = new LinkedList();
        // toArray into a typed array throws ArrayStoreException when an element is not an
        // X509Certificate, and that is turned into a CertificateException.
        X509Certificate arrayOfCertificates[] = new X509Certificate[certificates.size()];
        try {
            certificates.toArray(arrayOfCertificates);
        } catch (java.lang.ArrayStoreException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[118], e);
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[122], strings[130]);
            }
            throw new CertificateException(strings[124]);
        }

        for (int i = 0; i < arrayOfCertificates.length; i++)
            list.add(arrayOfCertificates[i]);

        Constructor constructor = null;
        Class certPathClass;
        try {
            certPathClass = Class.forName(strings[129]);
            if (null == certPathClass) {
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[120], null);
                }
                return null;
            }
            constructor = certPathClass.getDeclaredConstructor(new Class[] { String.class, List.class });

            constructor.setAccessible(true);
        } catch (Exception nfe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[126], nfe);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[127], null);
            }
            return null;
        }

        try {
            ret = (CertPath) constructor.newInstance(new Object[] { strings[128], list });
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[123], ret);
            }
            return ret;
        } catch (Exception ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[121], ex);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[125], null);
            }
            return null;
        }
    }

    /**
     * Returns the iterator created by the constructor over the read-only view of encodings, so
     * calling remove on it is rejected.
     */
    @Override
    public Iterator engineGetCertPathEncodings() {
        if (null != debug) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[139]);
            debug.exit(Debug.TYPE_FINE, debugTag, strings[138], certPathEncodings);
        }
        return certPathEncodings;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String value) {
        // Turns each stored constant into its text form: every character is XORed with a key
        // chosen by its position modulo 5, cycling through 46, 114, 7, 102 and 116. For a
        // character with code 65 at position 0 the result is 65 XOR 46 = 111, and position 5 uses
        // key 46 again. The result is interned, so equal constants share one String instance.
        char[] encoded = value.toCharArray();
        int n = encoded.length;
        int index = 0;
        while (index < n) {
            char c = encoded[index];
            switch (index % 5) {
            case 0:
                c ^= 46;
                break;

            case 1:
                c ^= 114;
                break;

            case 2:
                c ^= 7;
                break;

            case 3:
                c ^= 102;
                break;

            default:
                c ^= 116;
                break;
            }
            encoded[index] = c;
            index++;
        }
        return new String(encoded).intern();
    }

    static {
        // Runs once at class load and fills every constant before any instance exists, so
        // constructors and engine methods can index strings freely.
        OLD_HEADER = decode("");
        NEW_HEADER = decode("");
        NEW_FOOTER = decode("");
        END_CERT = decode("");
        BEGIN_CERT = decode("");
        String[] encodedStrings = {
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
                "", "", "", "", "", "", "", "", "", "" };
        // Sized to 140 to match the 14 rows of 10 entries above; the loop fills each slot, and 139
        // is the highest index used.
        strings = new String[140];
        for (int index = 0; index < encodedStrings.length; index++) {
            strings[index] = decode(encodedStrings[index]);
        }
        // The debug object is created last; because every method checks it for null first, a null
        // result just disables tracing.
        debug = Debug.getInstance(decode(""));
        debugTag = decode("");
    }

}
