package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a server's product from &lt;ProductInfo&gt;&lt;Product&gt;NVR&lt;/Product&gt;...
 * &lt;/ProductInfo&gt; and hands a new ProductInfo to DataManager. The product text goes through
 * ProductInfo.setProduct, so an ENR product such as "ENR-G2" also sets the ENR type.
 */
public class ProductInfoParser {

	private String product;

	/**
	 * Returns false when the reply holds no non-empty Product element or on any exception;
	 * DataManager then keeps its previous product info.
	 */
	public boolean parse(InputStream inputStream) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, new ProductInfoHandler());
		} catch (Exception e) {
			return false;
		}
		if (product == null || product.length() == 0) {
			return false;
		}
		ProductInfo info = new ProductInfo();
		info.setProduct(product);
		DataManager.getInstance().setProductInfo(info);
		return true;
	}

	private class ProductInfoHandler extends DefaultHandler {

		private StringBuilder text;

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// A parser that is not namespace aware may leave localName empty.
			String tag = (localName == null || localName.length() == 0) ? name : localName;
			text = tag.equals("Product") ? new StringBuilder() : null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (text != null) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			String tag = (localName == null || localName.length() == 0) ? name : localName;
			if (tag.equals("Product") && text != null) {
				product = text.toString().trim();
			}
			text = null;
		}
	}
}
