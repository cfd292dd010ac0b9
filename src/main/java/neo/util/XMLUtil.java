/*
 * XSLT helpers plus text cleanup for XML content. Both transform overloads compile the stylesheet
 * with a factory from newTransformerFactory, write the output into memory and return it as a
 * ByteArrayInputStream, or log and return null if any step throws. The three-argument form first
 * parses the document into a DOM with an entity resolver wrapped by withoutExternalFallback.
 * stripInvalidXmlCharacters and getTextValue work on strings alone: the first drops control
 * characters, the second strips tags and decodes a few entities.
 */
package neo.util;

import com.drasatia.common.xml.LoggingErrorListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Util class that wrap technologies like XSLT
 */
public final class XMLUtil {

    private static final Logger LOGGER = Logger.getLogger(XMLUtil.class);

    public static String stripInvalidXmlCharacters(String in) {
        if (in == null || "".equals(in)) return "";
        StringBuffer out = new StringBuffer();
        char c;
        for (int i = 0; i < in.length(); i++) {
            c = in.charAt(i);
            // isISOControl covers 0x00 to 0x1F and 0x7F to 0x9F, and of these only tab, line feed
            // and carriage return are kept, so a NUL between two letters is removed while a tab
            // stays; null and "" both give "".
            if (!Character.isISOControl(c) || c == 0x9 || c == 0xA || c == 0xD) {
                out.append(c);
            }
        }
        return out.toString();
    }


    public static InputStream transform(InputStream pDocument, InputStream pStyleSheet, EntityResolver pResolver) {
        byte[] bytes = null;
        try {
            Source xslSource = new StreamSource(pStyleSheet);
            TransformerFactory factory = newTransformerFactory();

            // The stylesheet is compiled before the document is read, so a broken stylesheet fails
            // without consuming pDocument.
            Transformer transformer = factory.newTransformer(xslSource);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Every entity lookup goes through the wrapper, so pResolver may be null.
            builder.setEntityResolver(withoutExternalFallback(pResolver));
            Document document = builder.parse(pDocument);
            DOMSource source = new DOMSource(document);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Unlike the two-argument form, no error listener is set on this transformer.
            transformer.transform(source, new StreamResult(outputStream));

            bytes = outputStream.toByteArray();
        }
        catch (Exception e) {
            // the caller gets null; the cause is logged
            LOGGER.warn("Transformation failed", e);
        }
        // bytes stays null whenever any step above threw, which turns every failure into a null
        // result.
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }
        else {
            return null;
        }
    }

    private static TransformerFactory newTransformerFactory() {
        TransformerFactory factory = TransformerFactory.newInstance();
        // Limits external DTD access while stylesheets are processed; a factory that rejects the
        // attribute is returned unchanged.
        try {
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            // attribute not supported by this implementation
        }
        return factory;
    }

    private static EntityResolver withoutExternalFallback(final EntityResolver pResolver) {
        return new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // pResolver is asked first; when it is null or answers null, an empty InputSource
                // is returned, so the parser never opens the system id itself.
                InputSource source = pResolver != null ? pResolver.resolveEntity(publicId, systemId) : null;
                return source != null ? source : new InputSource(new StringReader(""));
            }
        };
    }

    public static InputStream transform(InputStream pDocument, InputStream pStyleSheet) {
        byte[] bytes = null;
        try {
            // Here the document goes straight to the transformer as a StreamSource, and no
            // EntityResolver is installed.
            Source documentSource = new StreamSource(pDocument);
            Source xslSource = new StreamSource(pStyleSheet);
            TransformerFactory factory = newTransformerFactory();
            Transformer transformer = factory.newTransformer(xslSource);
            // error listener that logs transformation errors;
            // any exception will cause the method to return null
            transformer.setErrorListener(new LoggingErrorListener());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            transformer.transform(documentSource, new StreamResult(outputStream));
            bytes = outputStream.toByteArray();
        }
        catch (Exception e) {
            // the caller gets null; the cause is logged
            LOGGER.warn("Transformation failed", e);
        }
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }
        else {
            return null;
        }
    }


    /**
     * Converts a xml value to a text value, by stripping away extra elements and formating elements. Does not handle ALL valid XML, but handles enough cases that its useable.
     */
    public static String getTextValue(String pValue) {
        // Tag depth is counted by '<' and '>', which are never output; text is kept only while the
        // depth is 0 or below, so "<b>a &amp; b</b>" becomes "a & b".
        StringBuilder b = new StringBuilder(pValue.length());
        StringBuilder eb = new StringBuilder(pValue.length());
        int inTag = 0;
        boolean inEnt = false;
        for (int i = 0; i < pValue.length(); i++) {
            char c = pValue.charAt(i);
            switch (c) {
                case '<':
                    inTag++;
                    break;
                case '>':
                    inTag--;
                    break;
                default:
                    if (inTag > 0) {
                        // Characters inside a tag, including '&' and ';', are skipped.
                        continue;
                    } else if (c == '&') {
                        inEnt = true;
                        eb.setLength(0); // prepare to scan for entity
                    } else if (inEnt) {
                        // Text after '&' is buffered in eb, not output, until ';' arrives; an
                        // unknown name such as nbsp adds nothing.
                        if (c == ';') {
                            inEnt = false;
                            String ent = eb.toString();
                            if (ent.equals("amp")) b.append('&');
                            if (ent.equals("lt")) b.append('<');
                            if (ent.equals("gt")) b.append('>');
                            if (ent.equals("apos")) b.append('\'');
                            if (ent.equals("quot")) b.append('"');
                            // "&#65;" and "&#x41;" both give 'A'; a malformed number throws
                            // NumberFormatException out of the method.
                            if (ent.startsWith("#")) {
                                if (ent.startsWith("#x")) {
                                    b.append(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                                } else {
                                    b.append(Character.toChars(Integer.parseInt(ent.substring(1))));
                                }
                            }
                        } else {
                            eb.append(c);
                        }
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }

}
