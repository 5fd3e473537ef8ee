/*
 * Helpers for parsing mail text. They split strings on delimiter pairs or separator strings, pull
 * single tokens or words out from a given index, and decode HTML entities and MIME encoded words.
 * Other helpers parse a content-type style header into a ParsedHeader and split or join address
 * lists. A fixed table maps small ids to registered Store handlers. Besides that table, every
 * method works only on its arguments. nextToken feeds parseContentType, and splitByString feeds
 * decodeMimeWords.
 */
package email40.app.mail;

import email40.app.encoding.MimeHeaderParser;
import email40.app.log2.Log;
import email40.app.util.Crypto;
import email40.app.util.StringUtils;

import java.util.Vector;

public final class MailUtil {

	/**
	 * Registry slots indexed by the id a Store returns from nextId, so the valid ids are 0 to 8;
	 * register writes to it under a lock on the array, while lookup reads it without one.
	 */
	private final static Store[] handlers = new Store[9];
	private final static char[] mDelimiters = new char[] {};
	private final static char[] mFullNameDelimiters = new char[] {};


	/**
	 * Collects every complete start…end group in scan order; returns null for null input and an
	 * empty vector when no group closes. With start '(' and end ')', "a(b)c(d(e))" yields "b" and
	 * "d(e)", or "(b)" and "(d(e))" when bKeepColon is true; a group still open at the end is
	 * dropped. When search is non-null, only groups containing it are kept.
	 */
	public final static Vector splitTokens(String rawString, char start, char end, boolean bKeepColon, String search) {
		
		if (rawString == null)
			return null;
		
		int rawLen = rawString.length();
		int last = 0;
		int first = 0;
		int nest = 0;
		Vector result = new Vector(4);
		String tmpString = null;
		char ch;
		
		for (int i = 0; i < rawLen; i++) {
			
			if ((ch = rawString.charAt(i)) == start) {
				
				// Distinct delimiters nest, so only the closer that brings nest back to zero ends
				// a group.
				if (start != end) {
					if (nest == 0) {
						last = first = i;
						nest++;
					} else {
						nest++;
					}
				} else {
					// With the special situation like \"XXX YYY\", start == end == '\"'. So we need to treat this
					// special
					// If the inspecting char equals to start at the first time, we set the nest value to 1. What's
					// more, the lever of nest will not increase the second time.

					if (nest == 0) {
						last = first = i;
						nest++;
					} else if (nest == 1) {
						// Anything closer is ignored
						nest--;
						last = i;
					}
				}
				
			} else if (ch == end && nest != 0) {
				
				if (nest == 1) {
					// Anything closer is ignored
					nest--;
					last = i;
				} else {
					nest--;
				}
			}

			// last moves past first only when a group has just closed, which is the signal to emit
			// it.
			if (last > first) {

				if (bKeepColon)
					tmpString = rawString.substring(first, last + 1);
				else
					tmpString = rawString.substring(first + 1, last);

				// Filtered-out groups still advance first below, so scanning carries on after
				// them.
				if (search != null) {
					if (tmpString.indexOf(search) < 0)
						tmpString = null;
				}
				if (tmpString != null) {
					result.addElement(tmpString);
				}
				// Resetting first to last makes this test false until the next opener sets both
				// indices again.
				first = last;
			}
		}

		return result;
	}

	/**
	 * Splits target on each occurrence of sign and filters the pieces; a null target gives an
	 * empty vector. With keychar null and mode 1, only all-digit pieces pass: "12 ab 34" on " "
	 * yields "12" and "34". With keychar set, a piece passes only if it contains keychar, and mode
	 * is not consulted.
	 */
	public final static Vector splitByString(String target, String sign, boolean includedSign, String keychar, short mode) {
		int start = 0;
		int last = 0;
		int targetLen = 0;
		boolean finished = false;

		Vector result = new Vector(4);
		String tmpString = null;
		
		if (target == null) {
			finished = true;
		} else {
			targetLen = target.length();
		}
		
		while (!finished) {

			start = target.indexOf(sign, last);

			if (start >= 0) {
				
				// A sign found at index 0 of target contributes no piece, through the start != 0
				// test below; empty pieces between adjacent signs are still tested and can be
				// added.
				if (start != 0) {
					tmpString = target.substring(last, start);
				} else
					tmpString = "";

				boolean foundKeychar = false;
				
				if (keychar == null) {
					foundKeychar = true;
					// isDigits accepts an empty piece, so mode 1 does not by itself drop the empty
					// pieces between adjacent signs.
					if (mode == 1) {
						if (!isDigits(tmpString))
							foundKeychar = false;
					}
				} else {
					if (tmpString.indexOf(keychar) >= 0)
						foundKeychar = true;
				}
				
				if (foundKeychar && start != 0)
					result.addElement(tmpString);
				last = start + sign.length();
				
			} else {
				// The tail after the last sign is tested like the other pieces, but skipped when
				// target ends exactly with sign.
				if (last != targetLen || last <= 0) {
					tmpString = target.substring(last);
					boolean foundKeychar = false;
					
					if (keychar == null) {
						foundKeychar = true;
						if (mode == 1) {
							if (!isDigits(tmpString))
								foundKeychar = false;
						}
					} else {
						if (tmpString.indexOf(keychar) >= 0)
							foundKeychar = true;
					}
					
					if (foundKeychar)
						result.addElement(tmpString);
				}
				finished = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Stores h in the slot it names, unless that slot is already taken, in which case the earlier
	 * handler stays. In both cases the slot number is returned, so a duplicate id comes back
	 * without error. An id outside 0 to 8 returns -1 and stores nothing.
	 */
	public static short register(Store h) {
		synchronized (handlers) {
			short next = h.nextId();
			if (next < 0 || next >= handlers.length)
				return -1;
			if (handlers[next] == null)
				handlers[next] = h;
			return next;
		}
	}

	/**
	 * Returns null both for an out-of-range id and for an empty slot.
	 */
	public static Store lookup(short idx) {
		if (idx < 0 || idx >= handlers.length)
			return null;
		return handlers[idx];
	}
	
	/**
	 * Accepts only the characters '0' to '9'; an empty string passes because the loop never runs,
	 * and null fails.
	 */
	private static boolean isDigits(String zipCode) {
        
		if (zipCode == null)
            return false;

		int zipCodeLength = zipCode.length();
        boolean isZip = true;
        char c;
        
        for (int i = 0; i < zipCodeLength && isZip; i++) {
            if ((c = zipCode.charAt(i)) < '0' || c > '9')
                isZip = false;
        }
        
        return isZip;
    }
	
	/**
	 * Finds the first start…end group at or after index1, using the same nesting rules as
	 * splitTokens. It returns {token or null, Integer}, where the Integer is the index just past
	 * the closing character, or the string length when nothing closed. For "x a=b" with ' ' and
	 * '=', the token is "a" and the index is 4.
	 */
	public final static Object[] nextToken(String rawString, int index1, char start, char end) {
		
		int rawLen = rawString.length();
		int last = 0;
		int first = 0;
		int nest = 0;
		String result = null;
		char ch;
		int i;

		// The loop runs i++ once more after a token is found before the result test stops it, so
		// the returned index is one past the closer.
		for (i = index1; i < rawLen && result == null; i++) {
			
			if ((ch = rawString.charAt(i)) == start) {
				
				if (start != end) {
					if (nest == 0) {
						last = first = i;
						nest++;
					} else {
						nest++;
					}
				} else {
					// With the special situation like \"XXX YYY\", start == end == '\"'. So we need to treat this.
					// If the inspecting char equals to start at the first time, we set the nest value to 1. What's
					// more,
					// the lever of nest will not increase the second time.
					if (nest == 0) {
						last = first = i;
						nest++;
					} else if (nest == 1) {
						// Anything closer is ignored
						nest--;
						last = i;
					}
				}
			} else if (ch == end && nest != 0) {
				if (nest == 1) {
					// Anything closer is ignored
					nest--;
					last = i;
				} else {
					nest--;
				}
			}
			
			if (last > first) {
				result = rawString.substring(first + 1, last);
				first = last;
			}
		}
		
		// Only when both delimiters are a space does an unclosed group count; it is then returned
		// from its opening space to the end, with that space included.
		if (nest == 1 && start == end && start == ' ') {
			result = rawString.substring(first, rawLen);
		}
		
		// Callers read res[1] to resume scanning; parseContentType passes end - 1 so that the
		// closer of one token can open the next.
		return new Object[] {result, new Integer(i)};
	}

	/**
	 * Returns {word, Integer} for the next space-delimited word at or after index. In "ab cd",
	 * index 0 gives "ab" with index 3, and index 3 gives "cd" with index 5. A string of only
	 * spaces gives null.
	 */
	public final static Object[] nextWord(String rawString, int index) {
		
		int rawLen = rawString.length();
		int last = 0;
		int first = 0;
		int nest = 0;
		String result = null;
		int i;
		char ch;

		for (i = index; i < rawLen && result == null; i++) {
			if ((ch = rawString.charAt(i)) != ' ') {
				if (nest == 0) {
					last = first = i;
					nest++;
				}
				
			} else if (nest == 1) {
				// Anything closer is ignored
				nest--;
				last = i;
			}
			if (last > first) {
				result = rawString.substring(first, last);
				first = last;
			}
		}
		
		// A word running to the end of the string has no closing space, so it is taken here.
		if (nest == 1) {
			result = rawString.substring(first, rawLen);
		}
		
		return new Object[] {result, new Integer(i)};
	}

	/**
	 * True as soon as StringUtils.contains finds any non-null entry of words in sentence; a null
	 * sentence gives false.
	 */
	public final static boolean containsAny(String sentence, String[] words, boolean lowercaseIgnore) {
		String word = null;
		if (sentence != null) {
			for (int i = 0; i < words.length; i++) {
				word = words[i];
				if (word != null) {
					if (StringUtils.contains(sentence, word))
						return true;
				}
			}
		}
		return false;
	}

	public static String emptyIfNull(String s) {
		if (s != null && StringUtils.contains(s, ""))
			return s;
		return "";
	}

	/**
	 * Builds a new string in which recognised entities are replaced and all other characters are
	 * copied. Input that StringUtils.isNotEmpty rejects is returned unchanged. Any exception ends
	 * the scan, and the text decoded so far is returned.
	 */
	final public static String decodeEntities2(String src) {
		final int srcLen;
		int i = 0;
		char c;
		String mLCase;
		if (!StringUtils.isNotEmpty(src))
			return src;

		StringBuffer dst = new StringBuffer();
		srcLen = src.length();
		i = 0;
		mLCase = src.toLowerCase();

		try {
			while (i < srcLen) {
				c = src.charAt(i);
				if (c == '&') {
					/* Possible HTML entity follows */
					if (i + 4 <= srcLen) {
						String entity = src.substring(i, i + 4);

						if (entity.equals("")) {
							dst.append("<");
							i += 3;
							i++;
							continue;
						}

						if (entity.equals("")) {
							dst.append(">");
							i += 3;
							i++;
							continue;
						}
					}

					if (i + 5 <= srcLen) {
						String entity = src.substring(i, i + 5);

						if (entity.equals("")) {
							dst.append("&");
							i += 4;
							i++;
							continue;
						}
					}

					// Six-character named entities: &quot; becomes a double quote and &apos; a
					// single quote.
					if (i + 6 <= srcLen) {
						String entity = src.substring(i, i + 6);

						if (entity.equals("&quot;")) {
							dst.append("\"");
							i += 5;
							i++;
							continue;
						}

						if (entity.equals("&apos;")) {
							dst.append("'");
							i += 5;
							i++;
							continue;
						}
					}

					// Numeric form: the ';' must lie at most six characters past the '&', which
					// leaves up to four characters of number. "&#65;" puts ';' at i + 4, so char
					// 65 is appended and scanning resumes after the ';'.
					if (i + 2 <= srcLen && src.substring(i, i + 2).equals("&#")) {
						Log.getInstance().debug("decodeEntities(): seems to be a numeric entity.");
						int endIndex = 0;
						if ((endIndex = src.indexOf(';', i + 2)) >= 0 && endIndex <= i + 6) {
							String sNum = src.substring(i + 2, endIndex);
							int iNum = 0;

							// Codes 32 to 126 and 192 to 255 (except 215 and 247) are appended as
							// chars; any other value is logged, and the whole entity is consumed
							// without output.
							if ((iNum = StringUtils.parseInt(sNum, 0)) >= 32 && iNum <= 126) {
								dst.append((char) iNum);
							} else if (iNum >= 192 && iNum <= 255 && iNum != 215 && iNum != 247) {
								dst.append((char) iNum);
							} else {
								Log.getInstance().error(
										"decodeEntities(): [WARNING] some numeric html entities are not supported by our decoder(1).");
							}

							// Continue after the terminating ';'.
							i = endIndex;
							i++;
							continue;
						} else {
							// With no ';' close enough, only the '&' is skipped; "#…" and what
							// follows are copied as plain text.
							Log.getInstance().error(
									"decodeEntities(): [WARNING] some numeric html entities are not supported by our decoder.");
							i++;
							continue;
						}
					}

					dst.append(c);
				} else
					dst.append(c);
				i++;
			}
		} catch (Exception ex) {
		}

		return dst.toString();
	}

	/**
	 * Hashes the last path segment of target with Crypto.md5Hex, after cutting everything from the
	 * first '?'. For "dir/img.png?x=1" the hashed text is "img.png". With no '/', the whole string
	 * up to the '?' is used.
	 */
	public static String fileNameOf(String target) {
		// Extracting the name part from an uri.
		int start = 0;
		int sepa = target.indexOf('?');

		if ((start = target.lastIndexOf('/')) == -1) {
			start = 0;
		} else {
			start++;
		}

		String fileName = "";
		if (sepa > 0)
			fileName = target.substring(start, sepa);
		else {
			fileName = target.substring(start);
		}

		// Generate md5 hash of file name.
		fileName = Crypto.md5Hex(fileName);
		return fileName;
	}

	/**
	 * The id depends only on the current millisecond, so calls in the same millisecond return
	 * equal ids.
	 */
	public static String generateId() {
		long idLong = System.currentTimeMillis();
		return Crypto.md5Hex(Long.toString(idLong));
	}

	/**
	 * Returns the URL-decoded text that follows name, searching only after the first '?', and up
	 * to the next '&' or the end. name is matched as a plain substring, so for "p?id=5&x=2" the
	 * name "id=" gives "5". The result is "" when there is no '?' or no match.
	 */
	public static String extractParam(String target, String name) {
		String value = "";
		int sepa;
		if ((sepa = target.indexOf('?')) != -1) {
			if ((sepa = target.indexOf(name, sepa)) != -1) {
				int start = sepa + name.length();
				int end = 0;
				if ((end = target.indexOf('&', start)) != -1) {
					value = target.substring(start, end);
				} else {
					value = target.substring(start);
				}
				value = StringUtils.urlDecode(value);
			}
		}
		return value;
	}

	/**
	 * True only for exactly 32 characters, each a hex digit in either case.
	 */
	public static boolean isMd5Hash(String target) {
		char c;
		boolean is = false;

		if (StringUtils.isNotEmpty(target)) {
			if (target.length() == 32) {
				for (int i = 0; i < 32; i++) {
					if ((c = target.charAt(i)) >= 'a' && c <= 'f' || c >= 'A' && c <= 'F' || c >= '0'
							&& c <= '9') {} else {
						return false;
					}
				}
				is = true;
			}
		}

		return is;
	}

	/**
	 * Text/HTML; charset=us-ascii Multipart/mixed;\n
	 * boundary="---=_NextPartk3u80uab25td56pa96i6" Text/Version:1.0;charset=us-ascii(GB2312)
	 * Multipart ; boundary=003 Multipart/related;type="multipart/alternative";boundary="----
	 * =_NextPart_k6u9wuvqv6p85dn78u6u" Message/rfc822
	 * 
	 * Multipart/alternative\n boundary="Qj7i1ASEHQ2VpwjOidu1v0" Multipart/Mixed; boundary="--=_OTeUkEj9FMfIR.Esupq"
	 * Text/HTML;\n charset="big5"
	 */
	public static ParsedHeader parseContentType(String rawString) {
		int start = 0;
		int end = 0;
		Object[] res = null;
		ParsedHeader Header = null;
		String mName = null;
		String charset = null;
		String value = null;
		int finalPos = 0;

		// Reads the text as up to three name=value pairs with nextToken. A name runs from a space
		// to '='; the first two values run from '=' to ';', and the third to ','. For "x a=b; c=d;
		// e=7," name becomes "a", value "b" and number 7. A null or empty input returns null.
		if (StringUtils.isNotEmpty(rawString)) {
			Header = new ParsedHeader();
			res = nextToken(rawString, start, ' ', '=');
			end = ((Integer) res[1]).intValue();
			mName = (String) res[0];

			if (StringUtils.isNotEmpty(mName)) {
				Header.name = mName;
				res = nextToken(rawString, end - 1, '=', ';');
				end = ((Integer) res[1]).intValue();
				charset = (String) res[0];

				if (StringUtils.isNotEmpty(charset)) {
					Header.value = charset;
				}

				res = nextToken(rawString, end, ' ', '=');
				end = ((Integer) res[1]).intValue();
				String prop = (String) res[0];

				if (StringUtils.isNotEmpty(prop)) {
					res = nextToken(rawString, end - 1, '=', ';');
					end = ((Integer) res[1]).intValue();
					value = (String) res[0];
					if (StringUtils.isNotEmpty(value)) {
					}

					res = nextToken(rawString, end, ' ', '=');
					end = ((Integer) res[1]).intValue();
					String length = (String) res[0];
					if (StringUtils.isNotEmpty(length)) {

						// Integer.parseInt throws NumberFormatException if this third value holds
						// anything other than an optional sign and digits.
						res = nextToken(rawString, end - 1, '=', ',');
						finalPos = ((Integer) res[1]).intValue();
						String fileName = (String) res[0];

						if (StringUtils.isNotEmpty(fileName)) {
							Header.number = Integer.parseInt(fileName);
						}
					}
				}
			}
		}

		return Header;
	}

	/**
	 * Splits a trimmed address list into extracted addresses; null or empty input returns null. In
	 * strict mode empty extractions are dropped, while lenient mode keeps them, null included.
	 * With ';' present, "a;b;" is cut into "a" and "b", and the trailing separator adds no entry.
	 */
	public static String[] splitAddresses(String rawString, boolean strict) {
		
		if (!StringUtils.isNotEmpty(rawString))
			return null;
		
		rawString = rawString.trim();
		Vector nameVector = new Vector();
		int start = 0;
		int end = 0;
		int finalPos = 0;
		String accept;

		// Entries are separated by ';', or by ',' when no ';' is present.
		finalPos = rawString.indexOf(';');
		// The separator is chosen once for the whole string, so a list that mixes ',' and ';' is
		// cut only at ';'.
		char splitChar = ';';
		
		if (finalPos < 0) {
			finalPos = rawString.indexOf(',');
			splitChar = ',';
		}

		while (finalPos != -1) {
			end = finalPos;
			String temp = rawString.substring(start, end);
			
			if (strict)
				accept = StringUtils.extractAddress(temp);
			else
				accept = StringUtils.extractAddressLenient(temp);
			
			if (accept != null)
				accept = accept.trim();
			
			if (StringUtils.isNotEmpty(accept)) {
				nameVector.addElement(accept);
			} else if (!strict) {
				nameVector.addElement(accept);
			}
			
			start = end;
			
			if (splitChar == ',')
				finalPos = rawString.indexOf(',', start + 1);
			else
				finalPos = rawString.indexOf(';', start + 1);
			
			if (finalPos != -1) {
				start = end + 1;
			}
		}
		
		// The text after the last separator is extracted here; if no separator was found, start is
		// 0 and the whole string is taken.
		if (start == 0 || start + 1 < rawString.length() - 1) {
			if (start != 0) {
				start = end + 1;
			}
			
			rawString = rawString.substring(start);
			if (strict)
				accept = StringUtils.extractAddress(rawString);
			else
				accept = StringUtils.extractAddressLenient(rawString);
			
			if (StringUtils.isNotEmpty(accept)) {
				nameVector.addElement(accept);
			} else if (!strict) {
				nameVector.addElement(accept);
			}
		}

		String[] resultList = new String[nameVector.size()];
		nameVector.copyInto(resultList);

		return resultList;
	}

	/**
	 * Appends ';' after each element, including the last, so {"a","b"} gives "a;b;"; a null array
	 * gives "".
	 */
	public static String joinList(String[] list) {
		String result = null;
		if (list == null)
			return "";
		
		StringBuffer SB = new StringBuffer();
		
		for (int i = 0; i < list.length; i++) {
			SB.append(list[i]).append(';');
		}
		
		result = SB.toString();
		return result;
	}

	/**
	 * Decodes only text that begins with "=?", and returns other input unchanged. The text is
	 * split on single spaces, each piece is decoded with MimeHeaderParser.decodeWords, and pieces
	 * that decode to nothing are skipped. The pieces are then rejoined and the result is trimmed.
	 */
	public static String decodeMimeWords(String source) {
		if (StringUtils.isNotEmpty(source) && source.startsWith("=?")) {

			StringBuffer buffer = new StringBuffer();
			Vector strings = MailUtil.splitByString(source, " ", true, null, (short) 0);
			
			if (strings.size() > 0) {
				boolean lastEncoded = false;
				for (int i = 0; i < strings.size(); i++) {
					String word = (String) strings.elementAt(i);
					boolean encoded = word.startsWith("=?");
					word = MimeHeaderParser.decodeWords(word);
					if (StringUtils.isNotEmpty(word)) {
						// white space between two encoded words is dropped, any other is kept
						if (buffer.length() > 0 && !(encoded && lastEncoded)) {
							buffer.append(' ');
						}
						buffer.append(word);
						// lastEncoded changes only for pieces that were kept, so a skipped empty
						// piece does not break up a run of encoded words.
						lastEncoded = encoded;
					}
				}
			}

			source = buffer.toString();
			return source.trim();
		}
		return source;
	}
}
