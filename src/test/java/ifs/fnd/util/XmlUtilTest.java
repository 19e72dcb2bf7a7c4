/*
 * Parses a small document, finds elements by name, and formats it back to text and bytes, checking
 * that the non-ASCII text survives each step.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class XmlUtilTest {

   @Test
   void parseFindAndFormat() throws Exception {
      Document doc = XmlUtil.parseDocument(new InputSource(new StringReader(
         "<order><head><no>7</no></head><line no=\"1\">gr\u00fcn</line></order>")));
      Element root = doc.getDocumentElement();
      // With true the search reaches "no" nested under head; with false only direct children of
      // the root are searched, so it is not found.
      assertEquals("7", XmlUtil.findElement(root, "no", true).getTextContent());
      assertNull(XmlUtil.findElement(root, "no", false));

      String text = XmlUtil.formatDocument(doc, "UTF-8", false);
      assertTrue(text.contains("<line no=\"1\">gr\u00fcn</line>"), text);
      Document again = XmlUtil.parseDocument(new InputSource(new StringReader(text)));
      assertEquals("gr\u00fcn", XmlUtil.findElement(again.getDocumentElement(), "line", false).getTextContent());

      // With true the output is indented, putting the line element on its own line after four
      // spaces; a null encoding is accepted.
      assertTrue(XmlUtil.formatDocument(doc, null, true).contains("\n    <line"));
      // The bytes are decoded as UTF-8 here, so they must hold the non-ASCII text in that
      // encoding.
      String bytes = new String(XmlUtil.formatDocumentToByteArray(doc, "UTF-8", false), StandardCharsets.UTF_8);
      assertTrue(bytes.contains("gr\u00fcn</line>"), bytes);
   }
}
