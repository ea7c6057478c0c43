/*
 * Wraps an XML DOM node and answers XPath queries against it. Factories either parse a string,
 * classpath resource or InputSource into a namespace-aware document, or wrap an existing node.
 * Every query goes through evaluate, which strips a single leading slash so that paths resolve
 * against the held root rather than the document root. A namespace context is stored and applied
 * to this wrapper's XPath instance, and rootFrom passes it on to a new wrapper around a sub-node,
 * so it should be set before prefixed queries run.
 */
package com.norberio.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathRoot {

    /**
     * Each wrapper owns its own XPath instance, so a namespace context set here affects only this
     * wrapper's queries.
     */
    private XPath xpathParser = XPathFactory.newInstance().newXPath();
    private Node root;
    private NamespaceContext namespaceContext;

    private XPathRoot(InputSource inputSource) {
        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, prefixed expressions resolved through the namespace
            // context would not match namespaced elements.
            domFactory.setNamespaceAware(true); // never forget this!
            // do not resolve external entities or DTDs
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            root = builder.parse(inputSource);
        } catch (Exception e) {
            // Both unsupported parser features and parse errors end up wrapped here as one
            // unchecked exception.
            throw new RuntimeException("Failed to initialise xml document.", e);
        }
    }

    private XPathRoot(Node node) {
        root = node;
    }

    public static XPathRoot forNode(Node node) {
        return new XPathRoot(node);
    }

    public static XPathRoot forSource(InputSource xmlSource) {
        return new XPathRoot(xmlSource);
    }

    public static XPathRoot forString(String xmlString) {
        return forSource(new InputSource(new StringReader(xmlString)));
    }

    public static XPathRoot forResource(String xmlPath) {
        // The path is resolved by the thread's context class loader, relative to the classpath
        // root.
        return forSource(new InputSource(Thread.currentThread().getContextClassLoader().getResourceAsStream(xmlPath)));
    }

    public XPathRoot withNamespaceContext(NamespaceContext namespaceContext) {
        this.namespaceContext = namespaceContext;
        // A null context is stored in the field but leaves any context already on the parser in
        // place.
        if (namespaceContext != null) {
            xpathParser.setNamespaceContext(namespaceContext);
        }
        return this;
    }

    public List<Node> nodes(String xPath) {
        return nodes(xPath, root);
    }

    public List<Node> nodes(String xPath, Object context) {
        NodeList nodeList = evaluate(xPath, context, XPathConstants.NODESET);
        List<Node> nodes = new ArrayList<Node>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            nodes.add(nodeList.item(i));
        }
        
        return nodes;
    }

    public Node node(String xPath) {
        return node(xPath, root);
    }

    public Node node(String xPath, Object context) {
        // Yields the first matching node, or null when nothing matches.
        return evaluate(xPath, context, XPathConstants.NODE);
    }

    public String value(String xPath) {
        return value(xPath, root);
    }

    public String value(String xPath, Object context) {
        // The XPath string conversion gives an empty string when nothing matches.
        return evaluate(xPath, context, XPathConstants.STRING);
    }

    public XPathRoot rootFrom(String xPath) {
        return rootFrom(node(xPath));
    }

    public XPathRoot rootFrom(Node rootNode) {
        // The new wrapper gets a fresh XPath instance, so the stored context is reapplied to it.
        return forNode(rootNode).withNamespaceContext(namespaceContext);
    }

    @SuppressWarnings("unchecked")
    private <T> T evaluate(String xPath, Object context, QName type) {
        try {
            // The unchecked cast relies on each caller pairing T with the matching XPathConstants
            // type.
            return (T) xpathParser.evaluate(removeAbsoluteRootPathElement(xPath), context, type);
        } catch (XPathExpressionException e) {
            throw new RuntimeException(
                    String.format("Failed to parse expression '%s' for context %s.", xPath, context), e);
        }
    }

    /**
     * Strips a single leading slash (but not a leading "//") so that the path
     * is evaluated relative to the root, which might either be the document
     * root or the backing node in this class.
     */
    private String removeAbsoluteRootPathElement(String xPath) {
        String trimmedXpath = xPath;
        // "/a/b" becomes "a/b", while "//a" and a lone "/" pass through unchanged; the length
        // check also keeps charAt(1) in range.
        if (xPath.length() > 1 && xPath.startsWith("/") && xPath.charAt(1) != '/') {
            trimmedXpath = xPath.substring(1);
        }
        return trimmedXpath;
    }
}
