package app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanmetra.thechurchapp.ApplicationStructure;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a structure feed in XML: the same tree as the JSON feed, where attributes are properties,
 * a navigationHandler element is an object and other repeated elements such as navigationItem
 * and item fill the arrays navigationItems and items.
 */
public class FeedParser {
    /**
     * Gson's result is not kept, because createGsonBuilder makes Gson fill `into` itself rather
     * than a new object.
     */
    public void parse(String feed, ApplicationStructure into) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(feed.getBytes("UTF-8"))).getDocumentElement();
        into.createGsonBuilder().create().fromJson(toJson(root), ApplicationStructure.class);
    }

    /**
     * All attribute values become JSON strings, and text content is not read. For example, <item
     * title="A"/><item title="B"/> becomes {"items":[{"title":"A"},{"title":"B"}]}.
     */
    private static JsonObject toJson(Element element) {
        JsonObject object = new JsonObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            object.addProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                String name = child.getNodeName();
                // A navigationHandler element holds one object, so a second one replaces the
                // first.
                if (name.equals("navigationHandler")) {
                    object.add(name, toJson((Element) child));
                } else {
                    // Even a single element gives an array, so the fields these arrays fill can be
                    // lists.
                    if (!object.has(name + "s")) {
                        object.add(name + "s", new JsonArray());
                    }
                    object.getAsJsonArray(name + "s").add(toJson((Element) child));
                }
            }
        }
        return object;
    }
}
