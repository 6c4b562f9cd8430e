/*
 * Wraps a SHA-1 MessageDigest for incremental hashing. Call Update with strings or bytes, then
 * Finalize, then read the lowercase hex with gethex. Initialize clears the digest and results for
 * reuse. If SHA-1 is unavailable, sha1 is null: Update and Finalize then do nothing and gethex
 * returns null, but Initialize would throw.
 */
package com.daldavan.tgusa;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Hash {
	
	public SHA1Hash()
	{
		try{
            sha1 = MessageDigest.getInstance("SHA-1");
            sha1.reset();
            mHex = null;
            sHex = null;
        }
        catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            sha1 = null;
        }
	}
	
	public void  Initialize()
	{
		sha1.reset();
		mHex = null;
		sHex = null;
	}
	
	public void Update(String _buf)
	{
		if(sha1 != null)
			sha1.update(_buf.getBytes());
	}
	
	public void Update(byte [] _buf)
	{
		if(sha1 != null)
		{
			sha1.update(_buf);
		}
	}
	
	public void Finalize()
	{
		if(sha1 != null)
        {
            // digest also resets the MessageDigest, so later Updates start a new hash.
            mHex = sha1.digest();
            int v;
            StringBuilder strbuf = new StringBuilder("");
            String hv;
            for(int i = 0; i < mHex.length; i++)
            {
                // Masks to 0..255 so negative bytes don't sign-extend, e.g. byte -1 becomes 255,
                // giving "ff".
                v = mHex[i] & 0xff;
                hv = Integer.toHexString(v);

                // Pads single-digit values, e.g. 0x0a gives "a" and becomes "0a", which keeps the
                // output at two chars per byte (40 for SHA-1).
                if(hv.length() < 2)
                {
                    strbuf.append(0);
                }
                strbuf.append(hv);
            }
            sHex = strbuf.toString();
        }
	}
	
	public String gethex()
	{
		return sHex;
	}
	
	
	
	protected MessageDigest sha1;
	protected byte[] mHex;
	protected String sHex;
}
