/*
 * Formats error codes with messages read once, at class load, from error.properties in the working
 * directory.
 */
package tax.crosscert.tax;

import java.io.FileInputStream;
import java.util.Properties;

public class ErrorCode
{
	private static Properties prop = null;
	static
	{
		try
		{
			prop = new Properties();
			prop.load(new FileInputStream( "error.properties" ));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static String getErrorString( int code )
	{
		// A missing key or a failed load appends the text null.
		return new StringBuffer("[error code : ").append(code).append("] ").append(prop.getProperty("error" + code + ".string")).toString();
	}
}
