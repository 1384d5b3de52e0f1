package coldfusion.xml;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A live array view over the children of a node: either its element children or all its child
 * nodes. Reading goes to the DOM each time; adding appends to (or inserts into) the node's
 * children.
 */
public class XmlNodeArray extends AbstractList {
    private final Node parent;
    private final boolean elementsOnly;

    public XmlNodeArray(Node parent, boolean elementsOnly) {
        this.parent = parent;
        this.elementsOnly = elementsOnly;
    }

    /**
     * A fresh list on every call, so DOM changes show at once and each call walks all children.
     */
    private List<Node> nodes() {
        List<Node> list = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // With elementsOnly, text, comments and other nodes are skipped, so indexes count
            // elements only.
            if (!elementsOnly || child.getNodeType() == Node.ELEMENT_NODE)
                list.add(child);
        }
        return list;
    }

    @Override
    public Object get(int index) {
        // A new wrapper on each call, always case-insensitive; an index out of range throws
        // IndexOutOfBoundsException.
        return new XmlNodeList(nodes().get(index), false);
    }

    @Override
    public int size() {
        return nodes().size();
    }

    /**
     * Inserts the node of an XmlNodeList before the child now at index, or at the end.
     */
    @Override
    public void add(int index, Object value) {
        List<Node> list = nodes();
        Node child = ((XmlNodeList) value).getFirstNode();
        // An index at or past the end appends, since insertBefore with null adds last; a node
        // already in the tree is moved.
        parent.insertBefore(child, index < list.size() ? list.get(index) : null);
        // Bumping modCount makes iterators opened before the add fail fast.
        modCount++;
    }
}
