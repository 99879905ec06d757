/*
 * Stand-in for the data grid platform's XML helpers (served by no registry).
 */
package com.mileren.internal.io;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XmlUtils {

    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Calls the consumer on each direct child element of that tag name, in document order.
     */
    public static void forEachChild(Element parent, String tagName, Consumer<Element> consumer) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && child.getNodeName().equals(tagName)) {
                consumer.accept((Element) child);
            }
        }
    }

    public static <T> List<T> mapChildren(Element parent, String tagName, Function<Element, T> mapper) {
        List<T> result = new ArrayList<>();
        forEachChild(parent, tagName, child -> result.add(mapper.apply(child)));
        return result;
    }

    /**
     * Null when the element has no such attribute.
     */
    public static String getAttribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
