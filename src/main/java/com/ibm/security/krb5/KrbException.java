/*
 * Checked Kerberos exception that holds a numeric return code, a resolved message text, an
 * optional KRBError and a class-name string shown in toString(). Constructors resolve the message
 * in one of three ways: from a resource key (optionally formatted with inserts), from the return
 * code through Krb5's key table, or as a text used as given. The protected constructors let
 * subclasses replace the default class name after the public constructor has run. Equality and
 * hashing look only at the return code and the KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception
{
	private static final long	  serialVersionUID	 = 2128533996461728859L;
    /**
     * Stays 0 when a constructor does not set it, for example the key-only and cause-only
     * constructors.
     */
    private int		  returnCode;
    private String	  message;
    /**
     * Set only by the (int, KRBError) constructor; getError() returns null for every other
     * constructor.
     */
    private KRBError	krbError	= null;
    private String className;
    private static final String[]	strings;
    static {
    	// Fills 9 table entries in order: the default branch stores index 0, cases 0 to 6 store
    	// indices 1 to 7, and case 7 stores index 8 and publishes the table.
    	String[] local = new String[9];
		int index=0;
		int sIndex=-1;
		String current="";
        outer:
        while (true){
        	char[] a = current.toCharArray();
            int k = 0;
        	for (int i = 0; i < (a.length > 1 ? a.length : 0 + 1); i++) {
            	if (k >= a.length){
                	k -= a.length;
                }
            	a[k] ^= i % 5 == 0 ? 82 : (i % 5 == 1) ? 17 : (i % 5 == 2) ? 13 : (i % 5 == 3) ? 118 : 98;
                k++;
            }
        	String cStr = new String(a).intern();
        	current="";	
        	switch(sIndex){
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
        		strings = local;	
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
     * The delegated constructor first sets a default class name; a non-null clsName then replaces
     * it, while null keeps the default.
     */
    protected KrbException(String clsName,int returnCode)
    {
		this(returnCode);
		if (clsName!=null){
			this.className=clsName;
		}
    }

    protected KrbException(String clsName, String exceptionKey, Object[] inserts)
    {
		this(exceptionKey,inserts);
		if (clsName != null) {
			this.className=clsName;
		}		

    }

    protected KrbException(String clsName, int retCode, String exceptionKey, Object[] inserts)
    {
		this(retCode, exceptionKey, inserts);
		if (clsName != null) {
			this.className=clsName;
		}
    }

    protected KrbException(String clsName, String msg, boolean alreadyI18N)
    {
		this(msg, alreadyI18N);
		if(clsName!=null){
			className=clsName;
		}
    }

    /**
     * When exceptionKey is null, message stays null; when inserts are present, the resource text
     * is formatted with them.
     */
    public KrbException(String exceptionKey, Object[] inserts)
    {
    	className = strings[3];
        if (exceptionKey != null) {
			PropertyResource ps = PropertyResource.getExceptionInstance();
			if (inserts != null)
				message = ps.getFormattedString(exceptionKey, inserts);
			else
				message = ps.getString(exceptionKey);
		}
    }

    public KrbException(int returnCode)
    {
    	// message may be null if the code has no resource key, and toString() then uses the
    	// shorter format.
    	className = strings[7];
		this.returnCode = returnCode;
		message = errorMessage(returnCode);
    }

    public KrbException(int returnCode, KRBError extra)
    {
    	className =strings[0];
		this.returnCode = returnCode;
		message = errorMessage(returnCode);
		krbError = extra;
    }

    public KrbException(int returnCode, String exceptionKey, Object[] inserts)
    {
		this(exceptionKey, inserts);
		this.returnCode = returnCode;
    }

    public KrbException(int returnCode, String msg, boolean alreadyI18N)
    {
    	className=strings[8];
		// With alreadyI18N true, msg is the final text; otherwise msg is treated as a resource
		// key.
		if (alreadyI18N) {
			message = msg;
		} else {
			PropertyResource ps = PropertyResource.getExceptionInstance();
			message = ps.getString(msg);
		}
		this.returnCode = returnCode;
    }

    public KrbException(String msg, boolean alreadyI18N)
    {
    	className=strings[6];
		if (alreadyI18N) {
			message = msg;
		} else {
			PropertyResource ps = PropertyResource.getExceptionInstance();
			message = ps.getString(msg);
		}
    }

    public KrbException(String formatStringKey, Object inserts[], I18NResource ps)
    {
    	className=strings[2];
		// Returns early with message null when the key or the resource is missing; className is
		// already set at that point.
		if (formatStringKey == null || ps == null) {
			return;
		}
		if (inserts != null) {
			message = ps.getFormattedString(formatStringKey, inserts);
		} else {
			message = ps.getString(formatStringKey);
		}
    }

    public KrbException(int retCode, String formatStringKey, Object[] inserts, I18NResource ps)
    {
		this(formatStringKey, inserts, ps);
		returnCode = retCode;
    }
    
    protected KrbException(String className, int returnCode, String detailMsg) {
    	this(returnCode);
		if (className != null) {
			this.className = className;
		}
		// Appends the detail after one space to the message resolved from the code.
		StringBuffer sb = new StringBuffer();
		sb.append(message).append(" ").append(detailMsg);
		message = sb.toString();
		this.returnCode = returnCode;
	}
    

	/**
	 * getMessage() is overridden to return message, which stays null here, so it does not fall
	 * back to the cause's message.
	 */
	public KrbException(Throwable cause) {
		super(cause);
		className = strings[1];
	}

	public int returnCode() {
		return returnCode;
	}

	/**
	 * Recomputed from the code on each call, independent of any custom message given at
	 * construction.
	 */
	public String returnCodeMessage() {
		return errorMessage(returnCode);
	}

	public static String errorMessage(int error) {
		PropertyResource ps = PropertyResource.getExceptionInstance();
		// Codes with no resource key yield null.
		String key = Krb5.getErrorMessageKey(error);
		return key != null ? ps.getString(key) : null;
	}

	@Override
	public String toString() {
		PropertyResource ps = PropertyResource.getGeneralInstance();
		// Chooses the three-argument format when there is a message and the two-argument one
		// otherwise.
		if (message != null) {
			return ps.getFormattedString(strings[5], new Object[] {
					className, new Integer(returnCode), message });
		} else {
			return ps.getFormattedString(strings[4], new Object[] {
					className, new Integer(returnCode) });
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	public KRBError getError() {
		return krbError;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + returnCode;
		if (krbError != null)
			result = 37 * result + krbError.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof KrbException)) {
			return false;
		}
		KrbException that = (KrbException) other;
		if (returnCode != that.returnCode) {
			return false;
		}
		// Messages and class names are ignored: two exceptions with code 24 and no KRBError are
		// equal even if their texts differ.
		return krbError != null ? krbError.equals(that.krbError)
				: that.krbError == null;
	}

}
