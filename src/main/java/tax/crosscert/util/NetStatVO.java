package tax.crosscert.util;

import java.util.StringTokenizer;

public class NetStatVO
{
	private String protocol;
	private String localIp;
	private String externalIp;
	private String state;
	private String pId;

	/**
	 * NetStats.getNetStatInfo 가 만든 한 줄 (앞의 CR LF, 컬럼마다 앞에 '#') 을 나눈다.
	 * TCP 는 5 컬럼 (state 포함), UDP 는 4 컬럼 (state 없음 : "NONE").
	 */
	public NetStatVO(String line)
	{
		// '#', CR and LF all act as separators, so the leading CR LF gives no empty token.
		// "TCP#a#b#LISTENING#12" gives 5 columns.
		StringTokenizer st = new StringTokenizer(line, "#\r\n");
		int columns = st.countTokens();

		if (st.hasMoreTokens()) protocol = st.nextToken();
		if (st.hasMoreTokens()) localIp = st.nextToken();
		if (st.hasMoreTokens()) externalIp = st.nextToken();

		if (columns == 5) state = st.nextToken();
		else if (columns == 4) state = "NONE";

		// Any count other than 4 or 5 leaves state and pId null. Fewer than 3 tokens also leave
		// address fields null.
		if (columns == 4 || columns == 5) pId = st.nextToken();
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getLocalIp()
	{
		return localIp;
	}

	public String getExternalIp()
	{
		return externalIp;
	}

	public String getState()
	{
		return state;
	}

	public String getpId()
	{
		return pId;
	}
}
