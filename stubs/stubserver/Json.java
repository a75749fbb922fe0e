/* Part of the stand-in for the app's own HTTP server (see StubServer): a minimal JSON reader and
 * writer, so the server needs nothing beyond the JDK. Objects read as LinkedHashMap, arrays as
 * ArrayList, numbers as Long or Double, plus String, Boolean and null. Written doubles always
 * keep a decimal point (70.0, not 70), since the app casts weight and height to Double; the
 * output is ASCII (other characters as \\uXXXX), so a reader that assumes ISO-8859-1 still gets
 * the text right. */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json p = new Json(text);
		p.skipSpace();
		Object v = p.value();
		p.skipSpace();
		if (p.i != p.s.length()) {
			throw p.error("trailing text");
		}
		return v;
	}

	/** Parses a JSON object; an empty or non-object body gives an empty map. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		if (text == null || text.trim().isEmpty()) {
			return new LinkedHashMap<String, Object>();
		}
		Object v = parse(text);
		return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
	}

	private Object value() {
		if (i >= s.length()) {
			throw error("unexpected end");
		}
		char c = s.charAt(i);
		switch (c) {
		case '{':
			return object();
		case '[':
			return array();
		case '"':
			return string();
		case 't':
			return literal("true", Boolean.TRUE);
		case 'f':
			return literal("false", Boolean.FALSE);
		case 'n':
			return literal("null", null);
		default:
			return number();
		}
	}

	private Map<String, Object> object() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		i++;
		skipSpace();
		if (peek() == '}') {
			i++;
			return map;
		}
		while (true) {
			skipSpace();
			if (peek() != '"') {
				throw error("name expected");
			}
			String name = string();
			skipSpace();
			expect(':');
			skipSpace();
			map.put(name, value());
			skipSpace();
			char c = next();
			if (c == '}') {
				return map;
			}
			if (c != ',') {
				throw error("',' or '}' expected");
			}
		}
	}

	private List<Object> array() {
		List<Object> list = new ArrayList<Object>();
		i++;
		skipSpace();
		if (peek() == ']') {
			i++;
			return list;
		}
		while (true) {
			skipSpace();
			list.add(value());
			skipSpace();
			char c = next();
			if (c == ']') {
				return list;
			}
			if (c != ',') {
				throw error("',' or ']' expected");
			}
		}
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = next();
			switch (e) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (i + 4 > s.length()) {
					throw error("bad \\u escape");
				}
				sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
				break;
			default: sb.append(e); break;
			}
		}
	}

	private Object literal(String word, Object v) {
		if (!s.startsWith(word, i)) {
			throw error("bad literal");
		}
		i += word.length();
		return v;
	}

	private Object number() {
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String t = s.substring(start, i);
		if (t.isEmpty()) {
			throw error("value expected");
		}
		try {
			if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) {
				return Long.valueOf(t);
			}
			return Double.valueOf(t);
		} catch (NumberFormatException ex) {
			throw error("bad number " + t);
		}
	}

	private void skipSpace() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private char peek() {
		if (i >= s.length()) {
			throw error("unexpected end");
		}
		return s.charAt(i);
	}

	private char next() {
		char c = peek();
		i++;
		return c;
	}

	private void expect(char c) {
		if (next() != c) {
			throw error("'" + c + "' expected");
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}

	/** Writes maps, collections, strings, numbers, booleans and null as JSON text. */
	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "0.0" : Double.toString(d));
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String str) {
		sb.append('"');
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
