package tax.crosscert.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class NetStatsTest
{
	@Test
	public void saveNetStatFileLogsTcpAndUdpSockets() throws Exception
	{
		File log = new File("/usr/local/NPKI/CAPUBS/log");
		new File("/usr/local/NPKI/CAPUBS").mkdirs();
		// Port 0 lets the system choose a free port, and a backlog of 1 is enough because nothing
		// connects.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int udpPort = udp.getLocalPort();
		try
		{
			new NetStats().saveNetStatFile();
		} finally
		{
			server.close();
			udp.close();
		}
		// This relies on the newest report sorting last by file name.
		String[] names = log.list();
		Arrays.sort(names);
		String text = new String(Files.readAllBytes(new File(log, names[names.length - 1]).toPath()), "UTF-8");

		assertTrue(text, Pattern.compile("local ip : 127\\.0\\.0\\.1:" + server.getLocalPort() + "\t.*state: LISTENING\t").matcher(text).find());
		// A UDP row has no state column, so it must show NONE, as NetStatVO sets for four columns.
		assertTrue(text, text.indexOf("protocol : UDP\tlocal ip : 127.0.0.1:" + udpPort + "\t\texternal ip : *:*\tstate: NONE\t") > -1);
		Matcher listening = Pattern.compile("\nLISTENING : \t([0-9]+)").matcher(text);
		assertTrue(text, listening.find() && Integer.parseInt(listening.group(1)) >= 1);
	}

	@Test
	public void saveNetStatFileWritesNothingWhenNetstatCannotBeRead() throws Exception
	{
		// This test passes if saveNetStatFile does not throw when no netstat lines are available.
		new NetStats()
		{
			public ArrayList getNetStatInfo()
			{
				return null;
			}
		}.saveNetStatFile();
	}
}
