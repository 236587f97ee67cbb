/*
 * Reads semicolon-separated records from a byte stream: readLine cuts the bytes into lines and
 * decodes them with the chosen charset, and getCSVColumnsForLine splits each line into cells.
 * getLineCount reads to the end and then rewinds through reset, which relies on the wrapped stream
 * supporting reset.
 */
package ims.mobile.csvdb;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CSV {
	
	private InputStream is = null;
	private BufferedInputStream bis = null;
	private String enc="Cp1250"; 		
	
	
	public CSV(final InputStream is,final String enc) {
		this.is  = is;
		this.bis = new BufferedInputStream(is); 
		this.enc = enc;
	}
	
	public CSV(final InputStream is) {
		this(is,"Cp1250");
	}
	
	/**
	 * Seeks the wrapped stream back and builds a new buffer, discarding any bytes the old buffer
	 * had read ahead.
	 */
	public void reset() throws IOException {
		is.reset();
		bis = new BufferedInputStream(is);
	}
	
	public void close() throws IOException {
		bis.close();
		is.close();
		return ;
	}

	public String[] getNextCells() throws IOException {
		final String line = readLine(bis);
		if (line==null) {
			return null;
		} else {
			return getCSVColumnsForLine(line).toArray(new String[]{});
		} 
	} 
	
	public ArrayList<String> getNextCellsAsList() throws IOException {
		final String line = readLine(bis);
		if (line==null) {
			return null;
		} else {
			return getCSVColumnsForLine(line);
		} 
	}
	
	public int getLineCount() throws IOException {
		int lc=0;
		while (readLine(bis)!=null) {
			lc++;
		}
		reset();
		return lc;
	}
	
	/**
	 * Only a CR outside double quotes ends a line. LF bytes are dropped wherever they occur, and
	 * bytes past 4095 are read but not kept. An empty line returns null, the same as end of
	 * stream.
	 */
	private String readLine(final BufferedInputStream bis) throws IOException {
		final byte buffer[] = new byte[4096];
		int b,pos = 0; 
		boolean ignore_end_of_line = false;
		while (((b=bis.read())!=-1) && ((ignore_end_of_line)||(b!=13))) {
			if (b==(int)'"') {
				if (ignore_end_of_line) {
					ignore_end_of_line = false;
				} else {
					ignore_end_of_line = true;
				}
			}
			if ((b!=10)&&((pos+1)<buffer.length)) {
				buffer[pos++]=(byte)b;
			}
		}
		if (pos==0) {
			return null;
		} else {
			return new String(buffer,0,pos,enc);
		}
	}	
	
	/**
	 * Splits on ';' outside quotes, and two quotes inside a quoted value give one quote. A
	 * trailing empty cell is dropped, so a;;b; gives [a, empty, b].
	 */
	public static ArrayList<String> getCSVColumnsForLine(final String line) {
		final ArrayList<String> ret = new ArrayList<String>();
		boolean quoted = false;
		String cell = "";
		for (int i=0;i<line.length();i++) {
			if ((!quoted)&&(line.charAt(i)=='"')) {
				quoted = true;
			} else if ((quoted)&&(line.charAt(i)=='"')&&(i<line.length()-1)&&(line.charAt(i+1)=='"')) {
				cell += '"';  // replace "" with "
				i++;
			} else if ((quoted)&&(line.charAt(i)=='"')) {
				quoted = false;
			} else if ((quoted)&&(line.charAt(i)==';')) {
				cell += ";";  // just add ; because it is inside a quoted value
			} else if ((!quoted)&&(line.charAt(i)==';')) {
				ret.add(cell);
				cell="";
			} else {
				cell+=line.charAt(i);
			}
		}
		if (!cell.equals(""))
			ret.add(cell);
		return ret;
	}
	
	/**
	 * Reads the letters as base-26 digits with 'A' = 1, so B gives 2 and AA gives 1*26+1 = 27; an
	 * empty name gives 0.
	 */
	public static int cell4ExcelColumnName(final String name) {
		int index=0;
		for (int i=0;i<name.length();i++) {
			if (i==(name.length()-1)) {
				index+=name.charAt(i)+1-('A');
			} else {
				index+=(name.charAt(i)+1-('A'))*(Math.pow(26.0,(double)name.length()-i-1));
			}
		}
		return index;
	}
	
}
