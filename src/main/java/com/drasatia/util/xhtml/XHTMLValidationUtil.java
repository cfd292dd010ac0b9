/*
 * Checks XHTML text against a schema that is loaded once from the classpath when the class
 * initialises. Fragments are first wrapped in a minimal html document whose body holds a single
 * div, and full documents are checked as given. Parse errors become IllegalArgumentException with
 * their position, and any other failure becomes IllegalStateException.
 */
package com.drasatia.util.xhtml;

import com.drasatia.common.xml.ClasspathLSEntityResolver;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XHTMLValidationUtil {

  public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

  private static Schema mSchema = null;

  static {
    // Load the xsd.
    SchemaFactory schemaFactory = SchemaFactory
        .newInstance("http://www.w3.org/2001/XMLSchema");
    // Wraps the factory's existing resolver in ClasspathLSEntityResolver, so resources that the
    // xsd refers to go through that resolver.
    schemaFactory.setResourceResolver(new ClasspathLSEntityResolver(
        schemaFactory.getResourceResolver()));
    try {
      mSchema = schemaFactory.newSchema(XHTMLValidationUtil.class
          .getResource("/META-INF/xhtml1-drasatia.xsd"));
    } catch (SAXException e) {
      e.printStackTrace();
    }

  }

  public static void validate(String pSourceText) {
    validate(pSourceText, false);
  }

  public static void validate(String pSourceText, boolean pFullHtml) {

    String xhtml = null;
    // For example, "<p>x</p>" becomes the wrapper with "<div><p>x</p></div>" in its body. Columns
    // reported on the fragment's first line therefore include the wrapper prefix.
    if (!pFullHtml) {
      // Build the full html.
      xhtml = String
          .format(
              "<html xmlns=\"%s\"><head><title>title</title></head><body><div>%s</div></body></html>",
              XHTML_NAMESPACE, pSourceText);
    } else {
      xhtml = pSourceText;
    }
    try {
      // Create an XSD Validator
      Validator validator = mSchema.newValidator();
      // Read the source without resolving external entities or DTDs.
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      // Namespace awareness is needed for elements to match the XHTML namespace that the schema
      // declares.
      parserFactory.setNamespaceAware(true);
      // These three features stop the parser from fetching external entities or DTDs named in the
      // input.
      parserFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      parserFactory.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd",
          false);
      XMLReader reader = parserFactory.newSAXParser().getXMLReader();
      // Validate this source i.e. the full html.
      validator.validate(new SAXSource(reader, new InputSource(
          new StringReader(xhtml))));
    } catch (SAXParseException saxEx) {
      // Must be caught before the generic handler, because SAXParseException is a subclass of
      // Exception.
      throw new IllegalArgumentException("Invalid content at column: "
          + saxEx.getColumnNumber() + ", line: " + saxEx.getLineNumber()
          + ", systemId: " + saxEx.getSystemId() + ", publicId: "
          + saxEx.getPublicId(), saxEx);
    } catch (Exception e) {
      throw new IllegalStateException("Not valid XHTML", e);
    }
  }
}
