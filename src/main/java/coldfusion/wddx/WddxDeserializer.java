/*
 * Reads a WDDX packet into objects by driving a SAX parse. Each start tag makes a WddxElement
 * through newElement and pushes it on the handler's stack, and text goes to the element on top.
 * Each end tag pops that element, finishes it and hands it to its parent, so values build from the
 * innermost element outward. The value of the outermost element becomes the result. Element errors
 * travel wrapped in SAXException and are unwrapped in deserialize, and each call parses with its
 * own parser and Handler.
 */
package coldfusion.wddx;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a WDDX 1.0 packet back into objects: struct becomes the Map class named by its type
 * attribute (a Struct when there is none or it cannot be made), array an Array, string a String,
 * number an Integer, Long or Double, boolean a Boolean, dateTime a Date, binary a byte[] and null
 * null. Comments and whitespace between elements are ignored.
 */
public class WddxDeserializer {

    public Object deserialize(InputSource source)
            throws WddxDeserializationException, ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // A DOCTYPE naming the WDDX DTD is read over without fetching it.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // External general and parameter entities are not resolved, so entity references in the
        // packet read nothing from outside it.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        Handler handler = new Handler();
        // SAX handler methods may only throw SAXException, so element errors arrive wrapped; the
        // original WddxDeserializationException is thrown again, and other SAX errors pass on
        // unchanged.
        try {
            parser.parse(source, handler);
        } catch (SAXException e) {
            if (e.getException() instanceof WddxDeserializationException)
                throw (WddxDeserializationException) e.getException();
            throw e;
        }
        // Null when the data element holds null, or when the outermost element never got a value.
        return handler.result;
    }

    private static class Handler extends DefaultHandler {
        /**
         * The top is the innermost open element; it is empty before the root element opens and
         * again after it closes.
         */
        private final Deque<WddxElement> stack = new ArrayDeque<>();
        private Object result;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            try {
                // Only the first element is checked against wddxPacket; names nested below it are
                // checked by newElement, which rejects unknown ones.
                if (stack.isEmpty() && !qName.equals("wddxPacket"))
                    throw new WddxDeserializationException("Not a WDDX packet: " + qName);
                WddxElement element = newElement(qName);
                // onStartElement runs before the push, so an element that fails there never
                // reaches the stack.
                element.onStartElement(qName, attributes);
                stack.push(element);
            } catch (WddxDeserializationException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            try {
                // The base WddxElement ignores text, so whitespace between elements is dropped
                // unless the open element is a TextHandler.
                if (!stack.isEmpty())
                    stack.peek().onCharacters(ch, start, length);
            } catch (WddxDeserializationException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                // The child is finished by onEndElement before the parent takes it, because
                // string, dateTime and binary set their value only there.
                WddxElement element = stack.pop();
                element.onEndElement();
                if (stack.isEmpty())
                    result = element.getValue();
                else
                    stack.peek().onAddChild(element);
            } catch (WddxDeserializationException e) {
                throw new SAXException(e);
            }
        }
    }

    /**
     * Names are matched case-sensitively. header, comment and null share ContainerHandler; null
     * has no children, so its value stays null.
     */
    static WddxElement newElement(String name) throws WddxDeserializationException {
        switch (name) {
            case "wddxPacket":
            case "header":
            case "comment":
            case "data":
            case "null":
                return new ContainerHandler();
            case "var":
                return new VarHandler();
            case "struct":
                return new StructHandler();
            case "array":
                return new ArrayHandler();
            case "string":
                return new StringHandler();
            case "char":
                return new CharHandler();
            case "number":
                return new NumberHandler();
            case "boolean":
                return new BooleanHandler();
            case "dateTime":
                return new DateTimeHandler();
            case "binary":
                return new BinaryHandler();
            default:
                throw new WddxDeserializationException("Unsupported WDDX element " + name);
        }
    }

    /**
     * wddxPacket, data and var take the value of their child; header is skipped; null has none.
     */
    static class ContainerHandler extends WddxElement {
        @Override
        public void onAddChild(WddxElement child) {
            // Each later child overwrites the value, so wddxPacket skips header and keeps its data
            // child's value; a container with several other children keeps the last one's value.
            if (!child.getName().equals("header"))
                setValue(child.getValue());
        }
    }

    static class VarHandler extends ContainerHandler {
        private String varName;

        @Override
        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            super.onStartElement(name, attributes);
            // Kept until the var ends, when the enclosing StructHandler reads it as the key.
            varName = attributes.getValue("name");
            if (varName == null)
                throw new WddxDeserializationException("var without a name");
        }
    }

    static class StructHandler extends WddxElement {
        @Override
        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            super.onStartElement(name, attributes);
            // The map exists from the start so that each var can be put into it as soon as it
            // ends.
            setValue(newMap(attributes.getValue("type")));
        }

        @Override
        public void onAddChild(WddxElement child) throws WddxDeserializationException {
            // Only var children are accepted, which also makes the cast to VarHandler below hold,
            // since newElement gives var a VarHandler.
            if (!child.getName().equals("var"))
                throw new WddxDeserializationException("struct holds " + child.getName() + " where var belongs");
            ((Map) getValue()).put(((VarHandler) child).varName, child.getValue());
        }

        /**
         * Only a Map class with a public no-argument constructor is made; anything else gives a
         * Struct.
         */
        private static Map newMap(String type) {
            if (type != null) {
                try {
                    // The class is looked up without being initialized; only a Map subtype is then
                    // constructed, and any other class, or any reflection failure, falls through
                    // to Struct.
                    Class c = Class.forName(type, false, WddxDeserializer.class.getClassLoader());
                    if (Map.class.isAssignableFrom(c))
                        return (Map) c.getConstructor().newInstance();
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    // fall back to a plain struct
                }
            }
            return new Struct();
        }
    }

    static class ArrayHandler extends WddxElement {
        @Override
        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            super.onStartElement(name, attributes);
            // Children are added as they end, which is document order.
            setValue(new Array());
        }

        @Override
        public void onAddChild(WddxElement child) {
            ((Array) getValue()).add(child.getValue());
        }
    }

    /**
     * Gathers the element's text, which may arrive in several chunks; a subclass turns it into
     * its value when the element ends.
     */
    abstract static class TextHandler extends WddxElement {
        final StringBuilder buffer = new StringBuilder();

        @Override
        public void onCharacters(char[] ch, int start, int length) {
            // SAX may split one text run into several calls; the chunks are appended in arrival
            // order.
            buffer.append(ch, start, length);
        }
    }

    static class StringHandler extends TextHandler {
        @Override
        public void onAddChild(WddxElement child) throws WddxDeserializationException {
            // Only char children are allowed. Their characters are appended when they end, so text
            // and chars keep document order: "a<char code='0d'/>b" gives "a\rb".
            if (!(child instanceof CharHandler))
                throw new BadCharacterDataException("string");
            buffer.append(child.getValue());
        }

        @Override
        public void onEndElement() {
            setValue(buffer.toString());
        }
    }

    /**
     * char code='0d': one character by its hexadecimal code.
     */
    static class CharHandler extends WddxElement {
        @Override
        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            super.onStartElement(name, attributes);
            try {
                // The code is read as hexadecimal: "0d" gives 13, a carriage return. A missing or
                // non-hex code ends in BadCharacterDataException.
                setValue((char) Integer.parseInt(attributes.getValue("code"), 16));
            } catch (NumberFormatException | NullPointerException e) {
                throw new BadCharacterDataException("char");
            }
        }
    }

    static class BooleanHandler extends WddxElement {
        @Override
        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            super.onStartElement(name, attributes);
            String value = attributes.getValue("value");
            if (value == null)
                throw new BadCharacterDataException("boolean");
            // "true" in any case gives TRUE and any other text gives FALSE, so "yes" reads as
            // false; surrounding spaces are trimmed first.
            setValue(Boolean.valueOf(value.trim()));
        }
    }

    static class DateTimeHandler extends TextHandler {
        @Override
        public void onEndElement() throws WddxDeserializationException {
            // The date is parsed only once the whole text is gathered, since it may arrive in
            // chunks.
            setValue(ISO8601.parse(buffer.toString()));
        }
    }

    static class BinaryHandler extends TextHandler {
        @Override
        public void onEndElement() throws WddxDeserializationException {
            try {
                // An IllegalArgumentException from decoding is reported as bad binary data.
                setValue(Base64Encoder.decode(buffer.toString()));
            } catch (IllegalArgumentException e) {
                throw new BadCharacterDataException("binary");
            }
        }
    }
}
