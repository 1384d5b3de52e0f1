package coldfusion.wddx;

import org.xml.sax.Attributes;

/**
 * The reading state of one element of a WDDX packet. The deserializer calls onStartElement,
 * then onCharacters and onAddChild as text and finished child elements arrive, then onEndElement;
 * the parent then takes getValue. Text between elements is ignored unless a subclass takes it.
 */
abstract class WddxElement {
    private String name;
    private Object value;

    public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
        // getName reads this, so an override must call super or ContainerHandler cannot tell a
        // header child apart.
        this.name = name;
    }

    public void onCharacters(char[] ch, int start, int length) throws WddxDeserializationException {
    }

    /**
     * By default finished children are dropped.
     */
    public void onAddChild(WddxElement child) throws WddxDeserializationException {
    }

    public void onEndElement() throws WddxDeserializationException {
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }

    /**
     * A later call replaces the earlier value.
     */
    void setValue(Object value) {
        this.value = value;
    }

    /**
     * The java.sql.Types code and name of a value; nothing here reads them back.
     */
    void setType(int sqlType, String sqlTypeName) {
    }
}
