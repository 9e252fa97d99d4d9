/*
 * Builds an in-memory tree from an XML string with a pull parser. parseXml rejects blank input,
 * gets a UTF-8 parser from createParser, and hands it to parseNodes under a synthetic node named
 * "root", so the document element becomes that node's child. parseNodes walks the events
 * recursively, one call per element, giving each node its tag name, attributes, first non-blank
 * text and children in document order. Callers then navigate the result with the node class's
 * lookup and iteration methods.
 */
package smartlink.appliance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses an XML string into a tree of {@link XmlNode}s without extra libraries.
 */
public abstract class XmlTreeParser {

    /**
     * One element: its name is fixed at creation, while children and attributes are filled during
     * parsing through addChild and putAttribute.
     */
    static public class XmlNode implements Iterable<XmlNode> {

        private String text;
        private final String name;
        private final ArrayList<XmlNode> children = new ArrayList<>();
        private final HashMap<String, String> attributes = new HashMap<>();

        private XmlNode(final String nodeName) {
            this.name = nodeName;
            this.children.clear();
            this.attributes.clear();
        }

        private void addChild(final XmlNode child) {
            this.children.add(child);
        }

        public String getText() {
            return text;
        }

        public String getName() {
            return name;
        }

        public void putAttribute(final String key, final String value) {
            this.attributes.put(key, value);
        }

        public void setText(final String text) {
            this.text = text;
        }

        @Override
        public Iterator<XmlNode> iterator() {
            return this.children.iterator();
        }

        public int getChildCount() {
            return this.children.size();
        }

        /**
         * Empties descendants depth first before its own lists; name and text stay set.
         */
        public void clear() {
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                getChildAt(i).clear();
            }
            this.attributes.clear();
            this.children.clear();
        }

        /**
         * Returns null for an absent key, the same as for a key stored with a null value.
         */
        public String getAttribute(final String key) {
            if (this.attributes.containsKey(key)) {
                return this.attributes.get(key);
            } else {
                return null;
            }
        }
        public XmlNode getChild(final String tagname) {
            return findChild(tagname, 0);
        }

        /**
         * Searching from an offset lets a caller pass the previous match index plus one to walk
         * repeated tags of the same name; returns null when none remains.
         */
        public XmlNode findChild(final String tagname, final int offset) {
            final int index = indexOfChild(tagname, offset);

            if (index < 0) {
                return null;
            } else {
                return getChildAt(index);
            }
        }

        public XmlNode getChildAt(final int index) {
            return this.children.get(index);
        }

        public int indexOfChild(final String tagName) {
            return indexOfChild(tagName, 0);
        }

        /**
         * Linear scan by exact, case-sensitive name; an offset at or past the child count returns
         * -1.
         */
        public int indexOfChild(final String tagName, final int offset) {
            for (int i = offset; i < this.children.size(); i++) {
                final XmlNode n = getChildAt(i);
                if (n.getName().equals(tagName)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Each call consumes events until the END_TAG closing its own element, or END_DOCUMENT, and
     * stops on that event; the caller's loop then calls next to move past it.
     */
    static private void parseNodes(final XmlPullParser parser, final XmlNode currentNode) throws IOException, XmlPullParserException {

        if(Logger.debugEnabled) {
            String message = String.valueOf(currentNode);
            Logger.debug(XmlTreeParser.class, "analyze start.  currentNode:" + message);
        }

        int eventType = parser.getEventType();
        while (true) {

            if (eventType == XmlPullParser.START_TAG) {

                final XmlNode newNode = new XmlNode(parser.getName());
                for(int i = 0, n = parser.getAttributeCount(); i < n; i++){
                    newNode.putAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // Moving past the start tag first means the recursive call begins inside the
                // element; an empty element meets its END_TAG at once and returns with no
                // children.
                parser.next();
                parseNodes(parser, newNode);
                // The child is attached only after its whole subtree is built.
                currentNode.addChild(newNode);

            } else if (eventType == XmlPullParser.TEXT) {

                String value = parser.getText().trim();
                // Only the first non-blank text chunk is kept, so for <a>x<b/>y</a> the text of a
                // is "x"; whitespace between tags is ignored.
                if (currentNode.getText() == null && value.length() != 0) {
                    currentNode.setText(parser.getText().trim());
                }
            }

            // タグ終了の場合は処理を抜ける
            if (eventType == XmlPullParser.END_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Returns null for null or blank input or when no parser could be made; malformed XML surfaces
     * as an XmlPullParserException from parseNodes.
     */
    public static XmlNode parseXml(final String xmlString) throws IOException, XmlPullParserException {

        if(Logger.debugEnabled) {
            Logger.debug(XmlTreeParser.class, "breakDown start.");
        }

        if(xmlString == null || xmlString.trim().length() == 0) {
            if(Logger.warnEnabled) {
                Logger.warn(XmlTreeParser.class, "breakDown  xmlString is null or empty.  xmlString:" + xmlString);
            }
            return null;
        }

        XmlPullParser parser = createParser(xmlString);

        if(parser == null) {
            if(Logger.warnEnabled) {
                Logger.warn(XmlTreeParser.class, "breakDown  parser is null.");
            }
            return null;
        }

        XmlNode rootNode = new XmlNode("root");
        parseNodes(parser, rootNode);
        return rootNode;
    }

    static private XmlPullParser createParser(final String xmlString) {

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            // The string is encoded to UTF-8 bytes and the parser is given the same encoding, so
            // decoding matches; any failure here is logged and gives null.
            InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            parser.setInput(inputStream, "UTF-8");
            return parser;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return null;
    }
}
