/*
 * Parses an inline library document, then prints each book's year and title, followed by the book
 * count.
 */
import org.w3c.dom.Node;

import com.norberio.xml.XPathRoot;

public class XPathExample {

    public static void main(String[] args) {
        XPathRoot root = XPathRoot.forString(
                "<library><book year='1851'>Moby Dick</book><book year='1813'>Pride and Prejudice</book></library>");
        for (Node book : root.nodes("/library/book")) {
            // The @year expression is evaluated against each book node rather than the document
            // root.
            System.out.println(root.value("@year", book) + ": " + book.getTextContent());
        }
        System.out.println("Books: " + root.value("count(/library/book)"));
    }
}
