package com.syvirel.pivot.mdx.parser.impl;

import com.syvirel.pivot.mdx.MdxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts an MDX text into tokens: names, bracketed names, strings, numbers and symbols. Comments
 * (<code>//</code>, <code>--</code> and <code>/* ... *&#47;</code>) are skipped.
 */
public class MdxLexer {

	/**
	 * Kinds of tokens.
	 */
	public enum Kind {
		/** A plain name or keyword. */
		NAME,
		/** A name between brackets: [name]. */
		QUOTED_NAME,
		/** A key between brackets after an ampersand: &amp;[key]. */
		KEY,
		/** A string between single or double quotes. */
		STRING,
		/** A number. */
		NUMBER,
		/** A symbol: , . ( ) { } : ; + - * / = &lt;&gt; &lt; &gt; &lt;= &gt;= || */
		SYMBOL,
		/** The end of the text. */
		EOF
	}

	/**
	 * A token of the text.
	 */
	public static class Token {
		/** Kind of the token. */
		public final Kind kind;
		/** Text of the token, unquoted for names and strings. */
		public final String text;
		/** Offset of the token in the MDX text. */
		public final int offset;
		/** Line (from 1) of the token. */
		public final int line;
		/** Column (from 1) of the token. */
		public final int column;

		public Token(Kind kind, String text, int offset, int line, int column) {
			this.kind = kind;
			this.text = text;
			this.offset = offset;
			this.line = line;
			this.column = column;
		}

		/** @return true if this is the given symbol */
		public boolean isSymbol(String s) {
			return kind == Kind.SYMBOL && text.equals(s);
		}

		/** @return true if this is the given keyword (an unquoted name, case-insensitive) */
		public boolean isKeyword(String k) {
			return kind == Kind.NAME && text.equalsIgnoreCase(k);
		}

		/** @return the token as written, for error messages */
		public String describe() {
			switch (kind) {
			case EOF:
				return "end of statement";
			case QUOTED_NAME:
				return "'[" + text + "]'";
			case KEY:
				return "'&[" + text + "]'";
			case STRING:
				return "string '" + text + "'";
			default:
				return "'" + text + "'";
			}
		}

		@Override
		public String toString() {
			return describe();
		}
	}

	/** The text. */
	protected final String text;

	/** Position of the next character. */
	protected int pos = 0;

	/** Line of the next character. */
	protected int line = 1;

	/** Offset of the first character of the current line. */
	protected int lineStart = 0;

	public MdxLexer(String text) {
		this.text = text;
	}

	/**
	 * Cuts the whole text into tokens; the last token is {@link Kind#EOF}.
	 *
	 * @return the tokens
	 * @throws MdxException on an unterminated name, string or comment, or an unknown character
	 */
	public List<Token> tokenize() throws MdxException {
		// The list always ends with exactly one EOF token. An empty or blank text gives only EOF.
		final List<Token> tokens = new ArrayList<>();
		Token t;
		do {
			t = next();
			tokens.add(t);
		} while (t.kind != Kind.EOF);
		return tokens;
	}

	protected MdxException error(String message, int offset) {
		return new MdxException("MDX lexical error at line " + line + ", column " + (offset - lineStart + 1) + ": " + message);
	}

	protected void skipBlanksAndComments() throws MdxException {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// Newlines are handled apart from other blanks to keep line and lineStart right for
			// error positions.
			if (c == '\n') {
				pos++;
				line++;
				lineStart = pos;
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else if (text.startsWith("//", pos) || text.startsWith("--", pos)) {
				while (pos < text.length() && text.charAt(pos) != '\n') {
					pos++;
				}
			} else if (text.startsWith("/*", pos)) {
				// Newlines inside the comment are counted so later tokens keep right positions. An
				// unclosed comment is reported at its start.
				int start = pos;
				int end = text.indexOf("*/", pos + 2);
				if (end < 0) {
					throw error("comment not closed", start);
				}
				for (int i = pos; i < end; i++) {
					if (text.charAt(i) == '\n') {
						line++;
						lineStart = i + 1;
					}
				}
				pos = end + 2;
			} else {
				return;
			}
		}
	}

	protected Token token(Kind kind, String s, int start) {
		return new Token(kind, s, start, line, start - lineStart + 1);
	}

	protected Token next() throws MdxException {
		skipBlanksAndComments();
		final int start = pos;
		if (pos >= text.length()) {
			return token(Kind.EOF, "", start);
		}
		final char c = text.charAt(pos);
		if (c == '[') {
			return token(Kind.QUOTED_NAME, readDelimited(']', "name not closed by ']'"), start);
		}
		// '&' counts only when followed by '['. pos skips the '&' so that readDelimited starts on
		// the '['. A lone '&' falls through to "unexpected character".
		if (c == '&' && pos + 1 < text.length() && text.charAt(pos + 1) == '[') {
			pos++;
			return token(Kind.KEY, readDelimited(']', "name not closed by ']'"), start);
		}
		if (c == '\'' || c == '"') {
			return token(Kind.STRING, readDelimited(c, "string not closed by " + c), start);
		}
		// A number may start with '.' when a digit follows, as in .5. A '.' before anything else
		// is a symbol.
		if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
			return token(Kind.NUMBER, readNumber(), start);
		}
		// Names hold letters, digits, '_' and '$', but never start with a digit, since digits are
		// taken as numbers above.
		if (Character.isLetter(c) || c == '_' || c == '$') {
			while (pos < text.length()
					&& (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '$')) {
				pos++;
			}
			return token(Kind.NAME, text.substring(start, pos), start);
		}
		// Two-character symbols are tried before single ones, so "<=" is not cut into "<" and "=".
		// A lone '|' is not a symbol and throws.
		for (String s : new String[] { "<>", "<=", ">=", "||" }) {
			if (text.startsWith(s, pos)) {
				pos += 2;
				return token(Kind.SYMBOL, s, start);
			}
		}
		if (",.(){}:;+-*/=<>".indexOf(c) >= 0) {
			pos++;
			return token(Kind.SYMBOL, String.valueOf(c), start);
		}
		throw error("unexpected character '" + c + "'", start);
	}

	/**
	 * Reads the text up to a closing character, where a doubled closing character stands for
	 * itself: a [name] (closed by ]) or a string between quotes.
	 */
	protected String readDelimited(char closing, String unclosed) throws MdxException {
		// pos is on the opening character, which is skipped. A doubled closing character stands
		// for one: [a]]b] reads a]b, and 'it''s' reads it's.
		final int start = pos;
		pos++;
		final StringBuilder sb = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == closing) {
				if (pos + 1 < text.length() && text.charAt(pos + 1) == closing) {
					sb.append(closing);
					pos += 2;
				} else {
					pos++;
					return sb.toString();
				}
			} else {
				// Newlines inside names and strings are kept in the text and counted for
				// positions.
				if (c == '\n') {
					line++;
					lineStart = pos + 1;
				}
				sb.append(c);
				pos++;
			}
		}
		throw error(unclosed, start);
	}

	/**
	 * Reads 12, 12.5, .5, 1e10 or 1.5E-3. In "1." the '.' is left as a symbol. A sign is never
	 * part of the number, since unary minus is parsed separately.
	 */
	protected String readNumber() {
		final int start = pos;
		while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		if (pos < text.length() && text.charAt(pos) == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
			pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
		}
		// An exponent without digits is rolled back: "2e" gives the number 2, then the name e.
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int save = pos;
			pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
				pos++;
			}
			if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
			} else {
				pos = save;
			}
		}
		return text.substring(start, pos);
	}

}
