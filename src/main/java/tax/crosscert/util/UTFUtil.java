package tax.crosscert.util;

public class UTFUtil
{
	/**
	 * <p>
	 * [buf] byte 배열의 offset 부터 lenth 까지 검증.
	 * </p>
	 * 
	 * @param  buf
	 *         확인할 배열.
	 * @param  offset
	 *         수행을 시작할 위치.
	 * @param  length
	 *         수행해야할 길이.
	 * 
	 * @return [buf]의 [offset] 부터 [length] 까지 UTF-8 일경우 true
	 *         그렇지 않을 경우 false
	 */
	public static boolean isUTF8( byte[] buf, int offset, int length )
	{
		int    i;
		int    j;
		int    nBytes;
		boolean yesItIs = false;
		
		for (i = offset; i < offset + length; i++)
		{
			// Continuation bytes (10xxxxxx) fail this test, so the loop steps over them.
			if ((buf[i] & 0xC0) == 0xC0)
			{
				//encountered possible start byte
				//determine the number of bytes in this char
				// count the leading 1 bits
				for (nBytes = 2; nBytes < 8; nBytes++)
				{
					int mask = 1 << (7 - nBytes);
					if ((buf[i] & mask) == 0)
					{
					  break;
					}
				}
				
				// Start bytes 0xC0 and 0xC1 can only encode overlong two-byte forms.
				if (nBytes == 2 && (buf[i] & 0xFE) == 0xC0)
				{
					return false; //illegal UTF-8 character detected
				}
				
				//check that the next nBytes bytes begin with 10
				for (j = 1; j < nBytes; j++)
				{
					if (  i + j >= offset + length
							|| (buf[i + j] & 0xC0) != 0x80
						)
					{
						//needed byte does not start with 10
						return false;
					}
				}
				if ( nBytes == 3 )
				{
					char c = (char)((( buf[i] & 0x0F ) << 12) + (( buf[i+1]&0x3F)<<6) + (buf[i+2]&0x3F));
					// Values below 2048 fit in two bytes, e.g. E0 80 80 decodes to 0.
					if( c < 2048 ||
						c > 65535
					  )
					{
							return false;
					}
				}
				
				yesItIs = true;
			}
		}	
		// Pure ASCII input gives false, because true needs at least one multi-byte sequence.
		return yesItIs;
	}

}
