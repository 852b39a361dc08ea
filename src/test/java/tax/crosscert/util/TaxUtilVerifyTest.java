/*
 * Tests TaxUtil's verification entry points and the error codes each failure leaves behind. Before
 * the class runs, CA.der and CA.crl are copied into /usr/local/NPKI/CAPUBS, the folder used when
 * no path is given. Each test signs the invoice with signXML2, using the chosen certificate and
 * signPri.key, and reads it back through a file. A fresh TaxUtil then verifies it, and the test
 * checks getError_code and getError_msg.
 */
package tax.crosscert.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tax.crosscert.util.TaxUtilSignTest.INVOICE;
import static tax.crosscert.util.TaxUtilSignTest.NPKI;
import static tax.crosscert.util.TaxUtilSignTest.settings;
import static tax.crosscert.util.TaxUtilSignTest.writeAndRead;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import tax.crosscert.tax.ErrorCode;

public class TaxUtilVerifyTest
{
	/** conf path 가 없을 때의 NPKI 기본 폴더 (TaxUtil.verify_Retry, NetStats 도 이곳을 쓴다). */
	private static final File CAPUBS = new File("/usr/local/NPKI/CAPUBS");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void installTheCa() throws Exception
	{
		CAPUBS.mkdirs();
		copy("CA.der");
		copy("CA.crl");
	}

	private static void copy(String name) throws Exception
	{
		// REPLACE_EXISTING lets reruns, and the restore after the CRL test, overwrite files
		// already there.
		Files.copy(new File(NPKI + "CAPUBS/" + name).toPath(), new File(CAPUBS, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static TaxUtil taxUtil(String policyOid) throws Exception
	{
		Properties prop = settings();
		// Replaces the allowed policy list in the settings with this single OID.
		prop.setProperty("policy_oid", policyOid);
		return new TaxUtil(prop);
	}

	private static Document signed(String cert) throws Exception
	{
		TaxUtil signer = new TaxUtil(settings());
		return writeAndRead(signer, signer.signXML2(signer.xmlfileToDocument(INVOICE), NPKI + cert, NPKI + "signPri.key", "taxutil123"));
	}

	private static int logCount()
	{
		String[] logs = new File(CAPUBS, "log").list();
		// list() gives null while the log folder does not yet exist, which counts as 0.
		return logs == null ? 0 : logs.length;
	}

	private static void assertError(TaxUtil taxUtil, int code, String message)
	{
		assertEquals(code, taxUtil.getError_code());
		// The full message is passed as the assertion text, so a failure shows it.
		assertTrue(taxUtil.getError_msg(), taxUtil.getError_msg().indexOf(message) > -1);
	}

	@Test
	public void everyEntryPointAcceptsASignedInvoice() throws Exception
	{
		Document document = signed("signCert.der");
		TaxUtil taxUtil = new TaxUtil(settings());

		assertTrue(taxUtil.verifyXML(document));
		assertTrue(taxUtil.verifyXML(document, 1));
		assertTrue(taxUtil.verifyXML(document, 1, NPKI));
		assertTrue(taxUtil.verifyXML(document, NPKI));
		assertTrue(taxUtil.verifyXML2(document, 0));
		assertTrue(taxUtil.verifyXML_Retry(document, 1));
		// The signer certificate is signed with sha256WithRSA, and a successful verification
		// leaves error code 0.
		assertEquals("1.2.840.113549.1.1.11", taxUtil.getCertificate().signatureAlgId);
		assertEquals(0, taxUtil.getError_code());
	}

	@Test
	public void retryPassesAtTheFirstTryWhenTheCrlIsThere() throws Exception
	{
		int logs = logCount();

		assertTrue(new TaxUtil(settings()).verifyXML_Retry(signed("signCert.der"), 1));
		// An unchanged log count shows that no netstat report was written when the first try
		// passed.
		assertEquals(logs, logCount());
	}

	@Test
	public void retryWithoutTheCrlTriesThreeTimesLogsNetstatAndFails() throws Exception
	{
		Document document = signed("signCert.der");
		TaxUtil taxUtil = new TaxUtil(settings());
		int logs = logCount();
		// Without the CRL, revocation cannot be checked; the finally restores the file so later
		// tests still find it.
		new File(CAPUBS, "CA.crl").delete();
		try
		{
			assertFalse(taxUtil.verifyXML_Retry(document, 1));
		} finally
		{
			copy("CA.crl");
		}
		// One netstat report per try: three tries add 3 logs, and the last error is the LDAP
		// failure code.
		assertEquals(logs + 3, logCount());
		assertError(taxUtil, 0x01500002, "ldap_simple_bind_s Fail");
	}

	@Test
	public void retryRejectsARevokedSigner() throws Exception
	{
		TaxUtil taxUtil = new TaxUtil(settings());

		assertFalse(taxUtil.verifyXML_Retry(signed("revokedCert.der"), 1));
		assertError(taxUtil, 0x01500006, "revoked");
	}

	@Test
	public void certificateFailuresSetTheError() throws Exception
	{
		Document document = signed("signCert.der");
		// An empty CAPUBS folder under the temporary root, passed as the path below, holds no
		// issuer certificate.
		folder.newFolder("CAPUBS");

		TaxUtil noIssuer = new TaxUtil(settings());
		assertFalse(noIssuer.verifyXML(document, 0, folder.getRoot().getPath()));
		assertError(noIssuer, 0x01500005, "issuer CA certificate not found");

		// A policy OID the test expects the signer certificate not to carry.
		TaxUtil otherPolicy = taxUtil("1.2.410.200004.5.4.1.1");
		assertFalse(otherPolicy.verifyXML(document, 0, NPKI));
		assertError(otherPolicy, 0x01500004, "policy");

		TaxUtil revoked = new TaxUtil(settings());
		// Option 1 makes the check include revocation, so revokedCert.der must be rejected.
		assertFalse(revoked.verifyXML(signed("revokedCert.der"), 1, NPKI));
		assertError(revoked, 0x01500006, "revoked");
	}

	@Test
	public void alteredSignatureValueFailsInTheVerifierWithItsErrorText() throws Exception
	{
		Document document = signed("signCert.der");
		org.w3c.dom.Node value = document.getElementsByTagName("ds:SignatureValue").item(0).getFirstChild();
		String text = value.getNodeValue();
		TaxUtil taxUtil = new TaxUtil(settings());

		// The '!' is not a Base64 character, so verification fails before the Verifier runs and
		// the error code stays 0.
		value.setNodeValue(text.substring(0, 10) + "!" + text.substring(10));
		assertFalse(taxUtil.verifyXML(document, 0, NPKI));
		assertEquals("not base64: fails before the Verifier", 0, taxUtil.getError_code());

		// Swapping one letter keeps the text valid Base64 but changes the signature bytes, so the
		// Verifier itself rejects it.
		value.setNodeValue(text.substring(0, 10) + (text.charAt(10) == 'A' ? 'B' : 'A') + text.substring(11));
		assertFalse(taxUtil.verifyXML(document, 0, NPKI));
		assertError(taxUtil, 0x01400001, "signdata is not valid!");
		// 20971521 is 0x01400001 written in decimal.
		assertEquals("[error code : 20971521] The signature does not match the signed data", ErrorCode.getErrorString(taxUtil.getError_code()));
	}
}
