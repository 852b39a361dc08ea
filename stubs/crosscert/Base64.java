/*
 * Stand-in for the CrossCert crypto toolkit's Base64 (proprietary, not available here):
 * a small working replacement with only the members TaxUtil calls, on java.util.Base64.
 */
package crosscert;

public class Base64
{
	public byte[] contentbuf;
	public int errcode;
	public String errmessage;

	public int Encode(byte[] content, int length)
	{
		contentbuf = java.util.Base64.getEncoder().encode(java.util.Arrays.copyOf(content, length));
		return 0;
	}

	/** CR, LF, 공백, 탭은 건너뛰고, 그 밖의 base64 가 아닌 문자는 실패. */
	public int Decode(byte[] content, int length)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < length; i++)
		{
			char ch = (char) (content[i] & 0xFF);
			if (ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t')
				text.append(ch);
		}
		try
		{
			contentbuf = java.util.Base64.getDecoder().decode(text.toString());
		} catch (IllegalArgumentException e)
		{
			errcode = 0x01000001;
			errmessage = "Base64 decode failed: " + e.getMessage();
			return errcode;
		}
		return 0;
	}
}
