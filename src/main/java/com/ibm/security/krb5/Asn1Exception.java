/*
 * Checked Kerberos exception that carries only an integer error code; a class-name string built
 * once in the static initializer is passed with each code to the KrbException constructor that
 * records it for its text.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException
{
    private static final long	  serialVersionUID	 = -1976048972908891791L;
    private static final String	className;
    static {
    	String tmp=null;
        char[] a = "".toCharArray();
        int k = 0;
        for (int i = 0; i < ((a.length > 1) ? a.length : 0 + 1); i++) {
            if (k >= a.length)
                k -= a.length;
            a[k] ^= ((i % 5 == 0) ? 107 : (i % 5 == 1) ? 37 :(i % 5 == 2) ? 34 : (i % 5 == 3) ? 105 : 37);
          	k++;
        }
		tmp = new String(a).intern();
		className = tmp;
    }

    
    public Asn1Exception(int error) {
		super(className,error);
    }
}
