/*
 * Holds one XML element as a mutable tree and converts it to and from XML text. read builds the
 * tree from a pull parser that is on a start tag, and calls itself for each nested start tag.
 * toString writes the tree back out and escapes attribute values and text. setAttribute and add
 * return the element itself, so a stanza can be built in one chained expression.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * An XML element: its name, attributes, text and child elements.
 */
public final class ProtocolResponse {
    public String name;
    public Hashtable attributes = new Hashtable();
    public Vector children = new Vector();
    public String text = "";

    public ProtocolResponse(String name) {
        this.name = name;
    }

    /** Reads the element at the parser's start tag, with all it holds. */
    static ProtocolResponse read(XmlPullParser parser, boolean withChildren) throws Exception {
        ProtocolResponse node = new ProtocolResponse(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // When withChildren is false, only the name and attributes are taken and the parser stays
        // on the start tag. This lets an open stream header be returned at once, since its end tag
        // comes only when the stream closes.
        if (!withChildren) {
            return node;
        }
        StringBuffer text = new StringBuffer();
        // Each nested read consumes its own end tag, so the first END_TAG seen here closes this
        // element. All text between children goes into one buffer, so where it sat among the
        // children is lost.
        for (int event = parser.next(); XmlPullParser.END_TAG != event; event = parser.next()) {
            if (XmlPullParser.START_TAG == event) {
                node.children.addElement(read(parser, true));
            } else if (XmlPullParser.TEXT == event) {
                text.append(parser.getText());
            }
        }
        node.text = text.toString();
        return node;
    }

    public final ProtocolResponse childAt(int index) {
        // An index past the end gives null instead of throwing. getErrorText relies on this for an
        // error element with no children.
        return index < this.children.size() ? (ProtocolResponse) this.children.elementAt(index) : null;
    }

    public final String getAttribute(String key) {
        return (String) this.attributes.get(key);
    }

    public final ProtocolResponse findChild(String childName) {
        for (int i = 0; i < this.children.size(); ++i) {
            ProtocolResponse child = childAt(i);
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** Text of the child, or null. */
    public final String childText(String childName) {
        ProtocolResponse child = findChild(childName);
        return null == child ? null : child.text;
    }

    public final ProtocolResponse setAttribute(String key, String value) {
        // A null value is dropped, so optional attributes can be chained; for example, a presence
        // with a null type gets no type attribute.
        if (null != value) {
            this.attributes.put(key, value);
        }
        return this;
    }

    public final ProtocolResponse add(ProtocolResponse child) {
        this.children.addElement(child);
        return this;
    }

    public final ProtocolResponse add(String childName, String childText) {
        ProtocolResponse child = new ProtocolResponse(childName);
        child.text = StringUtils.normalize(childText);
        return add(child);
    }

    public static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        s = StringUtils.normalize(s);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer("<").append(this.name);
        // Hashtable key order is not defined, so attributes may be written in a different order
        // than they were set.
        for (Enumeration e = this.attributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            sb.append(' ').append(key).append("=\"").append(escape(getAttribute(key))).append('"');
        }
        // An element with no children and empty text is written self-closing: new
        // ProtocolResponse("presence") gives <presence/>.
        if (0 == this.children.size() && 0 == this.text.length()) {
            return sb.append("/>").toString();
        }
        sb.append('>').append(escape(this.text));
        for (int i = 0; i < this.children.size(); ++i) {
            sb.append(childAt(i).toString());
        }
        return sb.append("</").append(this.name).append('>').toString();
    }
}
