/*
 * Builds a CyberLink Node tree from a stream using the platform's SAX parser. Each start tag
 * creates a node named by its qualified name and copies its attributes. The node goes under the
 * innermost open node, or becomes the root if none is open. Two stacks, one of open nodes and one
 * of text buffers, move in step, so an element's value holds only its own text and not its
 * children's. Any parser failure becomes a ParserException.
 */
package com.cynolio.wifi.sonos.xml;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

/**
 * CyberLink's XML parser on the platform's SAX parser. Element names keep their prefix, as
 * CyberLink looks nodes up by their qualified name ("s:Body").
 */
public class SonosSaxParser extends Parser {

	@Override
	public Node parse(InputStream inStream) throws ParserException {
		final Deque<Node> open = new ArrayDeque<Node>();
		final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		final Node[] root = new Node[1];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(inStream, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					Node node = new Node(qName);
					for (int i = 0; i < attributes.getLength(); i++) {
						// The default factory is not namespace-aware, so names and attribute names
						// keep their prefixes.
						node.setAttribute(attributes.getQName(i), attributes.getValue(i));
					}
					if (open.isEmpty()) {
						root[0] = node;
					} else {
						open.peek().addNode(node);
					}
					open.push(node);
					texts.push(new StringBuilder());
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					if (!texts.isEmpty()) {
						texts.peek().append(ch, start, length);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					// The value is set when the element closes and is not trimmed, so whitespace
					// between child elements stays in the parent's value.
					open.pop().setValue(texts.pop().toString());
				}
			});
		} catch (Exception e) {
			throw new ParserException(e);
		}
		return root[0];
	}
}
