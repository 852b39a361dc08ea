/*
 * Stand-in for the CrossCert crypto toolkit's Verifier (proprietary, not available here):
 * a small working replacement with only the members TaxUtil calls, checking PKCS#1 v1.5 RSA
 * signatures through the JDK with the same hash rule as Signer.
 */
package crosscert;

import java.security.Signature;
import java.security.cert.X509Certificate;

public class Verifier
{
	public int errcode;
	public String errmessage;
	public String errdetailmessage;

	public int VerSignedDataP1(byte[] cert, int certLen, byte[] sig, int sigLen, byte[] data, int dataLen)
	{
		try
		{
			X509Certificate x509 = Certificate.parse(cert, certLen);
			Signature signature = Signature.getInstance(Certificate.signatureName(x509));
			signature.initVerify(x509.getPublicKey());
			signature.update(data, 0, dataLen);
			if (signature.verify(sig, 0, sigLen))
				return 0;
			errcode = 0x01400001;
			errmessage = "signature does not match the signed data";
			errdetailmessage = "signer : " + x509.getSubjectX500Principal();
		} catch (Exception e)
		{
			errcode = 0x01400002;
			errmessage = "signature could not be checked";
			errdetailmessage = e.toString();
		}
		return errcode;
	}
}
