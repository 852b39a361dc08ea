/*
 * Signs tax-invoice XML with an enveloped XML signature and verifies such signatures, combining
 * the Apache XML Security transforms with the native Hash, Signer, Verifier and Certificate
 * classes. Signing picks SHA-1 or SHA-256 from the signer certificate and inserts a ds:Signature
 * before TaxInvoiceDocument inside TaxInvoice. It then fills ds:DigestValue with a hash of the
 * canonicalized, XPath-filtered document and signs the canonical ds:SignedInfo into
 * ds:SignatureValue. Verification recomputes that digest from the document's own ds:XPath and
 * embedded certificate, checks the signature over SignedInfo, then validates the certificate
 * against policy_oid. Settings come from a Properties object, and failures are reported through
 * error_code and error_msg. Static helpers escape XML text and measure or cut strings by display
 * width.
 */
package tax.crosscert.util;

import crosscert.Base64;
import crosscert.Certificate;
import crosscert.Hash;
import crosscert.PrivateKey;
import crosscert.Signer;
import crosscert.Verifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances hold mutable results (error fields, SignedData, sPrifilebuf, CCertificate) that each
 * signing or verification call overwrites, so read them right after the call that produced them.
 */
public class TaxUtil {
	/**
	 * Read only through GetConfPath, which turns null or empty into an empty string; verify_Retry
	 * then falls back to its OS default directory.
	 */
	private String m_ConfPath;

	/**
	 * Batch counters kept only for callers; MAX_CNT starts as the size of originXmlArrayList when
	 * the list constructor is used and stays 0 otherwise.
	 */
	private int count = 0;
	private int MAX_CNT = 0;

	/**
	 * Private key file bytes left behind by the last sign or sign2 call; getRandom reads them, so
	 * it only works after a signing call.
	 */
	private byte[] sPrifilebuf;
	private int sNPrilen = 0;

	/**
	 * Used as a directory prefix: "signCert.der" and "signPri.key" are appended by plain
	 * concatenation, so the value must end with a path separator.
	 */
	private String send_cert_path;
	private String sendCertPassword;
	private String recv_cert_path;
	/**
	 * Documents supplied by the caller; the class only stores and returns this list and uses its
	 * size for MAX_CNT.
	 */
	private ArrayList originXmlArrayList;
	private String license;
	/**
	 * Base64 text of the last signature produced by sign or sign2; it is reset to null at the
	 * start of each signing call, so it stays null after a failure.
	 */
	private String SignedData;
	
	/**
	 * Written both as the XPath transform expression and as the text of ds:XPath during signing,
	 * so a verifier later reads the same query back from the document.
	 */
	private String  xpath_query;
	/**
	 * Passed as the policy argument to every ValidateCert call in the verify methods.
	 */
	private String  policy_oid;
	private String  reference_cid;
	/**
	 * Validation option used only by verifyXML(Document); the other verifyXML overloads take the
	 * option as an argument or fix it.
	 */
	private int verify_option;

	/**
	 * Set by failed signing and by failed signature or certificate checks, but never cleared on
	 * success, so a value may come from an earlier call.
	 */
	private int error_code = 0;
	private String error_msg = "";
	
	/**
	 * Bound to the kec prefix for verification XPath queries and stripped as a literal xmlns:kec
	 * attribute when documents are serialized by getStringDocument(Document).
	 */
	private final String kecNameSpace = "urn:kr:or:kec:standard:Tax:ReusableAggregateBusinessInformationEntitySchemaModule:1:0";
	/**
	 * Replaced by a new certificate object on every verification that gets past the signature
	 * check; getCertificate returns it even when validation failed.
	 */
	private  Certificate CCertificate = null;
	
	/**
	 * Targets of XmlToString: each element it visits adds a new two-slot array to arrayList.
	 */
	private ArrayList arrayList = null;
	private String resultArrayStr[] = null;
	private final int HS_ALGID_SHA1 = 2;   // sha1 알고리즘
	private final int HS_ALGID_SHA256 = 3; // sha256 알고리즘
	
	/**
	 * Use this constructor when a batch of documents is handed over; MAX_CNT is taken from the
	 * list size before properties are read.
	 */
	public TaxUtil(ArrayList originXmlArrayList, Properties prop) throws Exception {
		// Registers the algorithm, transform and canonicalizer URIs that the signing and
		// verification methods later look up by name, so it must run before any of them.
		Init.init();
		this.originXmlArrayList = originXmlArrayList;
		MAX_CNT = originXmlArrayList.size();
		setProperties(prop);
	}
	
	/**
	 * Same setup as the list constructor, leaving originXmlArrayList null and MAX_CNT at 0.
	 */
	public TaxUtil(Properties prop) throws Exception {
		Init.init();		
		setProperties(prop);
	}
	
	/**
	 * Each key defaults to an empty string and is trimmed, so absent keys become "" rather than
	 * null.
	 */
	private void setProperties(Properties prop) throws Exception {
		xpath_query = krStr(prop.getProperty("xpath_query", "").trim());
		policy_oid = krStr(prop.getProperty("policy_oid", "").trim());
		send_cert_path = krStr(prop.getProperty("send_cert_path", "").trim());
		sendCertPassword = krStr(prop.getProperty("send_cert_password", "").trim());
		reference_cid = krStr(prop.getProperty("reference_cid", "").trim());
		recv_cert_path = krStr(prop.getProperty("recv_cert_path", "").trim());    
		license = krStr(prop.getProperty("license", "").trim());
		// verify_option must be present and numeric: its empty default makes Integer.parseInt
		// throw NumberFormatException, which aborts the constructor.
		verify_option = Integer.parseInt(krStr(prop.getProperty("verify_option", "").trim()));
	}
	
	/**
	 * flag 1 selects HS_ALGID_SHA1 and flag 2 selects HS_ALGID_SHA256; any other flag leaves the
	 * Hash object's own default algorithm. Returns "" when GetHash reports a nonzero code,
	 * otherwise the result buffer turned into text with the platform charset.
	 */
	private String getHash(byte[] envelopedbuf, int flag) {
		Hash hash = new Hash();
		int nRet = 0;
		String strHashValue = "";

		if(flag==1){		
			hash.SetHashAlgorithm(HS_ALGID_SHA1);
		}else if(flag==2){
			hash.SetHashAlgorithm(HS_ALGID_SHA256);
		}
		// The whole buffer is hashed; the resulting text is what signing writes into
		// ds:DigestValue and what verifyXML compares against it.
		nRet = hash.GetHash(envelopedbuf, envelopedbuf.length);
		if (nRet == 0) {
			strHashValue = new String(hash.contentbuf);
		}

		return strHashValue;
	}
	
	/**
	 * Returns null when the library reports a nonzero code; sign and sign2 wrap the result in a
	 * String directly.
	 */
	private byte[] Base64Encode(byte[] content) {
		Base64 base64 = new Base64();
		int nRet = base64.Encode(content, content.length);
		if (nRet == 0) {
			return base64.contentbuf;
		}
		return null;
	}
	
	/**
	 * Returns null on a nonzero code; the verify methods test for null to reject bad signature or
	 * certificate text.
	 */
	private byte[] Base64Decode(byte[] content) {
		Base64 base64 = new Base64();
		int nRet = base64.Decode(content, content.length);
		if (nRet == 0) {
			return base64.contentbuf;
		}
		return null;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with a single read; a missing file throws
	 * FileNotFoundException to the caller.
	 */
	private byte[] readFile(String filename) throws Exception {
		byte[] sFilebuf = null;
		FileInputStream fis = new FileInputStream(new File(filename));

		int sNlen = fis.available();
		sFilebuf = new byte[sNlen];
		fis.read(sFilebuf);
		
		fis.close();

		return sFilebuf;
	}
	
	/**
	 * Returns its input unchanged; setProperties passes every property through it.
	 */
	public String krStr(String input)throws Exception{
		return input;
	}

	/**
	 * Null or empty input yields null rather than "". Each byte becomes exactly two lowercase hex
	 * digits.
	 */
	private String ByteArrayTohex(byte[] ba) {
		if ((ba == null) || (ba.length == 0)) {
			return null;
		}

		StringBuffer sb = new StringBuffer(ba.length * 2);

		for (int x = 0; x < ba.length; x++) {
			// Prefixing "0" and keeping the last two characters pads small values: byte 5 gives
			// "05" and stays "05", byte -1 is masked to 255, giving "0ff" and then "ff".
			String hexNumber = new StringBuffer("0").append(
					Integer.toHexString(0xFF & ba[x])).toString();
			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}

		return sb.toString();
	}

	/**
	 * Converts hex text to bytes, two characters per byte, accepting either letter case; for
	 * example "1aF0" gives {0x1A, 0xF0}. An odd trailing character is ignored because the loop
	 * runs size/2 times, and any non-hex character throws java.lang.Error rather than an
	 * Exception.
	 */
	public static byte[] ascii2binary(String str) {
		if (str == null)
			return null;
		int size = str.length();
		byte[] buf = new byte[size / 2];
		byte[] p = str.getBytes();

		for (int i = 0; i < size / 2; i++) {
			int j = i * 2;
			byte v = 0;
			// The first character of each pair is the high nibble: '1' gives 1 << 4 = 16, and then
			// 'a' adds 10 for 26, which is 0x1A.
			if ((p[j] >= '0') && (p[j] <= '9')) {
				v = (byte) (((p[j] - '0') << 4));
			} else if ((p[j] >= 'a') && (p[j] <= 'f')) {
				v = (byte) (((p[j] - 'a' + 10) << 4));
			} else if ((p[j] >= 'A') && (p[j] <= 'F')) {
				v = (byte) (((p[j] - 'A' + 10) << 4));
			} else {
				throw new Error(new StringBuffer("BAD format :").append(str)
						.toString());
			}

			// The second character is added as the low nibble to the value built from the first.
			if ((p[j + 1] >= '0') && (p[j + 1] <= '9')) {
				v = (byte) ((v + p[j + 1]) - '0');
			} else if ((p[j + 1] >= 'a') && (p[j + 1] <= 'f')) {
				v = (byte) ((v + (p[j + 1] - 'a' + 10)));
			} else if ((p[j + 1] >= 'A') && (p[j + 1] <= 'F')) {
				v = (byte) ((v + p[j + 1] - 'A' + 10));
			} else {
				throw new Error(new StringBuffer("BAD format :").append(str)
						.toString());
			}
			buf[i] = v;
		}
		return buf;
	}

	/**
	 * Reads the whole file and returns UTF-8 bytes: input that UTFUtil.isUTF8 accepts is returned
	 * as is, and other input is decoded with the platform charset and re-encoded as UTF-8. Returns
	 * null for files longer than Integer.MAX_VALUE or when the conversion throws.
	 */
	private byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		long length = file.length();

		// A byte array is indexed by int, so larger files cannot be held; this case returns null
		// before any read.
		if (length > Integer.MAX_VALUE) {
			System.err.println("File is too large to process");
			return null;
		}

		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;

		// read may return fewer bytes than asked, so offset advances by each partial count until
		// the array is full or read returns -1 at end of file.
		while ((offset < bytes.length)
				&& ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)) {
			offset += numRead;
		}

		// Reaching end of file before the length reported by file.length() means the file shrank
		// during the read, which is reported as an IOException.
		if (offset < bytes.length) {
			throw new IOException(new StringBuffer(
					"Could not completely read file ").append(file.getName())
					.toString());
		}
		is.close();
		
		// Both branches return UTF-8 bytes, which getDocumentXmlData and xmlfileToDocument feed to
		// the parser.
		try {
			if (UTFUtil.isUTF8(bytes, 0, bytes.length)) {
				return bytes;
			}else
				return (new String(bytes).getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Walks only the direct element children of node, without recursing. For each child it stores
	 * "[parentsName] childName" and the concatenated node values of that child's own children, so
	 * a child holding just text "100" under parent "Item" gives {"[Item] Amount", "100"}.
	 */
	private void XmlToString(Node node, String parentsName) {
		if (node.hasChildNodes()) {
			NodeList tmpList = node.getChildNodes();
			for (int i = 0; i < tmpList.getLength(); i++) {
				if (tmpList.item(i).getNodeType() == Node.ELEMENT_NODE) {

					// A fresh array per element is required because the array itself is stored in
					// the list; reusing one array would make every list entry show the last
					// element.
					resultArrayStr = new String[2];

					resultArrayStr[0] = new StringBuffer("[").append(
							parentsName).append("] ").append(
							tmpList.item(i).getNodeName()).toString();

					NodeList strNodeList = tmpList.item(i).getChildNodes();

					String strValue = "";
					Node child = null;

					for (int j = 0; j < strNodeList.getLength(); j++) {
						child = strNodeList.item(j);

						strValue += child.getNodeValue();
					}

					resultArrayStr[1] = strValue;

					arrayList.add(resultArrayStr);
				}
			}
		} else
			return;
	}

	/**
	 * Parses a tax-invoice file through getBytesFromFile, so the parser always receives UTF-8
	 * bytes; validation errors are routed to IgnoreAllErrorHandler.
	 */
	public Document xmlfileToDocument(String filename) throws Exception {
		byte[] fileBytes = getBytesFromFile(new File(filename));

		Document document = null;

		DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory
				.newInstance();
		// Namespace awareness is needed for the ds and kec prefixes that canonicalization and the
		// XPath transform resolve.
		documentbuilderfactory.setNamespaceAware(true);
		// With validation on, errors go to IgnoreAllErrorHandler, so validation problems do not
		// stop parsing.
		documentbuilderfactory.setValidating(true);
		// 외부 엔티티 로딩 차단
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder documentbuilder = documentbuilderfactory
				.newDocumentBuilder();
		documentbuilder.setErrorHandler(new IgnoreAllErrorHandler());
		document = documentbuilder.parse(new ByteArrayInputStream(fileBytes));

		return document;
	}

	/**
	 * Stores the path and password in fields before signing, so they also serve later calls such
	 * as getRandom.
	 */
	public Document signXML(Document document, String send_cert_path,
			String send_cert_password) throws Exception {
		this.send_cert_path = send_cert_path;
		this.sendCertPassword = send_cert_password;

		return signXML(document);
	}

	/**
	 * Preconditions: the document has a TaxInvoice element with a TaxInvoiceDocument child, and
	 * send_cert_path holds signCert.der and signPri.key. The result is a freshly parsed document;
	 * it is null when the signer fails, with error_code and error_msg set.
	 */
	public Document signXML(Document document) throws Exception {
		// getAlgorithm returns 2 for a SHA-256 signed certificate and 1 otherwise, and this flag
		// drives the signature URI, digest URI and hash below.
		int flag = getAlgorithm(readFile(send_cert_path + "signCert.der"));
		// originDocument refers to the same DOM as document, not a copy, so the signature inserted
		// below is also in originDocument.
		Document originDocument = document;
		NodeList originNodelist = originDocument.getElementsByTagName("TaxInvoice");
		Node originNode = originNodelist.item(0);

		// C14N without comments is declared for SignedInfo, matching the canonicalizer used later
		// by signOriginal.
		Element canonElem = XMLUtils.createElementInSignatureSpace(document,
				"CanonicalizationMethod");

		canonElem.setAttributeNS(null, "Algorithm",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

		SignatureAlgorithm signatureAlgorithm = null;
		// Because getAlgorithm only returns 1 or 2, exactly one of these branches runs and
		// signatureAlgorithm is set.
		if(flag==1){			
			signatureAlgorithm = new SignatureAlgorithm(document,"http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		}else if(flag==2){
			signatureAlgorithm = new SignatureAlgorithm(document, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		}

		// Only the first TaxInvoice and TaxInvoiceDocument in document order are used.
		NodeList nodelist = document.getElementsByTagName("TaxInvoice");

		NodeList nodelist2 = document.getElementsByTagName("TaxInvoiceDocument");

		Node TaxInvoiceNode = nodelist.item(0);
		Node TaxInvoiceDocumentNode = nodelist2.item(0);

		FileInputStream fis = new FileInputStream(send_cert_path + "signCert.der");

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		java.security.cert.Certificate certificate = cf.generateCertificate(fis);

		// A non-X.509 result is only reported; the cast below then throws ClassCastException.
		if (!(certificate instanceof X509Certificate)) {
			System.out.println("Not an X.509 certificate");
		}

		X509Certificate cert = (X509Certificate) certificate;

		fis.close();
		// A null base URI is passed; the new ds:Signature element is created empty and attached
		// below.
		XMLSignature xmlsignature = new XMLSignature(document, null, signatureAlgorithm.getElement(), canonElem);
		// Places ds:Signature just before TaxInvoiceDocument inside TaxInvoice; if
		// TaxInvoiceDocument were missing, DOM insertBefore with a null reference would append it
		// at the end.
		TaxInvoiceNode.insertBefore(xmlsignature.getElement(),TaxInvoiceDocumentNode);

		// Transform order matters: the document is canonicalized first and then filtered by the
		// XPath expression, and the verifier rebuilds the same chain in getXPathResult.
		Transforms transforms = new Transforms(document);

		XPathContainer xPathContainer = new XPathContainer(document);
		xPathContainer.setXPath(xpath_query);

		// The reference URI "" below selects the whole document, so these transforms decide which
		// nodes are digested.
		transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

		transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xPathContainer.getElementPlusReturns());

		// The DigestMethod URI written into the reference follows the same flag as the signature
		// algorithm.
		if(flag==1){		
			xmlsignature.addDocument("", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
		}else if(flag==2){
			xmlsignature.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
		}
		// Both the public key and the full certificate are put into KeyInfo; verifyXML later reads
		// the certificate back from ds:X509Certificate.
		xmlsignature.addKeyInfo(cert.getPublicKey());
		xmlsignature.addKeyInfo(cert);

		// The digest is computed here rather than by the library: the canonical text with an XML
		// declaration is run through the transforms and hashed with the native Hash. The new
		// signature is already in the tree at this point, so xpath_query decides whether it feeds
		// the digest.
		XMLSignatureInput input = new XMLSignatureInput(getStringDocument(document, true).getBytes("UTF-8"));
		XMLSignatureInput xpathResultIn = transforms.performTransforms(input);

		// The digest uses the same flag as the signature, so a SHA-256 certificate gives a SHA-256
		// digest.
		String strHashValue = getHash(xpathResultIn.getBytes(), flag);
		// Takes the first ds:DigestValue by qualified tag name and appends the text computed
		// above.
		Node digestValueNode = document.getElementsByTagName("ds:DigestValue").item(0);
		digestValueNode.appendChild(document.createTextNode(strHashValue));

		// Overwrites the ds:XPath text with xpath_query, so the stored query is exactly the one
		// whose output was hashed.
		Node xpathNode = document.getElementsByTagName("ds:XPath").item(0);
		Node textNode = xpathNode.getFirstChild();
		textNode.setNodeValue(xpath_query);

		// sign canonicalizes ds:SignedInfo, which now holds the digest, signs it with the key from
		// send_cert_path and fills ds:SignatureValue.
		document = sign(document,
				"//ds:Signature/ds:SignedInfo",sendCertPassword);
		if (document == null)
			return null;

		// Copies the signed ds:Signature into originDocument and replaces the one there; because
		// both variables share one DOM, the net effect is a deep copy of the same node.
		Node ds_signature = document.getElementsByTagName("ds:Signature").item(0);
		Node origin_ds_signature = originDocument.getElementsByTagName("ds:Signature").item(0);

		originNode.replaceChild(originDocument.importNode(ds_signature, true), origin_ds_signature);

		// getStringDocument(Document) strips the kec namespace declaration and re-serializes
		// before the line-break removal below.
		String str2 = getStringDocument(originDocument);
		// Removes the CRLF between the closing signature tag and TaxInvoiceDocument, so
		// "</ds:Signature>\r\n<TaxInvoiceDocument>" becomes "</ds:Signature><TaxInvoiceDocument>".
		str2 = str2.replaceAll("</ds:Signature>\r\n<TaxInvoiceDocument>",
				"</ds:Signature><TaxInvoiceDocument>");

		// The returned document is a new parse of the adjusted text, not the DOM that was passed
		// in.
		originDocument = getDocumentXmlData(str2);

		return originDocument;
	}

	/**
	 * Same steps as signXML, with the certificate and key given as full file paths instead of
	 * names under send_cert_path; the password is not stored, so getRandom still uses
	 * sendCertPassword.
	 */
	public Document signXML2(Document document, String CertPath,
			String PrikeyPath, String CertPassword) throws Exception {

		// Here the algorithm comes from the certificate at CertPath, and the same file is later
		// read for KeyInfo and for signing.
		int flag = getAlgorithm(readFile(CertPath));

		Document originDocument = document;
		NodeList originNodelist = originDocument.getElementsByTagName("TaxInvoice");
		Node originNode = originNodelist.item(0);

		Element canonElem = XMLUtils.createElementInSignatureSpace(document,"CanonicalizationMethod");

		canonElem.setAttributeNS(null, "Algorithm","http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

		SignatureAlgorithm signatureAlgorithm = null;
		if(flag==1){			
			signatureAlgorithm = new SignatureAlgorithm(document, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		}else if(flag==2){
			signatureAlgorithm = new SignatureAlgorithm(document, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");	
		}

		NodeList nodelist = document.getElementsByTagName("TaxInvoice");
		NodeList nodelist2 = document.getElementsByTagName("TaxInvoiceDocument");

		Node TaxInvoiceNode = nodelist.item(0);
		Node TaxInvoiceDocumentNode = nodelist2.item(0);

		FileInputStream fis = new FileInputStream(CertPath);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		java.security.cert.Certificate certificate = cf.generateCertificate(fis);

		if (!(certificate instanceof X509Certificate)) {
			System.out.println("Not an X.509 certificate");
		}

		X509Certificate cert = (X509Certificate) certificate;

		fis.close();

		XMLSignature xmlsignature = new XMLSignature(document, null, signatureAlgorithm.getElement(),canonElem);

		TaxInvoiceNode.insertBefore(xmlsignature.getElement(),TaxInvoiceDocumentNode);

		Transforms transforms = new Transforms(document);

		XPathContainer xPathContainer = new XPathContainer(document);
		xPathContainer.setXPath(xpath_query);

		transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

		transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xPathContainer.getElementPlusReturns());

		if(flag==1){		
			xmlsignature.addDocument("", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
		}else if(flag==2){
			xmlsignature.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
		}
		xmlsignature.addKeyInfo(cert.getPublicKey());
		xmlsignature.addKeyInfo(cert);

		XMLSignatureInput input = new XMLSignatureInput(getStringDocument(document, true).getBytes("UTF-8"));
		XMLSignatureInput xpathResultIn = transforms.performTransforms(input);

		String strHashValue = getHash(xpathResultIn.getBytes(), flag);
		Node digestValueNode = document.getElementsByTagName("ds:DigestValue").item(0);
		digestValueNode.appendChild(document.createTextNode(strHashValue));

		Node xpathNode = document.getElementsByTagName("ds:XPath").item(0);
		Node textNode = xpathNode.getFirstChild();
		textNode.setNodeValue(xpath_query);

		// sign2 reads the key and certificate from the given paths rather than from
		// send_cert_path.
		document = sign2(document,"//ds:Signature/ds:SignedInfo", CertPath, PrikeyPath,CertPassword);
		if (document == null)
			return null;

		Node ds_signature = document.getElementsByTagName("ds:Signature").item(0);
		Node origin_ds_signature = originDocument.getElementsByTagName("ds:Signature").item(0);

		originNode.replaceChild(originDocument.importNode(ds_signature, true),origin_ds_signature);

		String str2 = getStringDocument(originDocument);
		str2 = str2.replaceAll("</ds:Signature>\r\n<TaxInvoiceDocument>","</ds:Signature><TaxInvoiceDocument>");

		originDocument = getDocumentXmlData(str2);

		return originDocument;
	}
	
	/**
	 * Serializes with an identity Transformer and indentation off, so no whitespace is added
	 * between elements.
	 */
	private String documentToString(Document document) throws TransformerException {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		DOMSource source = new DOMSource(document);
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		// Indentation off keeps element boundaries as they are, which the CRLF replacement in
		// signXML and addSignature depends on.
		transformer.setOutputProperty("indent", "no");
		transformer.transform(source, result);

		return sw.toString();
	}

	/**
	 * Parses text after encoding it as UTF-8, with the same namespace, validation and entity
	 * settings as xmlfileToDocument.
	 */
	public Document getDocumentXmlData(String xmlData) throws Exception {
		Document document = null;

		DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
		documentbuilderfactory.setNamespaceAware(true);
		documentbuilderfactory.setValidating(true);
		// 외부 엔티티 로딩 차단
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
		documentbuilder.setErrorHandler(new IgnoreAllErrorHandler());
		// Encoding to UTF-8 bytes here matches the declaration added by
		// getStringDocument(document, true).
		document = documentbuilder.parse(new ByteArrayInputStream(xmlData.getBytes("UTF-8")));

		return document;
	}

	/**
	 * With flagC14 true, the result is an XML declaration plus CRLF followed by the inclusive C14N
	 * form of the whole document; with false, it is a plain serialization.
	 */
	public String getStringDocument(Document document, boolean flagC14)throws Exception {

		if (flagC14) {
			String strXML = null;
			Canonicalizer c14n;
			try {
				// Starting with the declaration means that if canonicalization throws, the
				// exception is printed and only this declaration text is returned.
				strXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
				c14n = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
				strXML += new String(c14n.canonicalizeSubtree(document), "UTF-8");
			}catch (CanonicalizationException e) {
				e.printStackTrace();
			}catch (InvalidCanonicalizerException e) {
				e.printStackTrace();
			}
			// Signing and verification both build their transform input from this output, so they
			// see identical bytes for identical trees.
			return strXML;			
		} else{
			return documentToString(document);
		}
	}

	/**
	 * Serializes, deletes every literal ` xmlns:kec="…"` attribute for kecNameSpace, reparses and
	 * serializes again. Only the exact form with one leading space and double quotes is removed.
	 */
	public String getStringDocument(Document document) throws Exception {
		String str = getStringDocument(document, false);
		// replaceAll treats its first argument as a regex; the namespace text contains colons
		// only, so it matches literally.
		str = str.replaceAll(
				" xmlns:kec=\"" + kecNameSpace + "\"", "");

		// Reparsing turns the edited text back into a DOM so the second serialization is
		// normalized.
		document = getDocumentXmlData(str);

		return documentToString(document);
	}

	/**
	 * Produces the bytes that are signed and verified: the canonical text of the first
	 * ds:SignedInfo after the document has been canonicalized and reparsed. Signing and
	 * verification both call it, so they compare the same byte form.
	 */
	public byte[] signOriginal(Document document) throws Exception {
		Canonicalizer c14n;

		String str = getStringDocument(document, true);

		// Reparsing the canonical text gives SignedInfo the same namespace context on both the
		// signing and the verifying side.
		document = getDocumentXmlData(str);

		c14n = Canonicalizer
				.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		// Only the first ds:SignedInfo in document order is taken.
		Node signedInfo = document.getElementsByTagName("ds:SignedInfo").item(
				0);

		return c14n.canonicalizeSubtree(signedInfo);
	}

	/**
	 * Signs the canonical SignedInfo with signCert.der and signPri.key under send_cert_path, sets
	 * SignedData to the Base64 signature and appends it to the first ds:SignatureValue. Returns
	 * null on a nonzero signer code after copying its message and code into the error fields;
	 * IOExceptions are printed and rethrown.
	 */
	private Document sign(Document document, String query, String password)throws Exception {
		byte[] outputBytes = signOriginal(document);
		int nRet = 0;

		// Clearing first ensures a failed call leaves getSignedData returning null instead of an
		// earlier signature.
		SignedData = null;
		try {
			// The key bytes are kept in the field so getRandom can use them after signing.
			sPrifilebuf = readFile(send_cert_path + "signPri.key");
			byte[] sCertfilebuf = readFile(send_cert_path + "signCert.der");

			Signer signer = new Signer();
			 
			// set License Path
			signer.SetConfPath(license);			
			
			// Takes certificate, key, password and data buffers with their lengths; 0 means
			// success, and any other value leads to the error branch.
			nRet = signer.GetSignedDataP1Ex(sCertfilebuf,sCertfilebuf.length, sPrifilebuf, sPrifilebuf.length, password, outputBytes,outputBytes.length);
	
			// A nonzero code returns null, which signXML passes on to its caller.
			if (nRet != 0) {
				System.err.println(new StringBuffer("에러메시지 : ").append(
						signer.errmessage).toString());
				setError_msg(signer.errmessage);
				setError_code(signer.errcode);
				return null;
			}

			// signedbuf is Base64-encoded, matching the decoding done by the verify methods.
			SignedData = new String(Base64Encode(signer.signedbuf));
		} catch (IOException e) {
			System.err.println(e);
			throw e;
		}

		// The signature text goes into the first ds:SignatureValue, which is the element signXML
		// just created.
		document.getElementsByTagName("ds:SignatureValue").item(0)
				.appendChild(document.createTextNode(SignedData));

		return document;
	}	

	/**
	 * Same as sign but with explicit certificate and key paths; the query argument is passed in
	 * from signXML2.
	 */
	private Document sign2(Document document, String query, String CertPath,
			String PrikeyPath, String CertPassword) throws Exception {

		byte[] outputBytes = signOriginal(document);
		int nRet = 0;

		// Reset for the same reason as in sign, so a failed call leaves SignedData null.
		SignedData = null;
		try {
			sPrifilebuf = readFile(PrikeyPath);
			byte[] sCertfilebuf = readFile(CertPath);

			Signer signer = new Signer();			
			
			signer.SetConfPath(license);
	
			nRet = signer.GetSignedDataP1Ex(sCertfilebuf,sCertfilebuf.length, sPrifilebuf, sPrifilebuf.length,CertPassword, outputBytes, outputBytes.length);

			if (nRet != 0) {
					System.err.println(new StringBuffer("에러메시지 : ").append(signer.errmessage).toString());
					setError_msg(signer.errmessage);
					setError_code(signer.errcode);
				return null;
			}

			SignedData = new String(Base64Encode(signer.signedbuf));
		} catch (IOException e) {
			System.err.println(e);
			throw e;
		}

		document.getElementsByTagName("ds:SignatureValue").item(0).appendChild(
						document.createTextNode(SignedData));

		return document;
	}

	/**
	 * Returns the Base64 signature from the last successful sign or sign2, or null.
	 */
	public String getSignedData() {
		return this.SignedData;
	}

	/**
	 * Requires a prior sign or sign2 call to load sPrifilebuf, and sendCertPassword must match
	 * that key. Returns the library's prikeybuf or null on a nonzero code.
	 */
	public byte[] getRandom() {
		PrivateKey privateKey = new PrivateKey();

		// Before any signing, sPrifilebuf is null and reading its length throws
		// NullPointerException.
		int nRet = privateKey.GetRFromKey(sendCertPassword, sPrifilebuf,
				sPrifilebuf.length);

		if (nRet != 0) {
			System.err.print(new StringBuffer("R값 추출 에러메시지 : ").append(
					privateKey.errmessage).toString());
			return null;
		}

		return privateKey.prikeybuf;
	}

	/**
	 * Verifies in two stages: the recomputed digest must equal ds:DigestValue, then verify checks
	 * the signature and validates the certificate with verify_option. A digest mismatch returns
	 * false without touching error_code or error_msg.
	 */
	public boolean verifyXML(Document document) throws Exception {

		boolean result = true;

		// Each lookup takes the first matching element and joins its text with newlines removed; a
		// missing element makes getNodeValue throw NullPointerException.
		String user_cert = getNodeValue(document.getElementsByTagName("ds:X509Certificate").item(0));
		String query = getNodeValue(document.getElementsByTagName("ds:XPath").item(0));
		String strDigestValue = getNodeValue(document.getElementsByTagName("ds:DigestValue").item(0));

		// The hash algorithm follows the embedded signer certificate, not local settings,
		// mirroring how signing chose it.
		int alg = getAlgorithm(Base64Decode(user_cert.getBytes("UTF-8")));

		// The query comes from the document's own ds:XPath, so the digest is checked against
		// whatever expression the signer used.
		byte[] xpathResult = getXPathResult(document, query);

		String strHashValue = getHash(xpathResult, alg);

		// Plain string comparison against the stored text; both sides come from getHash, so equal
		// inputs give equal text.
		if (!(strDigestValue.equals(strHashValue))) {
			System.err.println("digest value is not valid!");
			System.err.println(strHashValue);
			System.err.println(strDigestValue);

			result = false;
			return result;
		}

		// Reached only when the digest matches; the signature check and certificate validation
		// then decide the result.
		result = verify(document, this.verify_option);

		return result;

	}

	/**
	 * Same as verifyXML(Document), but the ValidateCert option comes from the caller instead of
	 * verify_option.
	 */
	public boolean verifyXML(Document document, int flag)
			throws Exception {

		boolean result = true;

		String user_cert = getNodeValue(document.getElementsByTagName(
				"ds:X509Certificate").item(0));
		String query = getNodeValue(document.getElementsByTagName("ds:XPath")
				.item(0));
		String strDigestValue = getNodeValue(document.getElementsByTagName(
				"ds:DigestValue").item(0));

		int alg = getAlgorithm(Base64Decode(user_cert.getBytes("UTF-8")));

		byte[] xpathResult = getXPathResult(document, query);

		String strHashValue = getHash(xpathResult, alg);

		if (!(strDigestValue.equals(strHashValue))) {
			System.err.println("digest value is not valid!");
			System.err.println(strHashValue);
			System.err.println(strDigestValue);

			result = false;
			return result;
		}

		result = verify(document, flag);

		return result;

	}

	/**
	 * As verifyXML(Document, int), with lic_path set as the certificate object's conf path before
	 * validation.
	 */
	public boolean verifyXML(Document document, int flag, String lic_path)
			throws Exception {

		boolean result = true;

		String user_cert = getNodeValue(document.getElementsByTagName(
				"ds:X509Certificate").item(0));
		String query = getNodeValue(document.getElementsByTagName("ds:XPath")
				.item(0));
		String strDigestValue = getNodeValue(document.getElementsByTagName(
				"ds:DigestValue").item(0));

		int alg = getAlgorithm(Base64Decode(user_cert.getBytes("UTF-8")));

		byte[] xpathResult = getXPathResult(document, query);

		String strHashValue = getHash(xpathResult, alg);

		if (!(strDigestValue.equals(strHashValue))) {
			System.err.println("digest value is not valid!");
			System.err.println(strHashValue);
			System.err.println(strDigestValue);

			result = false;
			return result;
		}

		result = verify(document, flag, lic_path);

		return result;

	}

	/**
	 * As verifyXML(Document), but certificate validation uses lic_path and the fixed option 1,
	 * ignoring verify_option.
	 */
	public boolean verifyXML(Document document, String lic_path)
			throws Exception {

		boolean result = true;

		String user_cert = getNodeValue(document.getElementsByTagName(
				"ds:X509Certificate").item(0));
		String query = getNodeValue(document.getElementsByTagName("ds:XPath")
				.item(0));
		String strDigestValue = getNodeValue(document.getElementsByTagName(
				"ds:DigestValue").item(0));

		int alg = getAlgorithm(Base64Decode(user_cert.getBytes("UTF-8")));

		byte[] xpathResult = getXPathResult(document, query);

		String strHashValue = getHash(xpathResult, alg);

		if (!(strDigestValue.equals(strHashValue))) {
			System.err.println("digest value is not valid!");
			System.err.println(strHashValue);
			System.err.println(strDigestValue);

			result = false;
			return result;
		}

		// This verify overload passes 1 to ValidateCert.
		result = verify(document, lic_path);

		return result;
	}

	/**
	 * Same digest check, then verify_Retry, which repeats certificate validation up to three times
	 * on one specific failure.
	 */
	public boolean verifyXML_Retry(Document document, int flag)
			throws Exception {

		boolean result = true;

		String user_cert = getNodeValue(document.getElementsByTagName(
				"ds:X509Certificate").item(0));
		String query = getNodeValue(document.getElementsByTagName("ds:XPath")
				.item(0));
		String strDigestValue = getNodeValue(document.getElementsByTagName(
				"ds:DigestValue").item(0));

		int alg = getAlgorithm(Base64Decode(user_cert.getBytes("UTF-8")));

		byte[] xpathResult = getXPathResult(document, query);

 		String strHashValue = getHash(xpathResult, alg);

		if (!(strDigestValue.equals(strHashValue))) {
			System.err.println("digest value is not valid!");
			System.err.println(strHashValue);
			System.err.println(strDigestValue);

			result = false;
			return result;
		}

		result = verify_Retry(document, flag);

		return result;
	}
	
	/**
	 * Same digest check, then verify2, which validates the certificate with a fixed option.
	 */
	public boolean verifyXML2(Document document, int flag)
	throws Exception {

		boolean result = true;

		String user_cert = getNodeValue(document.getElementsByTagName(
				"ds:X509Certificate").item(0));
		String query = getNodeValue(document.getElementsByTagName("ds:XPath")
				.item(0));
		String strDigestValue = getNodeValue(document.getElementsByTagName(
				"ds:DigestValue").item(0));

		int alg = getAlgorithm(Base64Decode(user_cert.getBytes("UTF-8")));

		byte[] xpathResult = getXPathResult(document, query);

 		String strHashValue = getHash(xpathResult, alg);

		if (!(strDigestValue.equals(strHashValue))) {
			System.err.println("digest value is not valid!");
			System.err.println(strHashValue);
			System.err.println(strDigestValue);

			result = false;
			return result;
		}

		result = verify2(document, flag);

		return result;
	}

	/**
	 * Rebuilds the signing transform chain (C14N, then XPath) over the canonicalized document and
	 * returns the filtered bytes. The SHA-1 URI on this reference does not affect the result: only
	 * the transform output is returned, and the caller hashes it with the certificate's algorithm.
	 */
	private byte[] getXPathResult(Document document, String query)throws Exception {
		Element canonElem = XMLUtils.createElementInSignatureSpace(document,
				"CanonicalizationMethod");
		
		canonElem.setAttributeNS(null, "Algorithm",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

		SignatureAlgorithm signatureAlgorithm = new SignatureAlgorithm(document,
				"http://www.w3.org/2000/09/xmldsig#rsa-sha1");

		XMLSignature xmlsignature = new XMLSignature(document, null,
				signatureAlgorithm.getElement(), canonElem);

		Transforms transforms = new Transforms(document);

		XPathContainer xPathContainer = new XPathContainer(document);
		// Binding kec and ds lets a stored query such as one naming kec: or ds: elements resolve
		// during verification.
		xPathContainer.setXPathNamespaceContext("xmlns:kec", kecNameSpace);
		xPathContainer.setXPathNamespaceContext("xmlns:ds",
			"http://www.w3.org/2000/09/xmldsig#");
		xPathContainer.setXPath(query);

		transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116",
				xPathContainer.getElementPlusReturns());
		// The reference must exist for the transforms to be tied to this signature object; its
		// digest URI is not used for the returned bytes.
		xmlsignature.addDocument("", transforms,
				"http://www.w3.org/2000/09/xmldsig#sha1");

		// Uses the same declaration-prefixed canonical text as signing, so the same tree yields
		// the same filtered bytes.
		XMLSignatureInput input = new XMLSignatureInput(getStringDocument(
				document, true).getBytes("UTF-8"));
		XMLSignatureInput xpathResultIn = transforms
				.performTransforms(input);

		return xpathResultIn.getBytes();
	}

	/**
	 * Checks the signature over canonical SignedInfo first, then extracts and validates the
	 * certificate with the given option; any failure returns false. Failed checks set error_code
	 * and error_msg, while Base64 failures only print.
	 */
	private boolean verify(Document document, int flag)throws Exception {
		boolean result = true;

		// getNodeValue strips newlines, so Base64 split across lines is rejoined before decoding.
		String signeddata = getNodeValue(document.getElementsByTagName("ds:SignatureValue").item(0));
		String user_cert = getNodeValue(document.getElementsByTagName("ds:X509Certificate").item(0));
		// The verifier needs the same SignedInfo bytes that sign passed to the signer.
		byte[] outputBytes = signOriginal(document);

		byte[] DecSignedData = null;
		byte[] DecUserCert = null;
		
		// A null result means the signature text was not valid Base64.
		DecSignedData = Base64Decode(signeddata.getBytes("UTF-8"));

		if (DecSignedData == null) {
			System.err.println("서명값 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}

		// The same embedded certificate serves both the signature check and certificate
		// validation.
		DecUserCert = Base64Decode(user_cert.getBytes("UTF-8"));

		if (DecUserCert == null) {
			System.err.println("인증서 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}
		int nRet = 0;

		// ///////////////////////////////////////////
		// Verifier 객체 생성
		// ///////////////////////////////////////////
		Verifier verifier = new Verifier();

		// Returns 0 only when the signature over outputBytes matches the certificate's key.
		nRet = verifier.VerSignedDataP1(DecUserCert, DecUserCert.length,
				DecSignedData, DecSignedData.length, outputBytes,
				outputBytes.length);
		if (nRet != 0) {
			System.err.println("signdata is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errmessage).toString());
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errdetailmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(verifier.errcode).toString());
			setError_code(verifier.errcode);
			setError_msg(new StringBuffer("signdata is not valid!==> 에러내용 : ").append(verifier.errmessage).append("\n").append(verifier.errdetailmessage).toString());

			result = false;
			return result;
		}

		// ///////////////////////////////////////////
		// Certificate 객체 생성
		// ///////////////////////////////////////////

		CCertificate = new crosscert.Certificate();
		// CCertificate is replaced even if extraction fails, so getCertificate then returns an
		// object without extracted details.
		nRet = CCertificate.ExtractCertInfo(DecUserCert, DecUserCert.length);

		// A 0 return from ExtractCertInfo means the certificate details were read.
		if (nRet == 0)
			setCertificate(CCertificate);

		System.out.println(new StringBuffer("ValidateCert flag: ").append(flag).toString());
		// flag is passed straight through as the validation option together with policy_oid.
		nRet = CCertificate.ValidateCert(DecUserCert, DecUserCert.length,policy_oid, flag);

		System.out.println(new StringBuffer("ValidateCert flag: ").append(flag).toString());
		
		// Both the message and the detail message go into error_msg, joined by a newline.
		if (nRet != 0) {
			System.err.println("certificate is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(CCertificate.errmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(CCertificate.errcode).toString());
			setError_code(CCertificate.errcode);
			setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
			result = false;
			return result;
		}

		return result;
	}

	/**
	 * Same sequence as verify(Document, int), with lic_path set on the certificate object before
	 * ValidateCert.
	 */
	private boolean verify(Document document, int flag, String lic_path)throws Exception {
		boolean result = true;

		String signeddata = getNodeValue(document.getElementsByTagName("ds:SignatureValue").item(0));
		String user_cert = getNodeValue(document.getElementsByTagName("ds:X509Certificate").item(0));
		byte[] outputBytes = signOriginal(document);

		byte[] DecSignedData = null;
		byte[] DecUserCert = null;
		DecSignedData = Base64Decode(signeddata.getBytes("UTF-8"));

		if (DecSignedData == null) {
			System.err.println("서명값 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}

		DecUserCert = Base64Decode(user_cert.getBytes("UTF-8"));

		if (DecUserCert == null) {
			System.err.println("인증서 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}
		int nRet = 0;

		// ///////////////////////////////////////////
		// Verifier 객체 생성
		// ///////////////////////////////////////////
		Verifier verifier = new Verifier();

		nRet = verifier.VerSignedDataP1(DecUserCert, DecUserCert.length,
				DecSignedData, DecSignedData.length, outputBytes,
				outputBytes.length);
		if (nRet != 0) {
			System.err.println("signdata is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errmessage).toString());
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errdetailmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(verifier.errcode).toString());
			setError_code(verifier.errcode);
			setError_msg(new StringBuffer("signdata is not valid!==> 에러내용 : ").append(verifier.errmessage).append("\n").append(verifier.errdetailmessage).toString());

			result = false;
			return result;
		}

		// ///////////////////////////////////////////
		// Certificate 객체 생성
		// ///////////////////////////////////////////

		CCertificate = new crosscert.Certificate();
		nRet = CCertificate.ExtractCertInfo(DecUserCert, DecUserCert.length);

		if (nRet == 0)
			setCertificate(CCertificate);
		
		// The conf path must be set before ValidateCert so validation reads its configuration from
		// lic_path.
		CCertificate.SetConfPath(lic_path);
		nRet = CCertificate.ValidateCert(DecUserCert, DecUserCert.length,policy_oid, flag);

		System.out.println(new StringBuffer("ValidateCert flag: ").append(flag).toString());

		if (nRet != 0) {
			System.err.println("certificate is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(CCertificate.errmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(CCertificate.errcode).toString());
			setError_code(CCertificate.errcode);
			setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
			result = false;
			return result;
		}

		return result;
	}

	/**
	 * Same sequence as the other verify methods, with lic_path set as conf path and the validation
	 * option fixed at 1.
	 */
	private boolean verify(Document document, String lic_path)throws Exception {
		boolean result = true;

		String signeddata = getNodeValue(document.getElementsByTagName("ds:SignatureValue").item(0));
		String user_cert = getNodeValue(document.getElementsByTagName("ds:X509Certificate").item(0));
		byte[] outputBytes = signOriginal(document);

		byte[] DecSignedData = null;
		byte[] DecUserCert = null;
		DecSignedData = Base64Decode(signeddata.getBytes("UTF-8"));

		if (DecSignedData == null) {
			System.err.println("서명값 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}

		DecUserCert = Base64Decode(user_cert.getBytes("UTF-8"));

		if (DecUserCert == null) {
			System.err.println("인증서 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}
		int nRet = 0;

		// ///////////////////////////////////////////
		// Verifier 객체 생성
		// ///////////////////////////////////////////
		Verifier verifier = new Verifier();

		nRet = verifier.VerSignedDataP1(DecUserCert, DecUserCert.length,DecSignedData, DecSignedData.length, outputBytes,outputBytes.length);
		if (nRet != 0) {
			System.err.println("signdata is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errmessage).toString());
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errdetailmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(verifier.errcode).toString());
			setError_code(verifier.errcode);
			setError_msg(new StringBuffer("signdata is not valid!==> 에러내용 : ").append(verifier.errmessage).append("\n").append(verifier.errdetailmessage).toString());

			result = false;
			return result;
		}

		// ///////////////////////////////////////////
		// Certificate 객체 생성
		// ///////////////////////////////////////////

		CCertificate = new crosscert.Certificate();
		nRet = CCertificate.ExtractCertInfo(DecUserCert, DecUserCert.length);

		if (nRet == 0)
			setCertificate(CCertificate);

		CCertificate.SetConfPath(lic_path);
				
		// Option 1 is used whatever the instance's verify_option is.
		nRet = CCertificate.ValidateCert(DecUserCert, DecUserCert.length,policy_oid,1);

		if (nRet != 0) {
			System.err.println("certificate is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(CCertificate.errmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(CCertificate.errcode).toString());
			setError_code(CCertificate.errcode);
			setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
			result = false;
			return result;
		}

		return result;
	}
	
	/**
	 * Runs the usual signature check, then calls ValidateCert up to three times. It retries only
	 * while the failure matches the exact bind error text or the fixed error code, and calls
	 * NetStats.saveNetStatFile between attempts. Success on any attempt gives true; any other
	 * failure, or a third matching failure, gives false with the error fields set.
	 */
	private boolean verify_Retry(Document document, int flag)throws Exception {
		boolean result = true;
		
		String signeddata = getNodeValue(document.getElementsByTagName("ds:SignatureValue").item(0));
		String user_cert = getNodeValue(document.getElementsByTagName("ds:X509Certificate").item(0));
		byte[] outputBytes = signOriginal(document);

		byte[] DecSignedData = null;
		byte[] DecUserCert = null;
		DecSignedData = Base64Decode(signeddata.getBytes("UTF-8"));

		if (DecSignedData == null) {
			System.err.println("서명값 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}

		DecUserCert = Base64Decode(user_cert.getBytes("UTF-8"));

		if (DecUserCert == null) {
			System.err.println("인증서 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}
		int nRet = 0;

		// ///////////////////////////////////////////
		// Verifier 객체 생성
		// ///////////////////////////////////////////
		Verifier verifier = new Verifier();

		nRet = verifier.VerSignedDataP1(DecUserCert, DecUserCert.length,DecSignedData, DecSignedData.length, outputBytes,outputBytes.length);
		if (nRet != 0) {
			System.err.println("signdata is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errmessage).toString());
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errdetailmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(verifier.errcode).toString());
			setError_code(verifier.errcode);
			setError_msg(new StringBuffer("signdata is not valid!==> 에러내용 : ").append(verifier.errmessage).append("\n").append(verifier.errdetailmessage).toString());

			result = false;
			return result;
		}

		// ///////////////////////////////////////////
		// Certificate 객체 생성
		// ///////////////////////////////////////////

		CCertificate = new crosscert.Certificate();
		nRet = CCertificate.ExtractCertInfo(DecUserCert, DecUserCert.length);


		if ( nRet == 0 ){
			setCertificate(CCertificate);
		}


		// Base directory for the CAPUBS file name printed below.
		String path		= "";
		String separator		= System.getProperty("file.separator");
		String osName		= System.getProperty("os.name").toLowerCase();

		// A non-empty GetConfPath wins; otherwise the default depends on os.name, e.g.
		// "/usr/local/NPKI/" with "/" as separator.
		if( !"".equals( GetConfPath().trim() ) ){
			path = GetConfPath() + separator;
		}else{


			// Any os.name containing "windows" selects a directory under Program Files on drive C.
			if(osName.indexOf("windows") > -1) 
				path = "C:" + separator + "Program Files" + separator + "NPKI" + separator;
			else	
				path = separator + "usr" + separator + "local" + separator + "NPKI" + separator;
			}
			// 1. 첫번째 CRL 조회를 한다.
		
		    System.out.println("첫번째 CRL인증서 검증시도");
			// First attempt, with the caller's option and policy_oid.
			nRet = CCertificate.ValidateCert(DecUserCert, DecUserCert.length,policy_oid, flag);
			System.out.println(new StringBuffer("ValidateCert flag: ").append(flag).toString());
			
			if(nRet != 0){
				// Only this exact message or this error code counts as retryable; any other
				// failure goes straight to the final else and ends with false.
				if( CCertificate.errmessage.equals("ldap_simple_bind_s Fail. [ IP : dir.crosscert.com, Port : 389 ]") || 
						CCertificate.errcode==0x01500002){
					
						// 업데이트 해야 하는 CAPUBS 파일 확인
						String filePath = "";
						// filePath stays empty unless the certificate object's conf path is empty,
						// in which case it names CAPUBS under path; it is only printed.
						String confPath = CCertificate.GetConfPath();
						if(confPath.equals("") || confPath==null)
							filePath =  path + "/CAPUBS";
								
						
						System.out.println(new StringBuffer("filePath:").append(filePath).toString());
						// saveNetStatFile runs before the second attempt and again after each
						// later retryable failure.
						NetStats n = new NetStats();
						n.saveNetStatFile();
						
						// 두번째 CRL 조회를 한다.
						System.out.println("두번째 CRL인증서 검증시도");
						// Second attempt with identical arguments; success here sets result true.
						nRet = CCertificate.ValidateCert(DecUserCert, DecUserCert.length,policy_oid, flag);
						
						if(nRet != 0){
							if( CCertificate.errmessage.equals("ldap_simple_bind_s Fail. [ IP : dir.crosscert.com, Port : 389 ]") || 
									CCertificate.errcode==0x01500002){
								
								n.saveNetStatFile();
								
								// 세번째 CRL 조회를 한다.

								System.out.println("세번째 CRL인증서 검증시도");
								// Third and last attempt; any failure here returns false.
								nRet = CCertificate.ValidateCert(DecUserCert, DecUserCert.length,policy_oid, flag);
								
								if(nRet != 0){
									// A non-retryable third failure is printed and recorded; a
									// retryable one calls saveNetStatFile again and records the
									// error without printing it.
									if( !CCertificate.errmessage.equals("ldap_simple_bind_s Fail. [ IP : dir.crosscert.com, Port : 389 ]") && 
											CCertificate.errcode!=0x01500002){
										
										System.err.println("certificate is not valid!");
										System.err.println(new StringBuffer("에러내용 : ").append(CCertificate.errmessage).toString());
										System.err.println(new StringBuffer("에러코드 : ").append(CCertificate.errcode).toString());
										setError_code(CCertificate.errcode);
										setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
										result = false;
									}else{
										n.saveNetStatFile();
										setError_code(CCertificate.errcode);
										setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
										result = false;
									}
								}else{
									// Success on the third attempt.
									result = true;
								}
								
							}else{
								System.err.println("certificate is not valid!");
								System.err.println(new StringBuffer("에러내용 : ").append(CCertificate.errmessage).toString());
								System.err.println(new StringBuffer("에러코드 : ").append(CCertificate.errcode).toString());
								setError_code(CCertificate.errcode);
								setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
								result = false;
								
							}
						}else{
							System.out.println("두번째 CRL인증서 성공");
							result = true;
						}
				}else{
					System.err.println("certificate is not valid!");
					System.err.println(new StringBuffer("에러내용 : ").append(CCertificate.errmessage).toString());
					System.err.println(new StringBuffer("에러코드 : ").append(CCertificate.errcode).toString());
					setError_code(CCertificate.errcode);
					setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
					result = false;
					
				}
			}else{
				System.out.println("첫번째 CRL검증 성공!!");
				result = true;
			}
		return result;
	}
	
	/**
	 * Same signature check as verify, but certificate validation ignores flag, which only appears
	 * in the printed messages.
	 */
	private boolean verify2(Document document, int flag)throws Exception {
		boolean result = true;

		String signeddata = getNodeValue(document.getElementsByTagName("ds:SignatureValue").item(0));
		String user_cert = getNodeValue(document.getElementsByTagName("ds:X509Certificate").item(0));
		byte[] outputBytes = signOriginal(document);

		byte[] DecSignedData = null;
		byte[] DecUserCert = null;
		DecSignedData = Base64Decode(signeddata.getBytes("UTF-8"));

		if (DecSignedData == null) {
			System.err.println("서명값 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}

		DecUserCert = Base64Decode(user_cert.getBytes("UTF-8"));

		if (DecUserCert == null) {
			System.err.println("인증서 Base64 Decode 결과 : 실패");

			result = false;
			return result;
		}
		int nRet = 0;

		// ///////////////////////////////////////////
		// Verifier 객체 생성
		// ///////////////////////////////////////////
		Verifier verifier = new Verifier();

		nRet = verifier.VerSignedDataP1(DecUserCert, DecUserCert.length,
				DecSignedData, DecSignedData.length, outputBytes,
				outputBytes.length);
		if (nRet != 0) {
			System.err.println("signdata is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errmessage).toString());
			System.err.println(new StringBuffer("에러내용 : ").append(verifier.errdetailmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(verifier.errcode).toString());
			setError_code(verifier.errcode);
			setError_msg(new StringBuffer("signdata is not valid!==> 에러내용 : ").append(verifier.errmessage).append("\n").append(verifier.errdetailmessage).toString());

			result = false;
			return result;
		}

		// ///////////////////////////////////////////
		// Certificate 객체 생성
		// ///////////////////////////////////////////

		CCertificate = new crosscert.Certificate();
		nRet = CCertificate.ExtractCertInfo(DecUserCert, DecUserCert.length);

		if (nRet == 0)
			setCertificate(CCertificate);

		System.out.println(new StringBuffer("ValidateCert flag: ").append(flag).toString());
		
		// flag 인자와 상관없이 11 옵션으로 검증한다.
		System.out.println("CCertificate.ValidateCert(11)");
		// Validation option 11 is passed whatever flag the caller gave.
		nRet = CCertificate.ValidateCert(DecUserCert, DecUserCert.length,policy_oid, 11);

		System.out.println(new StringBuffer("ValidateCert flag: ").append(flag).toString());

		if (nRet != 0) {
			System.err.println("certificate is not valid!");
			System.err.println(new StringBuffer("에러내용 : ").append(CCertificate.errmessage).toString());
			System.err.println(new StringBuffer("에러코드 : ").append(CCertificate.errcode).toString());
			setError_code(CCertificate.errcode);
			setError_msg(new StringBuffer("certificate is not valid!==> 에러내용 : ").append(CCertificate.errmessage).append("\n").append(CCertificate.errdetailmessage).toString());
			result = false;
			return result;
		}

		return result;
	}
	
	/**
	 * Called only after ExtractCertInfo succeeds.
	 */
	private void setCertificate(crosscert.Certificate certificate) {
		this.CCertificate = certificate;
	}

	/**
	 * Null until a verification reaches the certificate stage; afterwards it holds the latest
	 * certificate object, valid or not.
	 */
	public crosscert.Certificate getCertificate() {
		return this.CCertificate;
	}

	// getter/setter
	public int getCount() {
		// count is never changed by this class except through setCount.
		return this.count;
	}

	public void setCount(int i) {
		this.count = i;
	}

	public int getMAX_CNT() {
		return this.MAX_CNT;
	}

	public void setMAX_CNT(int i) {
		this.MAX_CNT = i;
	}

	public byte[] getsPrifilebuf() {
		return sPrifilebuf;
	}

	public int getsNPrilen() {
		return sNPrilen;
	}

	public void setSendCertPassword(String sendCertPassword) {
		this.sendCertPassword = sendCertPassword;
	}

	public void setSend_cert_path(String send_cert_path) {
		this.send_cert_path = send_cert_path;
	}

	public String getSendCertPassword() {
		return this.sendCertPassword;
	}

	public String getSend_cert_path() {
		return this.send_cert_path;
	}

	public String getRecv_cert_path() {
		return this.recv_cert_path;
	}

	public ArrayList getOriginXmlArrayList() {
		return this.originXmlArrayList;
	}

	public void setOriginXmlArrayList(ArrayList originXmlArrayList) {
		this.originXmlArrayList = originXmlArrayList;
	}

	public int getError_code() {
		return this.error_code;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	public String getError_msg() {
		return this.error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	// /// 유틸
	/**
	 * XML 규약에 맞게 문자열을 대치한다.
	 * 
	 * @param String
	 *            data - 대치할 문자열
	 * @return String - 대치된 결과 스트링
	 */

	public static String replaceXMLData(String data) {
		// Null input returns "". Ampersands are replaced first so the entities added by later
		// steps are not escaped again: "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
		if (data != null) {

			// replaceAll takes regex patterns, but these five characters are not special in a
			// regex, so each matches literally.
			data = data.replaceAll("&", "&amp;");
			data = data.replaceAll("<", "&lt;");
			data = data.replaceAll(">", "&gt;");
			data = data.replaceAll("'", "&apos;");
			data = data.replaceAll("\"", "&quot;");

		} else {
			data = "";
		}

		return data;
	}

	/**
	 * 문자열을 자른뒤, html태그를 제거하고, 쪼개진 문자열을 정해진 길이만큼 잘라서 html엔티티를 원상태로 바꾼다.
	 * 
	 * @param szText
	 *            : 자르는 대상이 되는 문자열
	 * @param szKey
	 *            : 시작하는 부분을 value로 찾음, null일시에 처음부터 자름
	 * @param nLength
	 *            : 시작하는 문자열로 부터 얼마동안 문자열을 자를것인가(글자수)
	 * @param nPrev
	 *            : szKey의 지점에서 얼마 전진, 후진을 할것이다.(글자수)
	 * @param isNotag
	 *            : true일시에 태그 제거
	 * @param isAdddot
	 *            : true일시에 마지막에 "..." 붙임
	 * @return
	 */
	public static String strCut(String szText, String szKey, int nLength,
			int nPrev, boolean isNotag, boolean isAdddot) {
		// Measures width by treating each byte with the high bit set as the lead of a 3-byte UTF-8
		// character that takes 2 columns, and each ASCII byte as one column. For "가나다abc" with no
		// key, nLength 5 and isAdddot false, the result is "가나": after 4 columns the next
		// character would reach 6.
		String r_val = szText;
		int oF = 0, oL = 0, rF = 0, rL = 0;
		int nLengthPrev = 0;
		// Matches any tag with optional closing slash, such as "<b>" or "</div>", so removing it
		// keeps only text.
		Pattern p = Pattern.compile("<(/?)([^<>]*)?>",
				Pattern.CASE_INSENSITIVE);
		if (isNotag)
			r_val = p.matcher(r_val).replaceAll(""); // 태그 제거
		r_val = r_val.replaceAll("&amp;", "&");
		// Deletes "!/" sequences, CR, LF and literal "&nbsp;" before byte offsets are counted.
		r_val = r_val.replaceAll("(!/|\r|\n|&nbsp;)", "");
		try {
			byte[] bytes = r_val.getBytes("UTF-8");
			// With no key, nLengthPrev stays 0 and cutting starts at the first byte.
			if (szKey != null && !szKey.equals("")) {
				nLengthPrev = (r_val.indexOf(szKey) == -1) ? 0 : r_val
						.indexOf(szKey); // szKey로 나타나는 nPrev 이전에서 부터 출력
				// The start is found by the key's MS949 byte length before it, which gives 2 bytes
				// per Hangul character and 1 per ASCII character, matching the 2-column model in
				// the loops below.
				nLengthPrev = r_val.substring(0, nLengthPrev).getBytes("MS949").length;
				// Moves the start nPrev columns back and clamps at 0: a key 3 columns in with
				// nPrev 5 starts at column 0.
				nLengthPrev = (nLengthPrev - nPrev >= 0) ? nLengthPrev - nPrev : 0; // 값이 - 나오면 0으로 셋팅
			}
			// Converts the start column nLengthPrev into the UTF-8 byte offset rF, stopping before
			// a character that would pass it.
			for (int j = 0; nLengthPrev > 0 && j < bytes.length; ) {
				if ((bytes[j] & 0x80) != 0) {
					if (oF + 2 > nLengthPrev)
						break;
					oF += 2;
					rF += 3;
					j += 3;
				} else {
					if (oF + 1 > nLengthPrev)
						break;
					++oF;
					++rF;
					++j;
				}
			}

			// Grows the byte count rL until adding the next character would exceed nLength
			// columns.
			for (int j = rF; j < bytes.length; ) {
				if ((bytes[j] & 0x80) != 0) {
					if (oL + 2 > nLength)
						break;
					oL += 2;
					rL += 3;
					j += 3;
				} else {
					if (oL + 1 > nLength)
						break;
					++oL;
					++rL;
					++j;
				}
				// r_val is rebuilt on every pass, so the last successful pass decides the output;
				// if the loop never runs, r_val stays the cleaned text.
				r_val = new String(bytes, rF, rL, "UTF-8");
				if (isAdddot)
					if (rF + rL + 3 <= bytes.length)
						r_val += "..."; // 마지막에 ... 붙임
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r_val;
	}
	/**
	 * Width of the decimal digits, e.g. 12345 gives 5.
	 */
	public static int getStringLength(BigInteger nText) {
		return getStringLength(String.valueOf(nText));
	}

	/**
	 * Parses nText as a double first, so non-numeric text throws NumberFormatException. More than
	 * two digits after the dot returns the marker 9999, e.g. "12.345"; otherwise the width of the
	 * whole text, e.g. "12.34" gives 5.
	 */
	public static int getStringLength(String nText, int d) {
		// The parsed value is discarded; the call only validates the format.
		Double.parseDouble(nText);
		String sText2 = "";
		StringTokenizer st = new StringTokenizer(nText, ".");
		if (st.hasMoreElements()) {
			st.nextToken();
			if (st.hasMoreElements()) {
				sText2 = st.nextToken();
			}
		}

		// sText2 starts as "" and only takes a token when a dot is present, so text without a dot
		// skips to the plain width.
		if (!(sText2 == null)) {
			if (sText2.length() > 2) {
				return 9999;
			} else {
				return getStringLength(nText);
			}
		} else {
			return getStringLength(nText);
		}

	}

	public static int getStringLength(long nText) {
		return getStringLength(String.valueOf(nText));
	}

	/**
	 * Returns a display width using the same rule as strCut: ASCII bytes count 1 and each high-bit
	 * lead byte counts 2 while skipping 3 bytes. Null returns 0; "ab가" gives 1 + 1 + 2 = 4.
	 */
	public static int getStringLength(String szText) {
		if (szText == null)
			return 0;
		String r_val = szText;
		int oF = 0, oL = 0, rF = 0, rL = 0;
		int nLengthPrev = 0;
		r_val = r_val.replaceAll("&amp;", "&");
		r_val = r_val.replaceAll("(!/|\r|\n|&nbsp;)", "");
		try {
			byte[] bytes = r_val.getBytes("UTF-8");

			for (int j = 0; nLengthPrev > 0 && j < bytes.length; ) {
				if ((bytes[j] & 0x80) != 0) {
					oF += 2;
					rF += 2;
					if (oF + 2 > nLengthPrev)
						break;
					j += 3;
				} else {
					if (oF + 1 > nLengthPrev)
						break;
					++oF;
					++rF;
					++j;
				}
			}

			// Starting at rF = 0, every byte of the cleaned text is walked, so rL ends as the full
			// width.
			for (int j = rF; j < bytes.length; ) {
				if ((bytes[j] & 0x80) != 0) {
					oL += 2;
					rL += 2;
					j += 3;
				} else {
					++oL;
					++rL;
					++j;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// rF is 0 here, so the result equals rL.
		return rL - rF;
	}
	
	/**
	 * Returns 2 when the certificate's signature algorithm is SHA256WithRSAEncryption, by name or
	 * by OID 1.2.840.113549.1.1.11, and 1 for every other algorithm or when extraction fails. A
	 * null buffer throws NullPointerException.
	 */
	private int getAlgorithm(byte[] certBuf) {
		int algorithm = 1;
		crosscert.Certificate cert = new crosscert.Certificate();
		int nRet = cert.ExtractCertInfo(certBuf, certBuf.length);
		if(nRet==0){
			// Both the name and the dotted OID are accepted because ExtractCertInfo may report
			// either form.
			if("SHA256WithRSAEncryption".equals(cert.signatureAlgId) || "1.2.840.113549.1.1.11".equals(cert.signatureAlgId)){
				algorithm = 2;
			}else if("sha1 With RSAEncryption".equals(cert.signatureAlgId)){
				algorithm = 1;
			}else{
				algorithm = 1;	
			}			
		}
		return algorithm;
	}
	
	/**
	 * Joins the values of the direct children of parentNode with every "\n" removed, so Base64
	 * text wrapped over several lines becomes one string. CR characters are kept, and a null
	 * parentNode throws NullPointerException.
	 */
	private  String getNodeValue(Node parentNode){
		NodeList list = parentNode.getChildNodes();
		String nodeValue = "";

		Node node = null; 
		for ( int j=0; j<list.getLength(); j++ ) {
				node = list.item(j);
				// Assumes text children: an element child's getNodeValue is null, and calling
				// replaceAll on it throws NullPointerException.
				nodeValue += node.getNodeValue().replaceAll("\n","");
		}
		return nodeValue;
	}
	
	/**
	 * Builds the same ds:Signature structure and digest as signXML from certificate bytes, without
	 * a private key. It returns the canonical SignedInfo bytes for an external signer, and
	 * addSignature must then be called on this same document with the Base64 signature. The same
	 * document preconditions as signXML apply.
	 */
	public byte[] makeSignature(Document document, byte[] certBuf)throws Exception {
		
		// The algorithm comes from the supplied certificate bytes, as in signXML.
		int flag = getAlgorithm(certBuf);

		Element canonElem = XMLUtils.createElementInSignatureSpace(document, "CanonicalizationMethod");
		canonElem.setAttributeNS(null, "Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

		SignatureAlgorithm signatureAlgorithm = null;
		if(flag==1){			
			signatureAlgorithm = new SignatureAlgorithm(document, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		}else if(flag==2){
			signatureAlgorithm = new SignatureAlgorithm(document, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		}

		NodeList nodelist = document.getElementsByTagName("TaxInvoice");
		NodeList nodelist2 = document.getElementsByTagName("TaxInvoiceDocument");

		Node TaxInvoiceNode = nodelist.item(0);
		Node TaxInvoiceDocumentNode = nodelist2.item(0);

		String tempPath = System.getProperty("java.io.tmpdir");
		File tempDir = new File(tempPath);
		if (!tempDir.exists())
			tempDir.mkdir();

		// CertificateFactory reads from a stream, so the bytes go to a temporary file that is
		// deleted once the certificate is parsed.
		File file = File.createTempFile("signCert", "der", tempDir);
		FileOutputStream out = new FileOutputStream(file);
		out.write(certBuf);
		out.close();

		FileInputStream fis = new FileInputStream(file);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		java.security.cert.Certificate certificate = cf.generateCertificate(fis);

		if (!(certificate instanceof X509Certificate)) {
			System.out.println("Not an X.509 certificate");
		}

		X509Certificate cert = (X509Certificate) certificate;

		fis.close();
		// The temporary file is deleted only after its stream is closed.
		file.delete();

		XMLSignature xmlsignature = new XMLSignature(document, null, signatureAlgorithm.getElement(), canonElem);

		// Inserted before TaxInvoiceDocument, exactly where signXML puts it, so verifyXML can
		// check either result.
		TaxInvoiceNode.insertBefore(xmlsignature.getElement(),TaxInvoiceDocumentNode);

		Transforms transforms = new Transforms(document);

		XPathContainer xPathContainer = new XPathContainer(document);
		xPathContainer.setXPath(xpath_query);

		transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xPathContainer.getElementPlusReturns());

		if(flag==1){		
			xmlsignature.addDocument("", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
		}else if(flag==2){
			xmlsignature.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
		}
		
		xmlsignature.addKeyInfo(cert.getPublicKey());
		xmlsignature.addKeyInfo(cert);

		XMLSignatureInput input = new XMLSignatureInput(getStringDocument(
				document, true).getBytes("UTF-8"));
		XMLSignatureInput xpathResultIn = transforms
				.performTransforms(input); 

		String strHashValue = getHash(xpathResultIn.getBytes(), flag);

		Node digestValueNode = document.getElementsByTagName("ds:DigestValue").item(0);
		digestValueNode.appendChild(document.createTextNode(strHashValue));

		Node xpathNode = document.getElementsByTagName("ds:XPath").item(0);
		Node textNode = xpathNode.getFirstChild();
		textNode.setNodeValue(xpath_query);

		// These bytes are what an external signer must sign; verify later recomputes them with
		// signOriginal.
		byte[] outputBytes = signOriginal(document);

		if (new File("d:\\").isDirectory()) {
			FileOutputStream fos = new FileOutputStream(new File("d:\\signedinfo.txt"));
			fos.write(outputBytes);
			fos.close();
		}
		return outputBytes;
	}

	/**
	 *  xml 문서와 서명값을 받아 서명된 문서를 만들어 준다.
	 * @param document
	 * @param signData
	 * @return
	 * @throws Exception
	 */
	public Document addSignature(Document document, String signData) throws Exception {
		// Expects signData as the Base64 text of the signature over the bytes makeSignature
		// returned, since the verify methods Base64-decode it. It goes into the first
		// ds:SignatureValue.
		document.getElementsByTagName("ds:SignatureValue").item(0)
				.appendChild(document.createTextNode(signData));
		// Same serialization, namespace stripping, CRLF removal and reparse as the end of signXML.
		String str2 = getStringDocument(document);
		str2 = str2.replaceAll("</ds:Signature>\r\n<TaxInvoiceDocument>",
				"</ds:Signature><TaxInvoiceDocument>");
		document = getDocumentXmlData(str2);
		return document;
	}
	
	/**
	 * Returns "" for a null or empty m_ConfPath and the stored path otherwise, so callers can trim
	 * and compare the result without null checks.
	 */
	public String GetConfPath() {
		if( m_ConfPath == null )
			return "";

		if( m_ConfPath.equals("") )
			return "";

		if( m_ConfPath.length() == 0)
			return "";

		return m_ConfPath;
	}
}
