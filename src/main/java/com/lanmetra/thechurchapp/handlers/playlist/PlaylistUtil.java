/*
 * Converts playlists between lists of PlaylistItem and saved text. JSON goes through the same Gson
 * setup that PlaylistItem uses to save itself. Older XML is read with the platform DOM parser into
 * items whose media sets hold an audio entry, a video entry or both.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Playlists to and from their saved forms: JSON, and the XML of older versions.
 */
public class PlaylistUtil {
    /**
     * A new builder on each call, so a caller that adds settings changes no other caller's Gson.
     */
    public static GsonBuilder getGsonBuilderForPlaylist() { return new GsonBuilder(); }

    public static String playlistToJson(List playlist) { return getGsonBuilderForPlaylist().create().toJson(playlist); }

    public static ArrayList playlistFromJson(String json) {
        // The anonymous TypeToken keeps the element type, so Gson builds PlaylistItem objects
        // rather than plain maps.
        return getGsonBuilderForPlaylist().create().fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() { }.getType());
    }

    /**
     * Reads {@code <playlist><item id title audio video duration/></playlist>}; a playlist that does
     * not parse gives null.
     */
    public static ArrayList deserializePlaylistFromLegacyXML(String xml) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes())).getElementsByTagName("item");
            ArrayList<PlaylistItem> items = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                PlaylistItem item = new PlaylistItem();
                // An item without an id falls back on its audio url as its identifier, through
                // getIdentifier.
                item.id = element.hasAttribute("id") ? element.getAttribute("id") : null;
                item.title = element.getAttribute("title");
                item.media = new MediaSet();
                for (String type : new String[] { "audio", "video" }) {
                    if (element.hasAttribute(type)) {
                        MediaSet.MediaItem mediaItem = new MediaSet.MediaItem();
                        mediaItem.type = type;
                        mediaItem.url = element.getAttribute(type);
                        // Both media entries get the item's single duration attribute. A value
                        // that is not a number throws, and the catch below then turns the whole
                        // playlist into null.
                        mediaItem.duration = element.hasAttribute("duration") ? Float.parseFloat(element.getAttribute("duration")) : 0;
                        item.media.add(mediaItem);
                    }
                }
                items.add(item);
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same length, and each item matches the one at its index.
     */
    public static boolean comparePlaylist(List first, List second) {
        // Two null lists do not count as equal either.
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            // Matching goes by identifier, so two items with the same id but different titles
            // still count as equal.
            if (!((PlaylistItem) first.get(i)).matches((PlaylistItem) second.get(i))) {
                return false;
            }
        }
        return true;
    }
}
