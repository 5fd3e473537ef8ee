/*
 * Scans markup text held in Range objects without a parser. find locates one named element and
 * fills a second Range with offsets into it. extractText and getAttribute then read the element's
 * content and quoted attributes from those offsets, and findText chains find and extractText. find
 * and getAttribute share one static scratch buffer.
 */
package email40.app.util;

public final class HtmlUtil {
	/**
	 * Cleared at the start of each find and getAttribute call, then filled with tag or attribute
	 * names in lowercase.
	 */
	private static StringBuffer buffer;

	static {
		buffer=new StringBuffer();
	}

	/**
	 * Every offset is zeroed first, so the limit test always passes and limit becomes the text
	 * length; init("abc", r) leaves start, end and offset at 0 and limit at 3.
	 */
	public static void init(String text, Range range) {
		range.text=text;
		range.start=range.end=range.limit=range.offset=0;

		if(range.limit<=0) {
			range.limit=range.text.length();
		}
	}

	/**
	 * b must already be lowercase, since only a's characters are lowered; differing lengths fail
	 * at once.
	 */
	private static boolean matchesLower(String a, StringBuffer b) {
		final int length1=a.length(), length2=b.length();

		if(length1!=length2) {
			return false;
		}

		for(int i=length1-1; i>=0; i--) {
			if(Character.toLowerCase(a.charAt(i))!=b.charAt(i)) {
				return false;
			}
		}

		return true;
	}

	// Finds the first element named tag and fills r with offsets relative to its opening '<'.
	public static int find(Range range, String tag, int limit, Range r) {
		boolean ltag=false, rtag=false, spaced=false, match=false, matcher=false, stop;
		int sindex, eindex, dindex, bindex, oindex, dlength, tagEnd, start, i;
		StringBuffer sb=buffer;
		char c;

		sb.delete(0, sb.length());

		bindex=-1;
		oindex=-1;
		dlength=-1;
		tagEnd=-1;
		sindex=eindex=dindex=-1;
		stop=false;
		// Scanning starts at the larger of limit and range.offset and may run up to range.limit
		// inclusive.
		start=limit>range.offset?limit:range.offset;
		i=start;
		int length=range.text.length();

		while(i<=range.limit&&i<length&&!stop) {
			if((c=range.text.charAt(i))=='<') {
				if(i+1<length&&range.text.charAt(i+1)=='/') {
					rtag=true;
					dindex=i;
				} else if(!match) {
					ltag=true;
					rtag=false;
					sindex=i;
				}

				sb.delete(0, sb.length());
				spaced=false;
			} else if(c=='>') {
				if(ltag) {
					ltag=false;

					// For "<a href=x>hi</a>" with tag "a", this sets start 0, tagEnd 10, bindex 2
					// (the space after the name) and oindex 8. The closing tag then gives dlength
					// 12, so r gets start 2, end 8, offset 10 and limit 12.
					if(matchesLower(tag, sb)) {
						match=true;
						start=sindex;
						tagEnd=i+1;
						bindex=eindex;
						oindex=i-1;
					}
				}

				if(rtag) {
					rtag=false;

					if(matchesLower(tag, sb)) {
						matcher=true;
						dlength=dindex;
						stop=true;
					}
				}
			} else if(c=='/') {
				// A self-closing tag sets both flags at once, with tagEnd and dlength at its '<'.
				// So r.offset and r.limit are both 0 and the content is empty.
				if(ltag&&i+1<length&&range.text.charAt(i+1)=='>') {
					ltag=false;
					rtag=true;
					dindex=sindex;

					if(matchesLower(tag, sb)) {
						match=matcher=true;
						start=sindex;
						tagEnd=sindex;
						bindex=eindex;
						oindex=i-1;
						dlength=dindex;
					}
				}
			} else {
				// Only characters before the first whitespace form the name; eindex keeps that
				// whitespace position, which later marks where attributes begin.
				if((ltag||rtag)&&!spaced) {
					switch(c) {
					case ' ':
					case '\t':
					case '\r':
					case '\n':
						spaced=true;
						eindex=i;
						break;
					default:
						sb.append(Character.toLowerCase(c));
						break;
					}
				}
			}

			i++;
		}

		// Both an opening match and a closing or self-closing match are required, so an unclosed
		// element returns -1.
		if(!match||!matcher) {
			return -1;
		}

		r.text=range.text.substring(start);
		r.end=oindex-start;

		// With no whitespace after the name, bindex stays negative, so start equals end and
		// getAttribute returns "".
		if(bindex>0) {
			r.start=bindex-start;
		} else {
			r.start=r.end;
		}

		r.limit=dlength-start;
		r.offset=tagEnd-start;

		return start;
	}

	public static String extractText(Range range) {
		// Returns the characters from offset up to but not including limit; with offset 10 and
		// limit 12 that is "hi" before normalizing.
		int length=range.limit-range.offset+1;
		return StringUtils.normalize(new String(range.text.substring(range.offset, range.offset+length-1)));
	}

	public static String findText(Range range, String tag) {
		Range r=new Range();
		String sval;

		sval="";
		sval+=tag;

		init("", r);

		if(find(range, sval, 0, r)>=0) {
			return extractText(r);
		}

		return null;
	}

	/**
	 * Only values in double quotes are read, as the text between the quotes. The result is "" when
	 * the Range has no attribute region, and null when the name never appears before an '='.
	 */
	public static String getAttribute(Range range, String name) {
		if(range.start==range.end) return "";

		if(range.start<0||range.end<0) return "";

		StringBuffer sb=buffer;
		sb.delete(0, sb.length());

		String result=null;
		boolean match=false;
		boolean end=false;
		boolean dline=false;
		int start, stop, index;
		start=stop=-1;
		index=range.start;

		try {
			for(; index<range.end&&!end; index++) {
				switch(range.text.charAt(index)){
				case '\0':
					end=true;
					break;
				case ' ':
					if(dline&&match) stop=index;
					break;
				case '"':
					if(dline&&match) end=true;

					dline=!dline;

					if(dline) start=index;

					break;
				case '=':
					// A name that does not match clears the buffer so the next name starts afresh;
					// characters inside quotes are never collected.
					if(matchesLower(name, sb)) {
						match=true;
					} else {
						sb.delete(0, sb.length());
					}
					break;
				default:
					if(dline&&match) stop=index;
					else if(!dline) {
						sb.append(Character.toLowerCase(range.text.charAt(index)));
					}
				}
			}
		} catch(Exception e) {
			return "";
		}

		if(match) {
			int length=(stop-start);

			if(length>0) {
				result=new String(range.text.substring(start+1, start+1+length));
			} else {
				result="";
			}
		}

		// "&amp;" in the value is turned back into "&".
		if(result==null) return result;
		else return replaceAll(result, "&amp;", "&");
	}

	private static String replaceAll(String line, String oldString, String newString) {
		StringBuffer sb=new StringBuffer();
		int i=0;
		int index=0;

		while((i=line.indexOf(oldString, index))>=0) {
			sb.append(line.substring(index, i));
			sb.append(newString);
			index=i+oldString.length();
		}

		sb.append(line.substring(index));
		return sb.toString();
	}
}
