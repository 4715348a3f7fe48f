package com.belvenix.js;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;

import org.apache.oro.text.perl.Perl5Util;

/**Does JavaScript syntax verification by searching for certain 
 * specifically invalid syntax rather than specifically valid syntax.
 */
public class JSSyntaxScanner extends Base{

	private static Logger log = new Logger(JSSyntaxScanner.class.getName());
	
	/**
	 * Returns a new scanner on every call; nothing is shared between calls.
	 */
	public static JSSyntaxScanner instance() {
        return new JSSyntaxScanner();
    }
	
	public void scanHTML(String buf, String origFileName) throws Exception {
		Perl5Util regex = new Perl5Util();
		if (buf == null) return;
		int length = buf.length();
		int start = 0;
		boolean inScript = false;
		int line = 1;
		int lineChar = 0;
		
		for (int i=0; i<length; i++) {
			char theChar = buf.charAt(i);
			lineChar += 1;
			switch (theChar) {
			case '\n':
			case '\r':
				// '\r' and '\n' each count as a line, so a CRLF advances the line number by two.
				line += 1;
				lineChar = 0;
				break;
			case '<':
			// length > i+8 ensures the eight characters after '<' exist. Matching is
			// case-insensitive, and a closing tag outside a script block is ignored.
			if (length > i+8 && buf.regionMatches(true, i+1, "/script>", 0, 8)) {
				if (inScript) {
					if (start != i) scanJS(buf.substring(start, i), origFileName);
					i += 8; lineChar += 8;
					inScript = false;
				}
			} else if (length > i+6 && buf.regionMatches(true, i+1, "script", 0, 6)) {
				// only script blocks without a language/type, or with a JavaScript one, are scanned
				boolean snip = false;
				int lstart=i;
				int rstart=buf.indexOf(">", i+7);
				if (buf.charAt(i+7) == '>') {
					snip = true;
				} else if (rstart == -1) {
					throw new Exception("Script block with missing rightbracket at line: "+line);
				} else {
					String sub = buf.substring(i+7, rstart+1);
					snip = true;
					// Only a language or type attribute can exclude a block. With either present,
					// it must mention javascript, ecmascript or jscript, so type="text/template"
					// is skipped.
					if (regex.match("m#(language|type)=#i", sub)) {
						if (!regex.match("m#(language|type)=.*(javascript|ecmascript|jscript)#i", sub))
							snip = false;
					}
				}
				if (snip) { 
					inScript = true;
					// Columns then restart from the tag's width, and scanning resumes just past
					// the '>'.
					lineChar = rstart - lstart;
					i = rstart;
					start = i+1;
				}
			}
			default:
				break;
			}
		}			
	}
	
	/**
	 * A small lexer whose only check is a comma directly before '}' or ']'. Strings, comments and
	 * regex literals are skipped so commas inside them don't count.
	 */
	public void scanJS(String buffer, String origFileName) throws Exception {
		if (buffer == null) return;
		int length = buffer.length();
		// vars to keep track of when the last , was encountered, in case of a trailing comma
		boolean haveComma = false;
		int commaCharPos = 0;
		
		int pos = 0;
		// tokens less than 0: all the non-character tokens
		int TT_EOL = -1, TT_COMMENT = -2, TT_STRING = -3, TT_NUMBER = -4, TT_WORD = -5, TT_REGEX = -6;
		int lastToken = TT_EOL;
		int lastQuote = 0;
		boolean stringPlus = false;
		while (pos < buffer.length()) {
			if (lastToken != '+') stringPlus = false;
			char theChar = buffer.charAt(pos);
			switch (theChar) {
			case '\r':
			// A newline leaves haveComma set, so "[1,\n]" is still reported.
			case '\n':
				pos += 1;
				lastToken = TT_EOL;
				break;
			case ' ':
			case '\t':
				pos += 1;
				// whitespace does not reset haveComma, so a comma followed by spaces
				// and a closing bracket is still reported as a trailing comma
				break;
			case '"':
			case '\'':
				pos = matchString(buffer, pos);
				stringPlus = false;
				lastToken = TT_STRING;
				lastQuote = theChar;
				haveComma = false;
				break;
			case '+':
				if (lastToken == TT_STRING)	stringPlus = true;
				lastToken = theChar;
				haveComma = false;
				pos += 1;
				break;
			case ',':
				haveComma = true;
				commaCharPos = pos;
				pos += 1;
				break;
			case '/':
				if (buffer.charAt(pos+1) == '/') {
					int eol = findEOL(buffer, pos+2);
					pos = eol; lastToken = TT_EOL;
				} else if (buffer.charAt(pos+1) == '*')	{
					int index = buffer.indexOf("*/", pos+2);
					pos = (index == -1) ? length : index + 2;
				} else {
					// not a comment, so treat a bare / as a regex or division operator
					haveComma = false;
					// After a word, number, ')' or ']', a '/' is division. Otherwise it starts a regex
					// literal, skipped with matchString using '/' as the delimiter.
					if (lastToken == TT_WORD || lastToken == TT_NUMBER || lastToken == ')' || lastToken == ']') {
						pos++;
					} else {
						pos = matchString(buffer, pos);
						lastToken = TT_REGEX;
					}
				}
				break;
			// Digits are consumed one at a time, so "12" gives two number tokens. Only lastToken
			// matters, so this is harmless.
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9':           
				lastToken = TT_NUMBER;
				pos += 1;
				haveComma = false;
				break;
			default:
				if (Character.isJavaIdentifierStart(theChar)) {
					String id = grabIdentifier(buffer, pos);
					lastToken = TT_WORD;
					pos += id.length();
					haveComma = false;
				} else if (theChar == '}' || theChar == ']') {
					// if we just encountered a comma and we're at the end of a literal, we have a trailing comma
					if (haveComma) {
						// commaCharPos points at the offending comma, not the bracket.
						throw new TrailingCommaException(buffer,origFileName, theChar, commaCharPos); 	
					}
					lastToken = theChar;
					pos += 1;
					haveComma = false;
				} else {
					lastToken = theChar;
					pos += 1;
					haveComma = false;
				}
			}
      	      		
		}
	}

	/** Given a buffer with an opening quote at index <i>pos</i>, returns a pos at the next 
	  * character after the closing quote (or the end of the buffer).
	  * NOTE: knows about escapes, won't follow escaped quotes
	  */
	public static int matchString(String buffer, int pos) {
		int length = buffer.length();
		// The delimiter is whatever character sits at pos, so this serves ', " and /. For "a\"b"
		// starting at 0, the escaped quote is skipped and 6 is returned.
		char quote = buffer.charAt(pos++);
		for (; pos<length; pos++) {
			char theChar = buffer.charAt(pos);
			if (theChar == quote) return pos+1;
			if (theChar == '\\') pos++;
		}
		// An unterminated string runs to the end of the buffer.
		return length;
	}

	/** Given <i>pos</i> at some point in the middle of a line, return the position
	  *  of the next line break, or the end of the buffer.
	  */ 
	public static int findEOL(String buffer, int pos) {
		for (; pos<buffer.length(); pos++) {
			char theChar = buffer.charAt(pos);
			if ( theChar=='\r' || theChar=='\n') return pos;
		}
		// Returns the index of the break itself, not the index after it, so the caller's next step
		// sees the newline.
		return pos;
	}

	/**Pull off the full javascript identifier that involves the current character
	  * We assume that we're at the start of an identifier, and return the identifier 
	  */
	public static String grabIdentifier(String buffer, int start) throws Exception {
		//need to grab so we know where the string ends
		int pos = start;
		char theChar = buffer.charAt(pos);
		if ( !JSTranslater.isJSIdentifierStart(theChar)) {
			throw new Exception("not at the start of an identifier");
		}
		while (true) {
			pos++;
			if (pos >= buffer.length()) break;
			theChar = buffer.charAt(pos);
			if (!JSTranslater.isJSIdentifierPart(theChar)) break;
		} 
		// Always at least one character long, since the start character was checked above.
		return buffer.substring(start, pos);
		
	}
}
