/*
 * Builds and sends one Kerberos AS request for a principal, which authenticates either with a
 * password or with a keytab, and then decrypts the reply and exposes the credentials. A state
 * field controls call order: the constructors leave the builder in INIT, the setters work only in
 * INIT, and action() moves it to REQ_OK before sending. Reply getters work only in REQ_OK, and
 * destroy() moves it to a state that every check rejects. action() runs sendRequest(), which calls
 * buildRequest() and retries once with pre-authentication when the KDC asks for it. processReply()
 * then decrypts the reply and merges its PA data into paData, which getKeys() later reads to pick
 * salts.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCredentials;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder
{

    private KDCOptions	     options;
    private PrincipalName    principal;
    private PrincipalName    target;
    private KerberosTime     startTime;
    private KerberosTime     endTime;
    private KerberosTime     renewTime;
    private HostAddresses    addresses;
    /**
     * Each constructor sets exactly one of password and keyTab, and the rest of the class branches
     * on password != null to choose between them.
     */
    private final char[]     password;
	private final KeyTab     keyTab;
    /**
     * Holds the PA data from the KDC error that triggered a retry, plus any PA data from the
     * reply, and supplies the salts and parameters that getKeys() uses.
     */
    private PAData[]	     paData;
    int[]	  			     eTypes;
    private KrbAsReq         request;
    private KrbAsRep         reply;
	/**
	 * Created once in the static initializer, so its prefix holds the name of the thread that
	 * loaded the class.
	 */
	private static Krb5Debug debug;
    private State	     state;
    private static final String[]	     strings;
    static {
		// Fills 16 table entries. sIndex starts at -1, so the default branch runs first and stores
		// index 0, and each later case stores the next index. Case 14 stores index 15, publishes
		// the table, builds debug from entries 15 and 14, and leaves the loop.
		String[] local = new String[16];
		int index = 0;
		int sIndex = -1;
		String current = "";
			outer:
			while (true) {
				char[] a = current.toCharArray();
				int k = 0;
				for (int i = 0; i < (a.length > 1 ? a.length : 0 + 1); i++) {
					if (k >= a.length) {
						k -= a.length;
					}
					a[k] ^= (i % 5 == 0) ? 32 : ((i % 5 == 1) ? 19
							: (i % 5 == 2) ? 67 : (i % 5 == 3) ? 71 : 125);
					k++;
				}
				String cStr = new String(a).intern();
				current = "";
				switch (sIndex) {
				case 0:
					local[index] = cStr;
					sIndex = 1;
					index = 2;
					current = "";
					break;
				case 1:
					local[index] = cStr;
					sIndex = 2;
					index = 3;
					current = "";
					break;
				case 2:
					local[index] = cStr;
					sIndex = 3;
					index = 4;
					current = "";
					break;
				case 3:
					local[index] = cStr;
					sIndex = 4;
					index = 5;
					current = "";
					break;
				case 4:
					local[index] = cStr;
					sIndex = 5;
					index = 6;
					current = "";
					break;
				case 5:
					local[index] = cStr;
					sIndex = 6;
					index = 7;
					current = "";
					break;
				case 6:
					local[index] = cStr;
					sIndex = 7;
					index = 8;
					current = "";
					break;
				case 7:
					local[index] = cStr;
					sIndex = 8;
					index = 9;
					current = "";
					break;
				case 8:
					local[index] = cStr;
					sIndex = 9;
					index = 10;
					current = "";
					break;
				case 9:
					local[index] = cStr;
					sIndex = 10;
					index = 11;
					current = "";
					break;
				case 10:
					local[index] = cStr;
					sIndex = 11;
					index = 12;
					current = "";
					break;
				case 11:
					local[index] = cStr;
					sIndex = 12;
					index = 13;
					current = "";
					break;
				case 12:
					local[index] = cStr;
					sIndex = 13;
					index = 14;
					current = "";
					break;
				case 13:
					local[index] = cStr;
					sIndex = 14;
					index = 15;
					current = "";
					break;
				case 14:
					local[index] = cStr;
					strings = local;
					debug = new Krb5Debug(strings[15]
							+ Thread.currentThread().getName() + strings[14]);					
					break outer;
				default:
					local[index] = cStr;
					sIndex = 0;
					index = 1;
					current = "";
					break;
				}
			}
		}
    

    /**
     * Resetting the state to INIT here is what lets the setters and action() accept calls right
     * after construction.
     */
    private void setPrincipal(PrincipalName principal) throws KrbException
    {
		this.principal = principal;
		state = State.INIT;
    }

    public KrbAsReqBuilder(PrincipalName principal, KeyTab keyTab)
	throws KrbException
    {
	setPrincipal(principal);
	this.keyTab	= keyTab;
	this.password	= null;
    }

    /**
     * Clones the array so that later changes to the caller's array do not alter the secret used
     * here; a null password fails on the clone.
     */
    public KrbAsReqBuilder(PrincipalName principal, char[] password)
	throws KrbException
    {
	setPrincipal(principal);
	this.password	= password.clone();
	this.keyTab	= null;
    }

    /**
     * Returns one key per default etype, derived from the password. With objectAllowed true it
     * needs REQ_OK (after action()), and with false it needs INIT. The first loop fills only the
     * etypes that have salt and parameters in paData. The second loop fills the rest from the
     * password and one common salt, which is the last non-23 salt found, or the principal's own
     * salt if there is none. Example: defaults [18, 17, 23] with params only for 23 give key 23
     * from its params and keys 18 and 17 from principal.getSalt().
     */
    public EncryptionKey[] getKeys(boolean objectAllowed) throws KrbException
    {
	checkState(objectAllowed ? State.REQ_OK : State.INIT,
				KrbAsReqBuilder.strings[6]);
	if (password != null) {
	    int[] entries = EType.getDefaults(KrbAsReqBuilder.strings[4]);

	    EncryptionKey[] retVal = new EncryptionKey[entries.length];
	    PAData.SaltAndParams snp;
	    String salt = null;
	    try {


		for (int i = 0; i < entries.length; i++) {
		    snp = PAData.getSaltAndParams(entries[i], paData);
		    // No parameters for this etype: its slot stays null, and the second loop fills it.
		    if (snp == null) continue;
		    // The salt of etype 23 is not taken over
		    if (entries[i] != 23 && snp.salt != null) salt = snp.salt;
		    retVal[i] =
			EncryptionKey.acquireSecretKey(principal,
						       password,
						       entries[i],
						       snp);
		}

		if (salt == null) salt = principal.getSalt();

		// Make up keys for etypes w/o AS-REP Pre-auth provided params
		for (int i = 0; i < entries.length; i++)
		    if (retVal[i] == null) {
			retVal[i] =
			    EncryptionKey.acquireSecretKey(password,
							   salt,
							   entries[i],
							   null);
		    }
	    } catch (IOException e) {
		// I/O failures during key derivation are reported as a KrbException with code 909, keeping
		// the original as the cause.
		KrbException ke = new KrbException(909);
		ke.initCause(e);
		throw ke;
	    }

	    return retVal;
	} else {
	    // A keytab-based builder holds no password to derive keys from, so the call is reported as
	    // an illegal state.
	    I18NException.throwIllegalStateException(KrbAsReqBuilder.strings[5]);
	    return null;
	}
    }

    public void setOptions(KDCOptions options)
    {
	// Options, target and addresses are read only when the request is built, so they can be
	// changed only before action().
	checkState(State.INIT, strings[1]);
	this.options = options;
    }

    public void setTarget(PrincipalName target)
    {
	checkState(State.INIT, strings[0]);
	this.target = target;
    }

    public void setAddresses(HostAddresses addresses)
    {
	checkState(State.INIT, strings[10]);
	this.addresses = addresses;
    }

    /**
     * pwKey is null on the first attempt, which sends the request without pre-authentication.
     * Password builders offer the default etypes. Keytab builders pass the keytab's keys so that
     * the defaults can be narrowed to those keys, and the keys are destroyed once only their
     * etypes are needed.
     */
    private KrbAsReq buildRequest(EncryptionKey pwKey)
	throws KrbException, IOException
    {

    	int[] eTypes;
    	if(password!=null){
    		eTypes=EType.getDefaults(strings[3]);
    	}
    	else{
    		EncryptionKey[] keys=Krb5Util.keysFromJavaxKeyTab(keyTab,principal);
    		eTypes=EType.getDefaults(strings[2],keys);
			for(EncryptionKey key:keys) {
				key.destroy();
			}
    	}

	KrbAsReq asReq = new KrbAsReq(pwKey,
				      options,
				      principal,
				      target,
				      startTime,
				      endTime,
				      renewTime,
				      eTypes,
				      addresses);

	return asReq;
    }

    /**
     * Processes an AS reply and appends its PA data to the stored PA data
     */
    private KrbAsReqBuilder processReply() throws KrbException, Asn1Exception, IOException {
		// Decrypts with whichever secret this builder holds; any KrbException is rethrown
		// unchanged.
		try {
			if (keyTab != null) {
				reply.decrypt(keyTab,request, principal);
			} else {
				reply.decrypt(password,request, principal);
			}
		} catch (KrbException e) {
			throw e;
		}
		if (reply.getPAData() != null) {
			if(paData == null || paData.length == 0) {
				paData = reply.getPAData();
			} else  {
				// Appends the reply's entries after the stored ones: 2 stored and 3 new give an
				// array of length 5, with the new entries at indices 2 to 4.
				int cSize = paData.length;
				int size = reply.getPAData().length;
				if(size > 0) {
					paData =  Arrays.copyOf(paData,cSize + size);
					System.arraycopy(reply.getPAData(), 0, paData, cSize, size);
				}
			}

		}
		return this;
    }


    /**
     * Loops at most twice. The condition parses as resend || (code != 24 && code != 25), so a
     * failure on the retry, or any other code on the first try, is rethrown. Otherwise the key for
     * the KDC's preferred etype is built and the request is resent with it.
     */
    private KrbAsReqBuilder sendRequest() throws KrbException, IOException
    {
		boolean resend = false;
		KdcComm comm = new KdcComm(principal.getRealmAsString());
		EncryptionKey key = null;
		// Here we try 1st AS-REQ with no pre-auth. We
		// need to resend the request if the KDC returns
		// KDC_ERR_PREAUTH_FAILED or KDC_ERR_PREAUTH_REQUIRED
		while (true) {
			try {
				request = buildRequest(key);
				byte[] ibuf = comm.send(request.encoding());
				reply = new KrbAsRep(ibuf);
				return this;
			} catch (KrbException e) {
				if (resend || (e.returnCode() != 24) 
						&& (e.returnCode() != 25)) {
					throw e;
				}
				debug.out(4, strings[13]);
				resend = true;
				KRBError err = e.getError();
				// Retrieve the preferred etype to build a preauth data
				int preferredEType = PAData.getPreferredEType(err.getPA(),EType.getDefaults(KrbAsReqBuilder.strings[12])[0]);
				if(password == null) {
					// The found key is cloned before all the keytab keys are destroyed, so that
					// the retry still has a usable key. If no key matches, key stays null and the
					// retry goes out without one.
					EncryptionKey[] eKeys = Krb5Util.keysFromJavaxKeyTab(keyTab,principal);
					key = EncryptionKey.findKey(preferredEType, eKeys);
					if(key != null) {
						key = (EncryptionKey) key.clone();
					}
					for(EncryptionKey eKey : eKeys) eKey.destroy();
				} else {
					PAData.SaltAndParams salt =
						PAData.getSaltAndParams(preferredEType, err.getPA());
					key = EncryptionKey.acquireSecretKey(principal,
						password,
						preferredEType, salt);
				}
				// Keeps the error's PA data so that getKeys() derives keys with the salts the KDC
				// announced.
				paData = err.getPA();
			}
		}
    }


    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException
    {
	checkState(State.INIT, strings[8]);
	// The state changes before sending, so a failed action() cannot be repeated on the same
	// builder: the INIT check would reject the second call.
	state = State.REQ_OK;
	return sendRequest().processReply();
    }

    public Credentials getCreds() throws Exception
    {
	checkState(State.REQ_OK, strings[7]);
	return reply.getCreds();
    }

    public CCredentials getCCreds()
    {
	checkState(State.REQ_OK, strings[9]);
	return reply.getCCreds();
    }
    
    /**
     * After this, every checkState call fails, because no method expects DESTROYED.
     */
    public void destroy() {
    	state = State.DESTROYED;
    }

    /**
     * Reports the resource key and passes the expected state's name joined with a table string as
     * the message insert.
     */
    private void checkState(State expectedState, String key)
    {
	if (state != expectedState) {
			I18NException.throwIllegalStateException(key,
				new String[] { expectedState + KrbAsReqBuilder.strings[11] });
	}
    }
}
