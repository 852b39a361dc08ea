/*
 * Stand-in for the CrossCert crypto toolkit's PrivateKey (proprietary, not available here):
 * a small working replacement with only the members TaxUtil calls, on BouncyCastle.
 * The key is an NPKI signPri.key: a password-encrypted PKCS#8 EncryptedPrivateKeyInfo.
 */
package crosscert;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class PrivateKey
{
	public byte[] prikeybuf;
	public int errcode;
	public String errmessage;

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
	private static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

	/** 개인키의 R 값 (NPKI randomNum 속성) 을 prikeybuf 에 넣는다. */
	public int GetRFromKey(String password, byte[] key, int keyLen)
	{
		PrivateKeyInfo info;
		try
		{
			info = decrypt(password, key, keyLen);
		} catch (Exception e)
		{
			errcode = 0x01300001;
			errmessage = "private key decryption failed: " + e.getMessage();
			return errcode;
		}
		ASN1Set attributes = info.getAttributes();
		for (int i = 0; attributes != null && i < attributes.size(); i++)
		{
			Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
			if (RANDOM_NUM.equals(attribute.getAttrType()))
			{
				prikeybuf = DERBitString.getInstance(attribute.getAttrValues().getObjectAt(0)).getBytes();
				return 0;
			}
		}
		errcode = 0x01300002;
		errmessage = "private key has no R (randomNum) attribute";
		return errcode;
	}

	static PrivateKeyInfo decrypt(String password, byte[] key, int keyLen) throws Exception
	{
		PKCS8EncryptedPrivateKeyInfo encrypted = new PKCS8EncryptedPrivateKeyInfo(Arrays.copyOf(key, keyLen));
		return encrypted.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(password.toCharArray()));
	}
}
