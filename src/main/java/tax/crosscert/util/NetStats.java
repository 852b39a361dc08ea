/*
 * Runs netstat -ano, turns its output into one string per line with runs of spaces marked by '#',
 * and writes each line to a timestamped file under a fixed log directory. saveNetStatFile drives
 * the flow: it calls getNetStatInfo, creates the directory with makeDir, builds a NetStatVO from
 * each line to write one row, and ends with totals per connection state. main runs it once.
 */
package tax.crosscert.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NetStats
{
	
	public ArrayList getNetStatInfo(){
		
		String cmd = "netstat -ano";
		ArrayList list = new ArrayList();
		try 
		{
			 
			Process process = Runtime.getRuntime().exec(cmd);
			InputStream is = process.getInputStream();

			int c;
			char ch;

			StringBuffer sb = new StringBuffer();
			char preChar = '1';
			while( (c = is.read()) != -1 )
			{
				ch = (char)c;
				// A line is kept only when a carriage return ends it, so trailing text with no CR
				// is dropped; the CR itself is then appended to the fresh buffer since it is not a
				// space.
				if ( c == CRCode )
				{
					// Lines of 15 characters or fewer, such as blank lines, are dropped.
					if ( sb.length() > 15  )
					{
						list.add(sb);
					}
					sb = new StringBuffer();
				}
				if ( ch != ' ' )
				{
					if (preChar == ' ')
					{
						sb.append('#');
					}
					sb.append(ch);
				}
				preChar = ch;
			}
			is.close();

		} catch (Exception e)
		{
			e.printStackTrace();
			// Any failure returns null, which saveNetStatFile treats as nothing to write.
			list = null;
		}
		
		return list;
	}
	
	
	public void makeDir(String filePath) {
		File dir = new File(filePath);
		if (!dir.isDirectory()) {
			// Only the last path segment is created; its parents must already exist.
			dir.mkdir(); // 존재하지 않을때만 생성
		}
	}
	
	
	public void saveNetStatFile(){
		// The millisecond timestamp gives each run its own file name.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_HHmmssSSS");
		String fileName = formatter.format(new Date());
		String filePath = "/usr/local/NPKI/CAPUBS/log";
		ArrayList list = null;
		NetStatVO vo = null;
		String info = null;
		
		int num_LISTENING = 0;
		int	num_SYN_SENT = 0;
		int num_ESTABLISHED = 0;
		int num_CLOSE_WAIT = 0;
		int num_NONE = 0;
		int num_OTHER = 0;
		
		BufferedWriter bw = null;
		FileWriter fw = null;
		
		list = getNetStatInfo();
		if (list == null) return;
		
		makeDir(filePath);
		
		try 
		{
			fw = new FileWriter(filePath + "/" + fileName + "_netstat.txt");
			bw = new BufferedWriter(fw);
			for(int i=0; i<list.size(); i++){
				vo = new NetStatVO(list.get(i).toString());	
				
				info = new StringBuffer("protocol : ").append( vo.getProtocol() )
				.append( "	local ip : " ).append( vo.getLocalIp() )
				.append( "		external ip : " ).append( vo.getExternalIp() )
				.append( "	state: " ).append( vo.getState() )
				.append( "	pid : " ).append( vo.getpId() ).toString();	
				
				// A line with a null state is still written but counted in no total.
				if ( vo.getState() != null )
				{
					if ( vo.getState().equals("LISTENING") ) num_LISTENING++;
					else if ( vo.getState().equals("SYN_SENT") ) num_SYN_SENT++;
					else if ( vo.getState().equals("ESTABLISHED") ) num_ESTABLISHED++;
					else if ( vo.getState().equals("CLOSE_WAIT") ) num_CLOSE_WAIT++;
					else if ( vo.getState().equals("NONE") ) num_NONE++;
					else num_OTHER++;
				}
				
				bw.write( info );
				bw.newLine();	
			}
			
			// SUM reports one less than the number of rows written above.
			bw.write( new StringBuffer("SUM : \t").append( (list.size()-1) ).toString() );
			bw.newLine();
			bw.write( new StringBuffer("LISTENING : \t").append( num_LISTENING ).toString() );
			bw.newLine();
			bw.write( new StringBuffer("SYN_SENT : \t").append( num_SYN_SENT ).toString() );
			bw.newLine();
			bw.write( new StringBuffer("ESTABLISHED : \t").append( num_ESTABLISHED ).toString() );
			bw.newLine();
			bw.write( new StringBuffer("CLOSE_WAIT : \t").append( num_CLOSE_WAIT ).toString() );
			bw.newLine();
			bw.write( new StringBuffer("NONE : \t\t").append( num_NONE ).toString() );
			bw.newLine();
			bw.write( new StringBuffer("OTHER : \t").append( num_OTHER ).toString() );
			bw.newLine();
						
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try
			{
				if(bw != null)
				{
					// bw is flushed and closed first, which also closes fw beneath it.
					bw.flush();
					bw.close();	
				}
				
				if(fw != null) fw.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		NetStats n = new NetStats();
		n.saveNetStatFile();
	}
	
	/**
	 * 13 is the ASCII carriage return that ends each netstat line.
	 */
	protected static final char CRCode = 13;
}
