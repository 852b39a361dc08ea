/*
 * Tests TaxUtil's signing entry points with the key pair in src/test/resources/npki and the
 * settings in taxutil.properties. Most tests sign example/invoice.xml, write it to a file and read
 * it back with writeAndRead, then verify it twice: once with TaxUtil.verifyXML and once with
 * Apache xmlsec's XMLSignature, so the result must also be a valid XML-DSig signature. The other
 * TaxUtil test classes import INVOICE, NPKI, settings, text and writeAndRead statically.
 */
package tax.crosscert.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import crosscert.Signer;

public class TaxUtilSignTest
{
	static final String NPKI = "src/test/resources/npki/";
	static final String INVOICE = "example/invoice.xml";

	private TaxUtil taxUtil;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Properties settings() throws Exception
	{
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream("taxutil.properties");
		prop.load(in);
		in.close();
		return prop;
	}

	/** 서명된 문서를 파일로 쓰고 다시 읽는다. */
	static Document writeAndRead(TaxUtil taxUtil, Document signed) throws Exception
	{
		// The file is removed when the JVM exits; reading it back makes verification run on the
		// parsed text rather than on the DOM that was signed.
		File file = File.createTempFile("signed", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(taxUtil.getStringDocument(signed).getBytes("UTF-8"));
		out.close();
		return taxUtil.xmlfileToDocument(file.getPath());
	}

	static String text(Document document, String tag)
	{
		// Returns the text of the first element with this tag, and throws NullPointerException if
		// there is none.
		return document.getElementsByTagName(tag).item(0).getTextContent();
	}

	static String algorithm(Document document, String tag)
	{
		return ((Element) document.getElementsByTagName(tag).item(0)).getAttribute("Algorithm");
	}

	/** TaxUtil 이 검증하고, xmlsec 도 따로 XML-DSig 서명으로 검증한다. */
	private boolean verifies(Document signed) throws Exception
	{
		Document document = writeAndRead(taxUtil, signed);
		// Verifies with option 0 and the test NPKI folder as the path.
		boolean result = taxUtil.verifyXML(document, 0, NPKI);
		// The empty base URI is enough because the signature is checked against the certificate in
		// its own KeyInfo; an xmlsec failure fails the test here, while TaxUtil's result is
		// returned to the caller.
		XMLSignature signature = new XMLSignature((Element) document.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0), "");
		assertTrue("xmlsec rejects the signature", signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate()));
		return result;
	}

	@Before
	public void setUp() throws Exception
	{
		taxUtil = new TaxUtil(settings());
	}

	@Test
	public void signXMLWithSettingsSignsWithSha256AndVerifies() throws Exception
	{
		Document signed = taxUtil.signXML(taxUtil.xmlfileToDocument(INVOICE));

		// The certificate named in the settings gives rsa-sha256.
		assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", algorithm(signed, "ds:SignatureMethod"));
		// Confirms that the Korean text survives signing unchanged.
		assertEquals("테스트 세금계산서", text(signed, "DescriptionText"));
		assertTrue(verifies(signed));
	}

	@Test
	public void signXMLWithPathAndPasswordVerifies() throws Exception
	{
		Properties prop = settings();
		// Wrong path and password in the settings mean this can succeed only if the path and
		// password passed to signXML take precedence.
		prop.setProperty("send_cert_path", "nowhere/");
		prop.setProperty("send_cert_password", "wrong");
		taxUtil = new TaxUtil(prop);

		assertTrue(verifies(taxUtil.signXML(taxUtil.xmlfileToDocument(INVOICE), NPKI, "taxutil123")));
	}

	@Test
	public void signXML2WithNamedFilesVerifies() throws Exception
	{
		// signXML2 takes the certificate and key files by name instead of a folder.
		assertTrue(verifies(taxUtil.signXML2(taxUtil.xmlfileToDocument(INVOICE), NPKI + "signCert.der", NPKI + "signPri.key", "taxutil123")));
	}

	@Test
	public void sha1CertificateSignsWithRsaSha1AndVerifies() throws Exception
	{
		// sha1Cert.der is not signed with sha256WithRSA, so both the signature method and the
		// digest method must fall back to SHA-1.
		Document signed = taxUtil.signXML2(taxUtil.xmlfileToDocument(INVOICE), NPKI + "sha1Cert.der", NPKI + "signPri.key", "taxutil123");

		assertEquals("http://www.w3.org/2000/09/xmldsig#rsa-sha1", algorithm(signed, "ds:SignatureMethod"));
		assertEquals("http://www.w3.org/2000/09/xmldsig#sha1", algorithm(signed, "ds:DigestMethod"));
		assertTrue(verifies(signed));
	}

	@Test
	public void makeSignatureThenAddSignatureVerifies() throws Exception
	{
		Document document = taxUtil.xmlfileToDocument(INVOICE);
		byte[] cert = readAll(NPKI + "signCert.der");
		byte[] key = readAll(NPKI + "signPri.key");

		// The file is deleted first, so the assertion below checks only what makeSignature does.
		new File("d:\\signedinfo.txt").delete();

		// The two-step path: makeSignature returns the bytes to be signed, the test signs them
		// with Signer itself, and addSignature takes the raw signature encoded as Base64.
		byte[] signedInfo = taxUtil.makeSignature(document, cert);
		assertFalse("signed data left in a fixed file", new File("d:\\signedinfo.txt").exists());
		Signer signer = new Signer();
		// 0 is Signer's success code.
		assertEquals(0, signer.GetSignedDataP1Ex(cert, cert.length, key, key.length, "taxutil123", signedInfo, signedInfo.length));

		assertTrue(verifies(taxUtil.addSignature(document, java.util.Base64.getEncoder().encodeToString(signer.signedbuf))));
	}

	@Test
	public void getRandomAfterSigningGivesTheKeysR() throws Exception
	{
		taxUtil.signXML(taxUtil.xmlfileToDocument(INVOICE));

		// After signXML, getRandom gives the R value stored in the test key, compared as bytes
		// decoded from hex.
		assertArrayEquals(TaxUtil.ascii2binary("c2d07049c647af2976ec0cc54a25e3fb3f280284"), taxUtil.getRandom());
	}

	@Test
	public void changedInvoiceDoesNotVerify() throws Exception
	{
		String signed = taxUtil.getStringDocument(taxUtil.signXML(taxUtil.xmlfileToDocument(INVOICE)));

		// The surrounding angle brackets make the replacement hit only the PurposeCode text, so a
		// single changed value must make verification fail.
		assertFalse(taxUtil.verifyXML(taxUtil.getDocumentXmlData(signed.replace("<PurposeCode>02<", "<PurposeCode>01<")), 0, NPKI));
	}

	@Test
	public void wrongPasswordSetsTheErrorAndGivesNoDocument() throws Exception
	{
		// A wrong password gives null instead of a document, and leaves a non-zero error code and
		// a message mentioning the password.
		assertNull(taxUtil.signXML(taxUtil.xmlfileToDocument(INVOICE), NPKI, "wrong"));
		assertTrue(taxUtil.getError_code() != 0);
		assertTrue(taxUtil.getError_msg().indexOf("password") > -1);
		assertNull(taxUtil.signXML2(taxUtil.xmlfileToDocument(INVOICE), NPKI + "signCert.der", NPKI + "signPri.key", "wrong"));
	}

	@Test
	public void missingKeyFileIsThrownNotSignedEmpty() throws Exception
	{
		File dir = folder.getRoot();
		// Only the certificate is copied, so the folder has no key file; signing must throw
		// FileNotFoundException instead of returning a document.
		Files.copy(new File(NPKI + "signCert.der").toPath(), new File(dir, "signCert.der").toPath());
		try
		{
			taxUtil.signXML(taxUtil.xmlfileToDocument(INVOICE), dir.getPath() + "/", "taxutil123");
			fail("signXML gave a document without its key");
		} catch (FileNotFoundException e)
		{
		}
		try
		{
			taxUtil.signXML2(taxUtil.xmlfileToDocument(INVOICE), NPKI + "signCert.der", dir.getPath() + "/signPri.key", "taxutil123");
			fail("signXML2 gave a document without its key");
		} catch (FileNotFoundException e)
		{
		}
	}

	static byte[] readAll(String path) throws Exception
	{
		return Files.readAllBytes(new File(path).toPath());
	}
}
