/*
 * Stand-in for the CrossCert crypto toolkit's Hash (proprietary, not available here):
 * a small working replacement with only the members TaxUtil calls, on java.security.MessageDigest.
 */
package crosscert;

import java.security.MessageDigest;

public class Hash
{
	public byte[] contentbuf;
	public int errcode;
	public String errmessage;

	private String algorithm;

	/** 2 = SHA-1, 3 = SHA-256 (TaxUtil 의 HS_ALGID_SHA1 / HS_ALGID_SHA256). */
	public int SetHashAlgorithm(int algId)
	{
		algorithm = algId == 2 ? "SHA-1" : algId == 3 ? "SHA-256" : null;
		if (algorithm == null)
			return fail("unsupported hash algorithm id: " + algId);
		return 0;
	}

	/** digest 의 Base64 문자열을 contentbuf 에 넣는다 (ds:DigestValue). */
	public int GetHash(byte[] data, int length)
	{
		if (algorithm == null)
			return fail("no hash algorithm set");
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(data, 0, length);
			contentbuf = java.util.Base64.getEncoder().encode(digest.digest());
		} catch (Exception e)
		{
			return fail(e.toString());
		}
		return 0;
	}

	private int fail(String message)
	{
		errcode = 0x01100001;
		errmessage = message;
		return errcode;
	}
}
