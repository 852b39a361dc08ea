/*
 * Stand-in for the CrossCert crypto toolkit's Signer (proprietary, not available here):
 * a small working replacement with only the members TaxUtil calls. PKCS#1 v1.5 RSA signatures
 * through the JDK, with the key decrypted by BouncyCastle. No licence key is made or checked.
 */
package crosscert;

import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class Signer
{
	public byte[] signedbuf;
	public int errcode;
	public String errmessage;

	private String confPath;

	public int SetConfPath(String path)
	{
		confPath = path;
		return 0;
	}

	/** data 의 PKCS#1 서명을 signedbuf 에 넣는다 (인증서가 sha256WithRSA 이면 SHA-256, 아니면 SHA-1). */
	public int GetSignedDataP1Ex(byte[] cert, int certLen, byte[] key, int keyLen, String password, byte[] data, int dataLen)
	{
		java.security.PrivateKey signKey;
		try
		{
			signKey = new JcaPEMKeyConverter().getPrivateKey(PrivateKey.decrypt(password, key, keyLen));
		} catch (Exception e)
		{
			errcode = 0x01200001;
			errmessage = "private key decryption failed (wrong password?): " + e.getMessage();
			return errcode;
		}
		try
		{
			X509Certificate x509 = Certificate.parse(cert, certLen);
			Signature signature = Signature.getInstance(Certificate.signatureName(x509));
			signature.initSign(signKey);
			signature.update(data, 0, dataLen);
			signedbuf = signature.sign();
		} catch (Exception e)
		{
			errcode = 0x01200002;
			errmessage = "signing failed: " + e;
			return errcode;
		}
		return 0;
	}
}
