/*
 * Parses XML into DOM Documents and serializes them back, choosing both back ends once at class
 * load from two properties. parseDocument and formatDocument dispatch on those choices to private
 * helpers that use the internal Xerces classes through reflection, the standard DOM and
 * Load-and-Save APIs, or a TransformerFactory; every parse helper turns off external entities and
 * external DTD loading. Each helper logs through the framework logger and wraps back-end failures
 * in IOException. Also offers factory shortcuts for StAX and transformers and a descendant element
 * search.
 */
package ifs.fnd.util;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
   Reflection based convenience methods for access to xml functionality.
   Applications can set the Xml parser implementation by setting property fnd.xmlParserImpl
   and the formatter implementation by setting property fnd.xmlformatterImpl.
   Possible values are GUESS, XERCES, DOM and TRANSFORMER; the default is DOM.
   GUESS uses Xerces if available, otherwise DOM.
 */
public class XmlUtil {

    /**
     * Property values are upper-cased before valueOf, so case does not matter, but an unknown name
     * throws IllegalArgumentException during class initialisation.
     */
    private enum ParserImpl {GUESS, XERCES, DOM, TRANSFORMER};
    
    private static final ParserImpl PARSER_IMPL;
    private static final ParserImpl FORMATTER_IMPL;
    private static final String TRANSFORMER_FACTORY_CLASS;
    
    static {
        IfsProperties props = IfsProperties.getSnapshot();
        // Both settings default to DOM when the property is absent.
        PARSER_IMPL = ParserImpl.valueOf(props.getProperty("fnd.xmlParserImpl", ParserImpl.DOM.name()).toUpperCase());
        FORMATTER_IMPL = ParserImpl.valueOf(props.getProperty("fnd.xmlformatterImpl", ParserImpl.DOM.name()).toUpperCase());
        // Read once here and used on every newTransformerFactory call.
        TRANSFORMER_FACTORY_CLASS = props.getTransformerFactory();
    }

    private XmlUtil() {
    }

    /**
       Obtain a new instance of a TransformerFactory.
       Uses the configured transformer factory class, if any.
     */
    public static TransformerFactory newTransformerFactory() {
        // A configured class is installed as the JAXP system property before each lookup, which
        // also steers every later TransformerFactory.newInstance in the JVM; without one, the
        // standard lookup applies.
        if (!Str.isEmpty(TRANSFORMER_FACTORY_CLASS)) {
            System.setProperty("javax.xml.transform.TransformerFactory", TRANSFORMER_FACTORY_CLASS);
        }
        return TransformerFactory.newInstance();
    }

    /**
     * Plain JAXP lookup; unlike newTransformerFactory, no configured class is applied here or in
     * the two factories below.
     */
    public static XMLInputFactory newXMLInputFactory() throws FactoryConfigurationError {
        return XMLInputFactory.newInstance();
    }

    public static XMLOutputFactory newXMLOutputFactory() throws FactoryConfigurationError {
        return XMLOutputFactory.newInstance();
    }

    public static XMLEventFactory newXMLEventFactory() throws FactoryConfigurationError {
        return XMLEventFactory.newInstance();
    }

    /**
     * Writes doc to writer with the back end chosen by fnd.xmlformatterImpl; a null encoding
     * leaves it to the back end and pretty requests indentation. GUESS probes for Xerces on every
     * call.
     */
    public static void formatDocument(Document doc, String encoding, boolean pretty, Writer writer) throws IOException {
        switch (FORMATTER_IMPL) {
        case XERCES:
            formatDocumentXerces(doc, encoding, pretty, writer);
            break;
        case DOM:
            formatDocumentDom(doc, encoding, pretty, writer);
            break;
        case TRANSFORMER:
            formatDocumentTransformer(doc, encoding, pretty, writer);
            break;
        case GUESS:
            if (isXercesAvailable())
                formatDocumentXerces(doc, encoding, pretty, writer);
            else
                formatDocumentDom(doc, encoding, pretty, writer);
            break;
        }
    }

    public static String formatDocument(Document doc, String encoding, boolean pretty) throws IOException {
        // The result is a String, so no bytes are produced and encoding is only handed on to the
        // back end.
        try (StringWriter writer = new StringWriter()) {
            formatDocument(doc, encoding, pretty, writer);
            return writer.toString();
        }
    }

    public static byte[] formatDocumentToByteArray(Document doc, String encoding, boolean pretty) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bytes are written in the encoding the XML declares; UTF-8 when none is given.
        try (OutputStreamWriter writer = new OutputStreamWriter(baos, encoding == null ? "UTF-8" : encoding)) {
            formatDocument(doc, encoding, pretty, writer);
            // The OutputStreamWriter buffers encoded bytes and is closed only after the return
            // value is taken, so it must be flushed before reading the array.
            writer.flush();
            return baos.toByteArray();
        }
    }

    /**
     * Parses with the back end chosen by fnd.xmlParserImpl; each enum value has its own case.
     */
    public static Document parseDocument(InputSource input) throws IOException {
        switch (PARSER_IMPL) {
        case XERCES:
            return parseDocumentXerces(input);
        case DOM:
            return parseDocumentDom(input);
        case TRANSFORMER:
            return parseDocumentTransformer(input);
        case GUESS:
            return isXercesAvailable() ? parseDocumentXerces(input) : parseDocumentDom(input);
        default:
            return null;
        }
    }

    /**
     * Returns the first element child whose node name equals tagName exactly, prefix included;
     * with deep set each child's subtree is searched before the next sibling, so the match is the
     * first in document order below parent. An empty or null tagName yields null.
     */
    public static Element findElement(Element parent, String tagName, boolean deep) {
        if (Str.isEmpty(tagName))
            return null;
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element ele = (Element) list.item(i);
                if (tagName.equals(ele.getNodeName()))
                    return ele;
                if (deep) {
                    ele = findElement(ele, tagName, true);
                    if (ele != null) {
                        return ele;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Probes by loading the three classes the Xerces helpers use; any one missing gives false. The
     * result is not cached.
     */
    private static boolean isXercesAvailable() {
        Logger log = LogMgr.getFrameworkLogger();
        try {
            Class.forName("com.sun.org.apache.xml.internal.serialize.OutputFormat");
            Class.forName("com.sun.org.apache.xml.internal.serialize.XMLSerializer");
            Class.forName("com.sun.org.apache.xerces.internal.parsers.DOMParser");
            if (log.debug)
                log.debug("Using Xerces");
            return true;
        } catch (ClassNotFoundException e) {
            if (log.debug)
                log.debug("Xerces not found");
            return false;
        }
    }

    private static void formatDocumentXerces(Document doc, String encoding, boolean pretty, Writer writer) throws IOException {
        Logger log = LogMgr.getFrameworkLogger();
        if (log.debug)
            log.debug("Formatting XML document using Xerces");
        try {
            Object serial;
            Class<?> cls = Class.forName("com.sun.org.apache.xml.internal.serialize.OutputFormat");
            // With no encoding the one-argument OutputFormat constructor is used and pretty has no
            // effect; otherwise encoding and indenting are passed in.
            Constructor<?> constructor = encoding == null ? cls.getConstructor(new Class[] {Document.class}) : cls.getConstructor(new Class[] {Document.class, String.class, boolean.class});
            Object format = encoding == null ? constructor.newInstance(new Object[] {doc}) : constructor.newInstance(new Object[] {doc, encoding, pretty});
            cls = Class.forName("com.sun.org.apache.xml.internal.serialize.XMLSerializer");
            constructor = cls.getConstructor(new Class[] {Writer.class, Class.forName("com.sun.org.apache.xml.internal.serialize.OutputFormat")});
            serial = constructor.newInstance(new Object[] {writer, format});
            Method method = cls.getMethod("asDOMSerializer");
            method.invoke(serial, new Object[0]);
            // serialize writes the whole document to the writer given to the constructor.
            method = cls.getMethod("serialize", new Class[] {Document.class});
            method.invoke(serial, new Object[] { doc });
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException ex) {
            // Reflection failures, including an exception thrown inside Xerces and wrapped in
            // InvocationTargetException, are logged and rethrown as IOException.
            log.error(ex);
            throw new IOException(ex);
        }
    }

    private static void formatDocumentDom(Document doc, String encoding, boolean pretty, Writer writer) throws IOException {
        Logger log = LogMgr.getFrameworkLogger();
        if (log.debug)
            log.debug("Formatting XML document using DOM");

        try {
            // Asks the registry for an implementation supporting XML 3.0, then takes its LS 3.0
            // feature for serialization.
            DOMImplementation implementation = DOMImplementationRegistry.newInstance().getDOMImplementation("XML 3.0");
            if (implementation == null)
                throw new IOException("No DOM implementation found implementing XML 3.0");

            // If the feature is not a DOMImplementationLS the cast throws ClassCastException,
            // which is caught below.
            DOMImplementationLS feature = (DOMImplementationLS) implementation.getFeature("LS", "3.0");

            LSSerializer serializer = feature.createLSSerializer();
            LSOutput output = feature.createLSOutput();
            // Pretty printing is set on the serializer's DOMConfiguration, the encoding on the
            // output; the character stream makes the serializer write chars to writer.
            if (pretty)
                serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
            if (encoding != null)
                output.setEncoding(encoding);
            output.setCharacterStream(writer);
            serializer.write(doc, output);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException ex) {
            log.error(ex);
            throw new IOException(ex);
        }
    }

    private static void formatDocumentTransformer(Document doc, String encoding, boolean pretty, Writer writer) throws IOException {
        Logger log = LogMgr.getFrameworkLogger();
        if (log.debug)
            log.debug("Formatting XML document using XML transformer");

        try {
            // Goes through newTransformerFactory so the configured factory class applies; the
            // identity transformer copies doc unchanged to writer.
            TransformerFactory transformerFactory = newTransformerFactory();
            Transformer transformer = transformerFactory.newTransformer();
            // Encoding and indent are output properties; when unset the transformer's defaults
            // apply.
            if (encoding != null)
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            if (pretty)
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
        } catch (TransformerException ex) {
            log.error(ex);
            throw new IOException(ex);
        }
    }

    private static Document parseDocumentXerces(InputSource input) throws IOException {
        Logger log = LogMgr.getFrameworkLogger();
        if (log.debug)
            log.debug("Parsing XML document using Xerces");

        try {
            // Loaded and instantiated reflectively, so nothing here depends at compile time on the
            // internal class; newInstance needs its public no-argument constructor.
            Class<?> cls = Class.forName("com.sun.org.apache.xerces.internal.parsers.DOMParser");
            Object parser = cls.newInstance();
            // do not resolve external entities
            Method setFeature = cls.getMethod("setFeature", new Class[] {String.class, boolean.class});
            setFeature.invoke(parser, new Object[] {"http://xml.org/sax/features/external-general-entities", false});
            setFeature.invoke(parser, new Object[] {"http://xml.org/sax/features/external-parameter-entities", false});
            setFeature.invoke(parser, new Object[] {"http://apache.org/xml/features/nonvalidating/load-external-dtd", false});
            // parse must run before getDocument, which returns the Document the parse built.
            Method method = cls.getMethod("parse", new Class[] {InputSource.class});
            method.invoke(parser, new Object[] {input});
            method = cls.getMethod("getDocument");
            return (Document) method.invoke(parser, new Object[] {});
        } catch (IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            log.error(ex);
            throw new IOException(ex);
        }
    }

    private static Document parseDocumentDom(InputSource input) throws IOException {
        Logger log = LogMgr.getFrameworkLogger();
        if (log.debug)
            log.debug("Parsing XML document using DOM");

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The factory is left at its default, not namespace-aware, unlike the transformer
            // path.
            Document doc = dBuilder.parse(input);
            // Merges adjacent text nodes and drops empty ones under the root.
            doc.getDocumentElement().normalize();
            return doc;
        } catch (SAXException | ParserConfigurationException ex) {
            log.error(ex);
            throw new IOException(ex);
        }
    }

    /**
     * Parses by running an identity transform from a namespace-aware SAX source into a DOMResult.
     */
    private static Document parseDocumentTransformer(InputSource input) throws IOException {
        Logger log = LogMgr.getFrameworkLogger();
        if (log.debug)
            log.debug("Parsing XML document using XML transformer");

        try {
            TransformerFactory transformerFactory = newTransformerFactory();
            Transformer transformer = transformerFactory.newTransformer();
            // With no node supplied, the transformer creates the result DOM itself.
            DOMResult result = new DOMResult();
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // do not resolve external entities
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The whole InputSource is read: its byte stream, character stream or system ID.
            transformer.transform(new SAXSource(parserFactory.newSAXParser().getXMLReader(), input), result);
            Node node = result.getNode();
            // The result node is normally the new Document; otherwise its owner document is
            // returned.
            return node instanceof Document ? (Document) node : node.getOwnerDocument();
        } catch (TransformerException | SAXException | ParserConfigurationException ex) {
            log.error(ex);
            throw new IOException(ex);
        }
    }

}
