/*
 * Stand-in for the CrossCert crypto toolkit's Certificate (proprietary, not available here):
 * a small working replacement with only the members TaxUtil calls. ValidateCert checks the
 * validity period, the certificate policy and the issuer's signature against the CA certificates
 * in <conf path>/CAPUBS, and revocation against the CRL files (.crl) in that same folder, which
 * stand in for the CA's LDAP directory: no network is used.
 */
package crosscert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class Certificate
{
	public String signatureAlgId;
	public int errcode;
	public String errmessage;
	public String errdetailmessage;

	private String confPath = "";

	private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	private static final String LDAP_FAIL = "ldap_simple_bind_s Fail. [ IP : dir.crosscert.com, Port : 389 ]";

	public int ExtractCertInfo(byte[] cert, int length)
	{
		try
		{
			signatureAlgId = parse(cert, length).getSigAlgOID();
		} catch (Exception e)
		{
			return fail(0x01500001, "certificate could not be parsed", e.toString());
		}
		return 0;
	}

	public int SetConfPath(String path)
	{
		confPath = path;
		return 0;
	}

	public String GetConfPath()
	{
		return confPath;
	}

	/**
	 * policyOid : '|' 로 나눈 허용 정책 OID 목록 (비어 있으면 모두 허용).
	 * option 이 0 이 아니면 CRL 로 폐지 여부도 확인한다.
	 */
	public int ValidateCert(byte[] cert, int length, String policyOid, int option)
	{
		X509Certificate x509;
		try
		{
			x509 = parse(cert, length);
			x509.checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException e)
		{
			return fail(0x01500003, "certificate is not within its validity period", e.getMessage());
		} catch (CertificateException e)
		{
			return fail(0x01500001, "certificate could not be parsed", e.toString());
		}

		if (!hasPolicy(x509, policyOid))
			return fail(0x01500004, "certificate policy is not allowed", "allowed : " + policyOid);

		String issuer = x509.getIssuerX500Principal().getName();
		File capubs = new File(confPath == null || confPath.equals("") ? defaultPath() : confPath, "CAPUBS");
		File[] files = capubs.listFiles();
		X509Certificate ca = null;
		for (int i = 0; files != null && i < files.length && ca == null; i++)
		{
			if (files[i].isFile() && !files[i].getName().endsWith(".crl"))
			{
				try
				{
					byte[] candidateBuf = Files.readAllBytes(files[i].toPath());
					X509Certificate candidate = parse(candidateBuf, candidateBuf.length);
					x509.verify(candidate.getPublicKey());
					ca = candidate;
				} catch (Exception e)
				{
					// 인증서가 아니거나 발급자가 아니다
				}
			}
		}
		if (ca == null)
			return fail(0x01500005, "issuer CA certificate not found", issuer + " in " + capubs.getPath());

		if (option == 0)
			return 0;

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().endsWith(".crl"))
			{
				try
				{
					X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(Files.readAllBytes(files[i].toPath())));
					crl.verify(ca.getPublicKey());
					if (crl.isRevoked(x509))
						return fail(0x01500006, "certificate is revoked", "serial " + x509.getSerialNumber() + " in " + files[i].getPath());
					return 0;
				} catch (Exception e)
				{
					// 다른 CA 의 CRL
				}
			}
		}
		return fail(0x01500002, LDAP_FAIL, "no CRL of " + issuer + " in " + capubs.getPath());
	}

	private boolean hasPolicy(X509Certificate cert, String policyOid)
	{
		if (policyOid == null || policyOid.trim().equals(""))
			return true;
		try
		{
			CertificatePolicies policies = CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(cert.getExtensionValue("2.5.29.32")));
			String[] allowed = policyOid.split("\\|");
			for (PolicyInformation information : policies.getPolicyInformation())
				for (int i = 0; i < allowed.length; i++)
					if (allowed[i].trim().equals(information.getPolicyIdentifier().getId()))
						return true;
		} catch (Exception e)
		{
			// certificatePolicies 가 없다
		}
		return false;
	}

	private String defaultPath()
	{
		return System.getProperty("os.name").toLowerCase().indexOf("windows") > -1 ? "C:\\Program Files\\NPKI\\" : "/usr/local/NPKI/";
	}

	private int fail(int code, String message, String detail)
	{
		errcode = code;
		errmessage = message;
		errdetailmessage = detail;
		return code;
	}

	static X509Certificate parse(byte[] cert, int length) throws CertificateException
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert, 0, length));
	}

	/** Signer 와 Verifier 의 규칙 : sha256WithRSA 로 서명된 인증서는 SHA-256, 그 밖에는 SHA-1. */
	static String signatureName(X509Certificate cert)
	{
		return SHA256_WITH_RSA.equals(cert.getSigAlgOID()) ? "SHA256withRSA" : "SHA1withRSA";
	}
}
