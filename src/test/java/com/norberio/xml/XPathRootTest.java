/*
 * JUnit tests for XPathRoot covering how it is built, how it is queried, and how it fails. Roots
 * are built from a string, an InputSource, a classpath resource or an existing node. Queries use
 * node, nodes and value, with an optional context node. Namespace prefixes are bound through a
 * context that carries over to sub-roots. Each test builds its own root from the shared fixtures,
 * so no state passes between tests.
 */
package com.norberio.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

class XPathRootTest {

    /**
     * Two b children in document order, x then y, whose id attributes feed the predicate and
     * attribute tests.
     */
    private static final String XML = "<a><b id='1'>x</b><b id='2'>y</b></a>";
    private static final String NAMESPACED_XML = "<p:a xmlns:p='urn:p'><p:b>n</p:b><p:c>m</p:c></p:a>";

    /** Binds the prefix q, which the document does not use, to the document's namespace. */
    private static final NamespaceContext CONTEXT = new NamespaceContext() {
        // Any prefix other than q, including the empty one, resolves to no namespace.
        public String getNamespaceURI(String prefix) {
            return "q".equals(prefix) ? "urn:p" : XMLConstants.NULL_NS_URI;
        }

        public String getPrefix(String namespaceURI) {
            return null;
        }

        public Iterator<String> getPrefixes(String namespaceURI) {
            return null;
        }
    };

    /**
     * Keeps list order, so the assertions also check document order.
     */
    private static List<String> texts(List<Node> nodes) {
        return nodes.stream().map(Node::getTextContent).collect(Collectors.toList());
    }

    @Test
    void readsXmlFromStringAndInputSource() {
        assertEquals("x", XPathRoot.forString(XML).value("/a/b"));
        // The second b holds y, so this also shows the InputSource is parsed in full.
        assertEquals("y", XPathRoot.forSource(new InputSource(new StringReader(XML))).value("/a/b[2]"));
    }

    @Test
    void loadsClasspathResourceAndFailsOnMissingOne() {
        assertEquals("one", XPathRoot.forResource("sample.xml").value("/list/item"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> XPathRoot.forResource("missing.xml"));
        // A missing resource fails with the same message as malformed XML.
        assertEquals("Failed to initialise xml document.", e.getMessage());
    }

    @Test
    void wrapsNodeAndReadsLeadingSlashFromIt() {
        Node a = XPathRoot.forString(XML).node("/a");
        // Because the wrapped node a acts as the root, /b selects a's children. Against the whole
        // document, /b would match nothing, since the top element is a.
        assertEquals(Arrays.asList("x", "y"), texts(XPathRoot.forNode(a).nodes("/b")));
    }

    @Test
    void listsMatchingNodesInDocumentOrder() {
        XPathRoot root = XPathRoot.forString(XML);
        assertEquals(Arrays.asList("x", "y"), texts(root.nodes("/a/b")));
        assertEquals(Arrays.asList("y"), texts(root.nodes("b[@id='2']", root.node("/a"))));
        // No match yields an empty list rather than null.
        assertTrue(root.nodes("/a/z").isEmpty());
    }

    @Test
    void findsFirstMatchingNodeOrNull() {
        XPathRoot root = XPathRoot.forString(XML);
        assertEquals("x", root.node("/a/b").getTextContent());
        assertEquals("y", root.node("b[2]", root.node("/a")).getTextContent());
        // Unlike nodes, a missing single node comes back as null.
        assertNull(root.node("/a/z"));
    }

    @Test
    void readsStringValueOrEmpty() {
        XPathRoot root = XPathRoot.forString(XML);
        // The numeric count comes back as the string 2, with no fractional part.
        assertEquals("2", root.value("count(/a/b)"));
        assertEquals("2", root.value("@id", root.nodes("/a/b").get(1)));
        // A path that matches nothing yields the empty string.
        assertEquals("", root.value("/a/z"));
    }

    @Test
    void resolvesPrefixesAndKeepsContextOnNull() {
        XPathRoot root = XPathRoot.forString(NAMESPACED_XML).withNamespaceContext(CONTEXT);
        assertEquals("n", root.value("/q:a/q:b"));
        // Passing null keeps the namespace context that was already set, so q still resolves.
        assertEquals("n", root.withNamespaceContext(null).value("/q:a/q:b"));
    }

    @Test
    void subRootCarriesContextAndReadsFromNewRoot() {
        XPathRoot root = XPathRoot.forString(NAMESPACED_XML).withNamespaceContext(CONTEXT);
        // The new root is the q:a element, so /q:c resolves from it, and the prefix binding still
        // applies.
        assertEquals("m", root.rootFrom("/q:a").value("/q:c"));
        XPathRoot b = root.rootFrom(root.node("/q:a/q:b"));
        // /q:c looks only below the b root, where no c exists.
        assertEquals("", b.value("/q:c"));
        // //q:c still reaches the sibling c outside the b root.
        assertEquals("m", b.value("//q:c"));
    }

    @Test
    void malformedXmlFailsWithParserCause() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> XPathRoot.forString("<a>"));
        assertEquals("Failed to initialise xml document.", e.getMessage());
        // The parser's own exception is kept as the cause, so its location details are not lost.
        assertInstanceOf(SAXParseException.class, e.getCause());
    }

    @Test
    void badExpressionNamesExpressionAndContext() {
        XPathRoot root = XPathRoot.forString(XML);
        Node a = root.node("/a");
        RuntimeException e = assertThrows(RuntimeException.class, () -> root.value("b[", a));
        // The message embeds both the expression and the context node's string form.
        assertEquals("Failed to parse expression 'b[' for context " + a + ".", e.getMessage());
    }

    @Test
    void loadsNoExternalEntityOrDtd(@TempDir Path dir) throws Exception {
        Path secret = Files.write(dir.resolve("secret.txt"), "secret".getBytes("UTF-8"));
        String xml = "<!DOCTYPE a [<!ENTITY e SYSTEM '" + secret.toUri() + "'>]><a>&e;</a>";
        // The entity points at a real file, yet /a reads as empty, so the file's content is never
        // expanded into the document.
        assertEquals("", XPathRoot.forString(xml).value("/a"));
        // A reference to a DTD that does not exist does not stop parsing, so the DTD is never
        // fetched.
        assertEquals("x", XPathRoot.forString("<!DOCTYPE a SYSTEM 'missing.dtd'><a>x</a>").value("/a"));
    }
}
