package com.torletec.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Helper methods for working with XML documents.
 */
public class XMLUtils {

    /**
     * Parses an XML string into a DOM document using the JDK's DocumentBuilder.
     *
     * @param xml the XML text to parse
     * @return the parsed document
     * @throws Exception if the string is not well-formed XML
     */
    public static Document createDocumentFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        return builder.parse(new InputSource(new StringReader(xml)));
    }
}
