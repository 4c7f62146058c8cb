/*
 * Checks the XMLUtils readers against a parsed element and checks getElementAsString against a
 * built one, reparsing its output to show that text and attributes were escaped.
 */
package com.gartalin.library.java.file;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtilsTest {

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test
	public void readsTextIntsAndAttributes() throws Exception {
		Element root = parse("<r><n></n><n>7</n><n>x</n><p k=\"v\"/><bad>x</bad></r>");
		// The first n is empty, so the expected "7" shows that empty elements are passed over;
		// getTextValues leaves the empty one out in the same way.
		assertEquals("7", XMLUtils.getTextValue(root, "n"));
		assertEquals(Integer.valueOf(7), XMLUtils.getIntValue(root, "n", -1));
		// Text that is not a number gives the default.
		assertEquals(Integer.valueOf(-1), XMLUtils.getIntValue(root, "bad", -1));
		assertEquals("d", XMLUtils.getTextValue(root, "none", "d"));
		assertEquals(java.util.Arrays.asList("7", "x"), XMLUtils.getTextValues(root, "n"));
		List<Map<String, String>> attrs = XMLUtils.getAttributes(root, "p");
		assertEquals(Collections.singletonMap("k", "v"), attrs.get(0));
		assertThrows(IllegalArgumentException.class, () -> XMLUtils.getTextValue(null, "n"));
	}

	@Test
	public void elementAsStringEscapesTextAndAttributes() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element outer = doc.createElement("outer");
		// The text and the attribute carry <, & and quotes, so they survive the reparse only if
		// they were escaped.
		outer.appendChild(XMLUtils.CreateElement("item", "a<b & c", Collections.singletonMap("note", "say \"x\" & <y>"), doc));
		String xml = XMLUtils.getElementAsString(outer, false);
		Element back = (Element) parse(xml).getFirstChild();
		assertEquals("a<b & c", back.getTextContent());
		assertEquals("say \"x\" & <y>", back.getAttribute("note"));
		// With false the string includes outer's own tags, and with true it holds only the
		// children, here the one item; that is why it equals the reparsed item's string.
		assertEquals(XMLUtils.getElementAsString(back, false), XMLUtils.getElementAsString(outer, true));
		outer.appendChild(doc.createEntityReference("nbsp"));
		// An entity reference child is written back as &nbsp; rather than expanded.
		assertTrue(XMLUtils.getElementAsString(outer, false).endsWith("&nbsp;</outer>"));
	}
}
