/*
 * Checks that a text fragment is well-formed XML whose entities resolve against html5.dtd, by
 * wrapping it in a prolog, DOCTYPE and body element and parsing it with a ValidateEntitiesHandler.
 */
package com.drasatia.util.xml;

import com.drasatia.common.util.xml.ParserUtilities;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class XMLValidatorUtil
{
  public static final String XML_NAMESPACE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

  public static void validateWithHtml5Entities(String pText)
  {
    try {
      // The wrapper adds no line breaks, so columns on pText's first line are offset by the prefix
      // length.
      String xml = String.format("%s<!DOCTYPE document SYSTEM \"html5.dtd\"><body>%s</body>", XML_NAMESPACE, pText);
      // Each parse has its own handler, since the handler keeps the parse's locator.
      ValidateEntitiesHandler handler = new ValidateEntitiesHandler();
      ParserUtilities.parse(new InputSource(IOUtils.toInputStream(xml, "UTF-8")), handler, handler, handler, handler);
    } catch (SAXParseException saxEx) {
      // SAXParseException must be caught before Exception, since it is a subclass.
      throw new IllegalArgumentException("Invalid content at column: " + saxEx.getColumnNumber() + ", line: " + saxEx.getLineNumber() + ", systemId: "
          + saxEx.getSystemId() + ", publicId: " + saxEx.getPublicId(), saxEx);
    } catch (Exception e) {
      throw new IllegalStateException("Not valid XML", e);
    }
  }
}
