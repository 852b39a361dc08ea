/*
 * Example for library callers: signs a KEC tax invoice with the sender's certificate named in the
 * settings, writes the signed invoice, reads it back and verifies it.
 * Usage : SignInvoice <settings file> <invoice file> <output file>
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.w3c.dom.Document;

import tax.crosscert.tax.ErrorCode;
import tax.crosscert.util.TaxUtil;

public class SignInvoice
{
	public static void main(String[] args) throws Exception
	{
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		prop.load(in);
		in.close();

		TaxUtil taxUtil = new TaxUtil(prop);
		// signXML takes the certificate and password from the settings. It gives null on a failed
		// signature and leaves the reason in the error code. A missing key file throws instead.
		Document signed = taxUtil.signXML(taxUtil.xmlfileToDocument(args[1]));
		if (signed == null)
		{
			System.out.println(ErrorCode.getErrorString(taxUtil.getError_code()));
			return;
		}

		FileOutputStream out = new FileOutputStream(args[2]);
		out.write(taxUtil.getStringDocument(signed).getBytes("UTF-8"));
		out.close();

		// verify_option and license must both be present. A missing key fails at trim and a
		// non-number fails at parseInt.
		int verifyOption = Integer.parseInt(prop.getProperty("verify_option").trim());
		// Verifies the file read back from disk, so it checks what was actually written rather
		// than the in-memory document.
		boolean result = taxUtil.verifyXML(taxUtil.xmlfileToDocument(args[2]), verifyOption, prop.getProperty("license").trim());

		System.out.println(new StringBuffer("signed ").append(args[1]).append(" into ").append(args[2]).append(", verified : ").append(result).toString());
		if (!result)
			System.out.println(ErrorCode.getErrorString(taxUtil.getError_code()));
	}
}
