package standin;

/**
 * A small XML writer: elements without whitespace between them (the app's SAX parsers keep any
 * text they see, so none is added), attributes and text escaped.
 */
public class Xml {
	private final StringBuilder sb = new StringBuilder();

	public static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/** Opens an element with attributes given as name, value pairs (null values left out). */
	public Xml open(String name, String... attrs) {
		sb.append('<').append(name);
		attrs(attrs);
		sb.append('>');
		return this;
	}

	/** A self-closed element with attributes. */
	public Xml empty(String name, String... attrs) {
		sb.append('<').append(name);
		attrs(attrs);
		sb.append("/>");
		return this;
	}

	public Xml close(String name) {
		sb.append("</").append(name).append('>');
		return this;
	}

	/** An element holding only text; a null text is left out entirely. */
	public Xml text(String name, Object text) {
		if (text != null) {
			sb.append('<').append(name).append('>').append(esc(String.valueOf(text))).append("</").append(name).append('>');
		}
		return this;
	}

	public Xml raw(String s) {
		sb.append(s);
		return this;
	}

	private void attrs(String[] attrs) {
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i + 1] != null) {
				sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			}
		}
	}

	@Override
	public String toString() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + sb;
	}
}
