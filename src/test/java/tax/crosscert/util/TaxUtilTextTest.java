/*
 * Tests TaxUtil's text helpers and UTFUtil.isUTF8. It covers parsing Korean XML from a file and
 * from a string, serialising with and without the canonical form, escaping XML characters, and
 * cutting or measuring text by width, where a Korean character counts as two. It also covers hex
 * decoding and telling UTF-8 bytes from ASCII and EUC-KR.
 */
package tax.crosscert.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tax.crosscert.util.TaxUtilSignTest.INVOICE;
import static tax.crosscert.util.TaxUtilSignTest.settings;
import static tax.crosscert.util.TaxUtilSignTest.text;

import java.math.BigInteger;

import org.junit.Test;
import org.w3c.dom.Document;

public class TaxUtilTextTest
{
	@Test
	public void koreanTextIsReadFromAFileAndAString() throws Exception
	{
		TaxUtil taxUtil = new TaxUtil(settings());

		assertEquals("테스트 세금계산서", text(taxUtil.xmlfileToDocument(INVOICE), "DescriptionText"));
		// The &amp; entity must come back as a plain ampersand after parsing.
		assertEquals("홍길동 & 사무용품", text(taxUtil.getDocumentXmlData("<a><b>홍길동 &amp; 사무용품</b></a>"), "b"));
	}

	@Test
	public void getStringDocumentDropsTheKecPrefixAndCanonicalFormHasTheDeclarationFirst() throws Exception
	{
		TaxUtil taxUtil = new TaxUtil(settings());
		Document document = taxUtil.getDocumentXmlData("<a xmlns:kec=\"urn:kr:or:kec:standard:Tax:ReusableAggregateBusinessInformationEntitySchemaModule:1:0\"><b c='1'/>한글</a>");

		String plain = taxUtil.getStringDocument(document);
		// The plain form drops the kec namespace declaration and keeps the Korean text.
		assertFalse(plain, plain.contains("xmlns:kec"));
		assertTrue(plain, plain.contains("한글"));
		// The canonical form keeps xmlns:kec, puts the XML declaration first followed by CRLF,
		// uses double quotes for attributes and writes the empty b element as a start and end tag
		// pair.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<a xmlns:kec=\"urn:kr:or:kec:standard:Tax:ReusableAggregateBusinessInformationEntitySchemaModule:1:0\"><b c=\"1\"></b>한글</a>", taxUtil.getStringDocument(document, true));
	}

	@Test
	public void replaceXMLDataEscapesAndNullIsEmpty()
	{
		assertEquals("a&amp;b&lt;c&gt;d&apos;e&quot;f", TaxUtil.replaceXMLData("a&b<c>d'e\"f"));
		// null is escaped to an empty string instead of failing.
		assertEquals("", TaxUtil.replaceXMLData(null));
	}

	@Test
	public void strCutCountsKoreanTwoWide()
	{
		// Width 4 takes 가 (2) and 나 (2) and stops; in the second case 2 + 2 + 1 = 5 keeps only the
		// "a" of "abc".
		assertEquals("가나", TaxUtil.strCut("가나다라", null, 4, 0, false, false));
		assertEquals("가나a", TaxUtil.strCut("가나abc", null, 5, 0, false, false));
	}

	@Test
	public void strCutRemovesTagsAndAddsDotsWhenCut()
	{
		// Tags are kept unless the fifth argument is true.
		assertEquals("<b>가나</b>", TaxUtil.strCut("<b>가나</b>", null, 20, 0, false, false));
		assertEquals("가나", TaxUtil.strCut("<b>가나</b>", null, 20, 0, true, false));
		// "..." is added only when the text was cut: the 20-wide call returns "가나다라" unchanged.
		assertEquals("가나...", TaxUtil.strCut("가나다라", null, 4, 0, false, true));
		assertEquals("가나다라", TaxUtil.strCut("가나다라", null, 20, 0, false, true));
	}

	@Test
	public void strCutStartsAtTheKeyLessNPrev()
	{
		// Cutting starts at the key, moved back by the fourth argument: with 1, the start moves
		// back one character to "c", and width 3 then holds c (1) + 가 (2).
		assertEquals("가나", TaxUtil.strCut("abc가나다", "가", 4, 0, false, false));
		assertEquals("c가", TaxUtil.strCut("abc가나다", "가", 3, 1, false, false));
		assertEquals("나다", TaxUtil.strCut("가나다", "나", 4, 0, false, false));
		// A key that is not found makes the cut start at the beginning of the text.
		assertEquals("ab", TaxUtil.strCut("abc", "없음", 2, 0, false, false));
	}

	@Test
	public void getStringLengthCountsKoreanTwoWide()
	{
		assertEquals(7, TaxUtil.getStringLength("가나abc"));
		assertEquals(0, TaxUtil.getStringLength((String) null));
		assertEquals(5, TaxUtil.getStringLength(12345L));
		assertEquals(30, TaxUtil.getStringLength(new BigInteger("123456789012345678901234567890")));
		// With 0 as the second argument, "123.45" counts its six characters, while "123.456" gives
		// 9999 rather than seven.
		assertEquals(6, TaxUtil.getStringLength("123.45", 0));
		assertEquals(9999, TaxUtil.getStringLength("123.456", 0));
	}

	@Test
	public void ascii2binaryReadsHexOfEitherCase()
	{
		// Each pair of hex digits in either case becomes one byte, so "Ff" gives 0xff.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff, 0x19 }, TaxUtil.ascii2binary("0aFf19"));
		try
		{
			// A bad hex digit raises an Error rather than an Exception, which is why the catch
			// below names Error.
			TaxUtil.ascii2binary("0g");
			fail("a bad hex character was read");
		} catch (Error e)
		{
			assertTrue(e.getMessage().startsWith("BAD format"));
		}
	}

	@Test
	public void isUTF8TakesUtf8AndNothingElse() throws Exception
	{
		byte[] korean = "한글".getBytes("UTF-8");

		assertTrue(UTFUtil.isUTF8(korean, 0, korean.length));
		// "café·" is seven UTF-8 bytes: three ASCII bytes plus two bytes each for é and ·.
		assertTrue(UTFUtil.isUTF8("café·".getBytes("UTF-8"), 0, 7));
		// Pure ASCII is not reported as UTF-8.
		assertFalse(UTFUtil.isUTF8("abc".getBytes("UTF-8"), 0, 3));
		assertFalse(UTFUtil.isUTF8("한글".getBytes("EUC-KR"), 0, 4));
		// Dropping the last byte cuts a multi-byte sequence, so the range is not accepted.
		assertFalse(UTFUtil.isUTF8(korean, 0, korean.length - 1));
	}
}
