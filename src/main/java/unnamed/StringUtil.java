/*
 * Static text helpers for wide-character detection, splitting, replacing, URL decoding and
 * expanding a compressed byte stream into UTF-8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class StringUtil {
  

		public static boolean hasWideChars(String s)
		{
			char[] ch = s.toCharArray();
			int v = 0;
			
			for(int i = 0; i < ch.length; i++){
				v = (ch[i]>>8) & 0xff;
				if(v != 0){
					 return true;	        		
				}
			}
			return false;
		}

  // Split a string s by substring pattern
public static final String[] split(String s, String pattern)
{
	Vector vec = new Vector();	         
	int start = 0;	    
	int offset;	    
	while ( start < s.length() &&
	    (offset = s.indexOf(pattern, start)) != -1)
	{	        
		vec.addElement(s.substring(start, offset));	        
		start = offset + pattern.length();	
	}

	// The trailing piece is always added, so "a,b," split by "," gives ["a","b",""] and text
	// without the pattern gives one element.
	vec.addElement(s.substring(start)); 
	String[] ss = new String[vec.size()]; 

	if (vec.size() > 0)
	{		
		for (int i=0; i<vec.size(); ++i) 
		{			
			ss[i] = (String) vec.elementAt(i);		
		} 
	}
	return ss;
}
/**
 * A byte with the high bit clear becomes that char. A high-bit byte becomes its low 7 bits ORed
 * with the low 16 bits of base, e.g. base 0x0500 and byte 0x81 give 0x0501. Byte 0x80 is followed
 * by two bytes forming a big-endian char.
 */
public static byte[] decodeCompressed(int base, byte[] comp, int index, int len) {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	byte resChar = 0;
	char[] textBuffer = new char[500];
	int	highBits = 0;
	int	rc =0;
	base = base & 0x0000ffff;
	char highest = (char)base;
	
	for (int i = 0; i < len; i++) {
		resChar = comp[index + i];
		if (resChar == (byte) 0x80) {
			char two1 = (char) (comp[i + index + 2] & 0x00ff);
			char two2 = (char) (comp[i + index + 1] & 0x00ff);
			two1 = (char) (two1 | (two2 << 8));
			i += 2;
			textBuffer[rc++] = two1;
		} else {
			if (((resChar >> 7)& 0x01) == 1) {
				resChar = (byte) (resChar & 0x7f);
				highBits = highest;
			} else
				highBits = 0;
			textBuffer[rc++] = (char) (highBits | resChar);
		}
		try {
			// The full 500-char buffer is flushed as UTF-8 and reused, so input of any length
			// fits.
			if (rc == 500) {
				String res = new String(textBuffer, 0, rc);
				baos.write(res.getBytes("UTF-8"));
				rc = 0;
			}
		} catch (Exception e) {

		}
	}
	byte[] data = null;
	try {
		String res = new String(textBuffer, 0, rc);
		baos.write(res.getBytes("UTF-8"));
		data = baos.toByteArray();
		baos.close();
	} catch (Exception e) {
	}
	return data;
}
public static String replaceAll(String inStr,String sub_expression,String replaceby){
	StringBuffer sb = new StringBuffer();
	int ind = -1;
	while(( ind = inStr.indexOf(sub_expression))!=-1){
		sb.append(inStr.substring(0,ind)+replaceby);
		inStr = inStr.substring(ind+sub_expression.length());
	}
	sb.append(inStr);
	return sb.toString();
}

/**
 * '+' becomes a space and each %XX becomes one char with that hex value, so "a%20b+c" gives "a b
 * c".
 */
public static String urlDecode(String str) {
	str = str.replace('+', ' ');
	StringBuffer sb = new StringBuffer();
	int pos = 0;
	for(int end;  pos < str.length() 
	    && (end = str.indexOf('%', pos)) >= 0;  
	    pos = end + 3) 
	{ 
	  sb.append(str.substring(pos, end)); 
	  sb.append((char)Integer.parseInt(
	       str.substring(end + 1, end + 3), 16)); 
	}
	sb.append(str.substring(pos));
	return (sb.length() > 0) ? sb.toString() : str;
}
}
