package neo.util.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.common.util.html.HTMLOutputGuardian;
import com.drasatia.common.util.xml.MetaInfEntityResolver;
import com.drasatia.common.util.xml.ParserUtilities;
import com.drasatia.common.util.xml.RelaxNGValidator;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.common.xml.ClasspathLSEntityResolver;
import com.drasatia.common.xml.filter.fieldcleaner.TidyFieldCleaner;
import com.drasatia.common.xml.sax.AbstractContentHandler;
import com.drasatia.common.xml.sax.CatalogEntityResolver;
import com.drasatia.common.xml.sax.DelegatingContentHandler;
import com.drasatia.common.xml.sax.EntityResolverChain;
import com.drasatia.common.xml.sax.FileCachingEntityResolver;
import com.drasatia.common.xml.sax.LoggingErrorHandler;
import com.drasatia.util.xhtml.XHTMLValidationUtil;
import com.drasatia.util.xml.XMLValidatorUtil;
import com.sun.net.httpserver.HttpServer;
import neo.nursery.Bus;
import neo.nursery.GlobalBus;
import neo.util.JDomUtil;
import neo.util.XMLUtil;
import neo.util.sax.DOMBuilder;
import neo.util.sax.ProxyContentHandler;
import neo.util.stream.SimpleStreamValidator;
import neo.util.stream.StreamValidator;
import neo.util.stream.ValidationException;
import neo.util.stream.XMLStreamValidator;
import nu.xom.Element;
import nu.xom.ParsingException;
import org.apache.commons.io.IOUtils;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class XmlAndHtmlTest {

    @Rule
    public TemporaryFolder mTemporary = new TemporaryFolder();

    private static InputStream stream(String pText) {
        return new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void relaxNGValidatesAgainstASchemaResource() throws Exception {
        final RelaxNGValidator validator = new RelaxNGValidator();
        validator.setSchemaResource("/xml/note.rng");
        final String valid = "<note><to>me</to><body>hi</body></note>";
        assertEquals(valid, IOUtils.toString(validator.doValidate(stream(valid)), StandardCharsets.UTF_8));
        try {
            validator.doValidate(stream("<note><body>hi</body></note>"));
            fail();
        } catch (ParsingException expected) {
        }
        try {
            validator.setSchemaResource("/xml/missing.rng");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pooledParsingBuildsADomThroughSaxHelpers() throws Exception {
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final List<String> seen = new ArrayList<String>();
        final DelegatingContentHandler handler = new DelegatingContentHandler(new DOMBuilder(document)) {
            @Override
            public void startElement(String pUri, String pLocal, String pQName, Attributes pAttributes) throws SAXException {
                seen.add(pLocal);
                super.startElement(pUri, pLocal, pQName, pAttributes);
            }
        };
        ParserUtilities.parse(new InputSource(new StringReader("<a x=\"1\"><b>text</b></a>")), handler, null, null, new LoggingErrorHandler());
        assertEquals(Arrays.asList("a", "b"), seen);
        assertEquals("1", document.getDocumentElement().getAttribute("x"));
        assertEquals("text", document.getDocumentElement().getTextContent());
        try {
            ParserUtilities.parse(new InputSource(new StringReader("<a><b></a>")), null, null, null, new LoggingErrorHandler());
            fail();
        } catch (SAXException expected) {
        }
    }

    @Test
    public void proxyContentHandlerPicksTheHandlerByVersion() throws Exception {
        final List<String> one = new ArrayList<String>();
        final List<String> two = new ArrayList<String>();
        final ProxyContentHandler proxy = new ProxyContentHandler();
        proxy.setContentHandler("1", recorder(one), true);
        proxy.setContentHandler("2", recorder(two));
        final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(proxy);
        reader.parse(new InputSource(new StringReader("<doc version=\"2\"><x/></doc>")));
        assertEquals(Arrays.asList("doc", "x"), two);
        reader.parse(new InputSource(new StringReader("<doc version=\"9\"/>")));
        assertEquals(Arrays.asList("doc"), one);
    }

    private static AbstractContentHandler recorder(final List<String> pNames) {
        return new AbstractContentHandler() {
            @Override
            public void startElement(String pUri, String pLocal, String pQName, Attributes pAttributes) {
                pNames.add(pQName);
            }
        };
    }

    @Test
    public void html5EntitiesAreKnownAndOthersRefused() {
        XMLValidatorUtil.validateWithHtml5Entities("a &amp; b&nbsp;&hellip; &NotEqualTilde; &lt;x&gt; &AMP;&LT;&nvlt;");
        try {
            XMLValidatorUtil.validateWithHtml5Entities("&nosuchentity;");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getCause().getMessage().contains("nosuchentity"));
        }
    }

    @Test
    public void xhtmlFragmentsAndDocumentsAreValidated() {
        XHTMLValidationUtil.validate("<p>Some <em>text</em> and <a href=\"x.html\">a link</a></p><ul><li>one</li></ul>");
        XHTMLValidationUtil.validate("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"><head><title>t</title></head><body><table><tr><td>1</td></tr></table></body></html>", true);
        for (String invalid : new String[] {"<p><div>block in a paragraph</div></p>", "<blink>x</blink>", "<img src=\"a.png\"/>"}) {
            try {
                XHTMLValidationUtil.validate(invalid);
                fail(invalid);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void xomFragmentsResolveHtmlEntities() throws Exception {
        final Element element = XOMUtilities.createElementFromFragment("http://www.w3.org/1999/xhtml", "p", "caf&eacute;&nbsp;&copy; <b>bold</b>");
        assertEquals("caf\u00e9\u00a0\u00a9 bold", element.getValue());
        assertEquals("http://www.w3.org/1999/xhtml", element.getNamespaceURI());
        final nu.xom.Document document = XOMUtilities.build("<r><c> a </c><c>b</c></r>");
        final List<String> values = new ArrayList<String>();
        for (Element child : XOMUtilities.iterable(document.getRootElement().getChildElements())) {
            values.add(child.getValue());
        }
        assertEquals(Arrays.asList(" a ", "b"), values);
        assertEquals("a", XOMUtilities.build(XOMUtilities.createTrimWhitespaceNodeFactory(), new StringReader("<r><c> a </c></r>")).getRootElement().getValue());
        assertEquals("r", XOMUtilities.convert(document).getDocumentElement().getNodeName());
        try {
            XOMUtilities.createElementFromFragment("p", "&undefinedentity;");
            fail();
        } catch (ParsingException expected) {
        }

        final Bus bus = GlobalBus.start(new File("src/test/resources/nursery"));
        try {
            final XOMUtilities utilities = (XOMUtilities) bus.lookup("/misc/XOM");
            assertSame(XOMUtilities.getInstance(), utilities);
            assertTrue(utilities.isServiceRunning());
            assertEquals("b", XOMUtilities.build("<r>b</r>").getRootElement().getValue());
            final File latin = mTemporary.newFile("latin.xml");
            org.apache.commons.io.FileUtils.writeStringToFile(latin, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>caf\u00e9</r>", StandardCharsets.ISO_8859_1);
            assertEquals("caf\u00e9", XOMUtilities.build(latin).getRootElement().getValue());
        } finally {
            bus.destroy();
        }
    }

    @Test
    public void classpathResolversFindResourcesAndPassOnMisses() throws Exception {
        assertNotNull(new ClasspathEntityResolver().resolveEntity(null, "catalog/html5.dtd"));
        assertNotNull(new ClasspathEntityResolver().resolveEntity(null, "file:///entities.dtd"));
        final InputSource fallback = new InputSource("fallback");
        assertSame(fallback, new ClasspathEntityResolver((p, s) -> fallback).resolveEntity(null, "no/such.dtd"));
        assertNotNull(new MetaInfEntityResolver().resolveEntity(null, "http://example.org/dtd/entities.dtd"));
        assertNull(new MetaInfEntityResolver().resolveEntity(null, "http://example.org/none.dtd"));

        final XMLReader reader = javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setEntityResolver(new CatalogEntityResolver());
        reader.parse(new InputSource(new StringReader("<!DOCTYPE d SYSTEM \"html5.dtd\"><d>&hellip;</d>")));
        assertNull(new CatalogEntityResolver().resolveEntity(null, "other.dtd"));

        final EntityResolverChain chain = new EntityResolverChain(Arrays.asList(new CatalogEntityResolver(), new MetaInfEntityResolver()));
        assertNotNull(chain.resolveEntity(null, "entities.dtd"));
        assertNull(chain.resolveEntity(null, "nothing.dtd"));

        final LSInput input = new ClasspathLSEntityResolver(null).resolveResource("http://www.w3.org/TR/REC-xml", null, null, "entities.dtd", null);
        assertNotNull(input);
    }

    @Test
    public void fileCachingResolverKeepsADtdAndItsRelativeModule() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dtd/", exchange -> {
            final String name = exchange.getRequestURI().getPath();
            if (name.endsWith("cut.dtd")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("<!ENTITY".getBytes());
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            final byte[] body = (name.endsWith("main.dtd") ? "<!ENTITY % module SYSTEM \"module.ent\"> %module;" : "<!ENTITY greeting \"hello\">").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final FileCachingEntityResolver resolver = new FileCachingEntityResolver();
        resolver.setCachingDirectory(mTemporary.getRoot());
        final String document = "<!DOCTYPE doc SYSTEM \"http://127.0.0.1:" + server.getAddress().getPort() + "/dtd/main.dtd\"><doc>&greeting;</doc>";
        final SAXBuilder builder = new SAXBuilder();
        builder.setEntityResolver(resolver);
        assertEquals("hello", builder.build(new StringReader(document)).getRootElement().getText());
        try {
            resolver.resolveEntity(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/dtd/cut.dtd");
            fail();
        } catch (IOException expected) {
        }
        assertEquals(2, mTemporary.getRoot().list().length);
        assertEquals("hello", builder.build(new StringReader(document)).getRootElement().getText());
    }

    @Test
    public void streamValidatorsCheckRootsTypesAndPassThroughWhenDisabled() throws Exception {
        final XMLStreamValidator xml = new XMLStreamValidator();
        xml.setPathExpression(".*\\.xml");
        xml.setValidRootElements(new String[] {"article"});
        final SimpleStreamValidator text = new SimpleStreamValidator();
        text.setPathExpression(".*\\.txt");
        final StreamValidator validator = new StreamValidator();
        validator.addValidator("xml", xml);
        validator.addValidator("text", text);

        assertEquals("<article/>", IOUtils.toString(validator.validate("a.xml", null, stream("<article/>")), StandardCharsets.UTF_8));
        final InputStream wrongRoot = validator.validate("b.xml", null, stream("<note/>"));
        try {
            IOUtils.toString(wrongRoot, StandardCharsets.UTF_8);
            wrongRoot.close();
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getCause() instanceof ValidationException);
        }
        assertEquals("plain", IOUtils.toString(validator.validate("c.txt", null, stream("plain")), StandardCharsets.UTF_8));
        try {
            validator.validate("d.bin", null, stream("x"));
            fail();
        } catch (ValidationException expected) {
        }
        xml.setServiceEnabled(false);
        final InputStream passed = validator.validate("e.xml", null, stream("<note/>"));
        assertEquals("<note/>", IOUtils.toString(passed, StandardCharsets.UTF_8));
        passed.close();
    }

    @Test
    public void tidyCleansHtmlIntoWellFormedMarkup() {
        final TidyFieldCleaner cleaner = new TidyFieldCleaner();
        final org.w3c.tidy.Tidy tidy = new org.w3c.tidy.Tidy();
        tidy.setXHTML(true);
        tidy.setPrintBodyOnly(true);
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        cleaner.setTidy(tidy);
        assertEquals("<p>one<br />two</p>", cleaner.clean("<p>one<br>two").replace("\n", ""));
        assertEquals("", cleaner.clean(""));
    }

    @Test
    public void theGuardianKeepsWhitelistedMarkupAndEscapesTheRest() throws Exception {
        final HTMLOutputGuardian guardian = new HTMLOutputGuardian(Arrays.asList("b"), Collections.<String>emptyList());
        assertEquals("<b>bold</b>&lt;script&gt;x&lt;/script&gt;", guardian.getSafeMarkup("<b onclick=\"y\">bold</b><script>x</script>"));
        assertEquals("", guardian.getSafeMarkup("  "));
        final HTMLOutputGuardian links = new HTMLOutputGuardian(Arrays.asList("a"), Arrays.asList("href"));
        assertEquals("<a href=\"http://x/\">", links.getSafeMarkup("<a href=\"http://x/\">"));
        assertEquals("<a>", links.getSafeMarkup("<a href=\"jav&Tab;ascript:alert(1)\">"));
        assertEquals("<a>", links.getSafeMarkup("<a href=\"&#106avascript:alert(1)\">"));
    }

    @Test
    public void xmlUtilitiesTransformStripAndCompare() throws Exception {
        final InputStream stylesheet = getClass().getResourceAsStream("/xml/greeting.xsl");
        final String result = IOUtils.toString(XMLUtil.transform(stream("<note><to>you</to></note>"), stylesheet), StandardCharsets.UTF_8);
        assertTrue(result, result.contains("<greeting>you</greeting>"));
        assertNull(XMLUtil.transform(stream("<note/>"), stream("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"><xsl:value-of select=\"(\"/></xsl:template></xsl:stylesheet>")));
        assertEquals("ab", XMLUtil.stripInvalidXmlCharacters("a\u0001b"));
        assertEquals("bold text", XMLUtil.getTextValue("<b>bold</b> text"));
        assertEquals("say \"hi\" ", XMLUtil.getTextValue("say &quot;hi&quot; &;"));

        final SAXBuilder builder = new SAXBuilder();
        final org.jdom.Element one = builder.build(new StringReader("<a x=\"1\"><b>t</b></a>")).getRootElement();
        final org.jdom.Element same = builder.build(new StringReader("<a x=\"1\"><b>t</b></a>")).getRootElement();
        final org.jdom.Element other = builder.build(new StringReader("<a x=\"2\"><b>t</b></a>")).getRootElement();
        assertTrue(JDomUtil.equalWalk(one, same));
        assertFalse(JDomUtil.equalWalk(one, other));
    }

    @Test
    public void missingClasspathResourcesAreNotFound() throws Exception {
        final Bus bus = GlobalBus.start(new File("src/test/resources/nursery"));
        try {
            try {
                new URL("classpath:no/such/resource").openStream();
                fail();
            } catch (FileNotFoundException expected) {
            }
        } finally {
            bus.destroy();
        }
    }

    @Test
    public void mimeTypesAreGuessedAndDetected() throws Exception {
        assertEquals("image/jpeg", MimeTypeUtil.guessMimeType("PHOTO.JPG"));
        final File pdf = mTemporary.newFile("document.bin");
        org.apache.commons.io.FileUtils.writeStringToFile(pdf, "%PDF-1.4\n%\u00e2\u00e3\n", StandardCharsets.ISO_8859_1);
        assertEquals("application/pdf", MimeTypeUtil.detectMimeType(pdf));
        assertEquals("application/xml", MimeTypeUtil.detectMimeType(new java.io.BufferedInputStream(stream("<?xml version=\"1.0\"?><a/>")), null));
        assertEquals("pdf", MimeTypeUtil.getExtension("application/pdf"));
    }
}
