/*
 * Reduces HTML to allowed markup: one form delegates to a stripping routine, the other runs jsoup
 * with a whitelist of the caller's tag names and XHTML entity escaping.
 */
package app.imageloader;

import com.cyrotia.mtg.codec.IDaHtmlCleaner;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;

public class HtmlCleaner implements IDaHtmlCleaner {
    @Override
    public final String clean(String html) {
        return BitmapDecoder.strip(html);
    }

    /**
     * strips all tags out of html except those in the list
     */
    @Override
    public final String clean(String html, List<String> list) {
        String content = html;
        Document.OutputSettings settings = new Document.OutputSettings();
        settings.escapeMode(Entities.EscapeMode.xhtml);
        Whitelist whitelist = new Whitelist();
        // An empty list leaves the whitelist with no tags, so all markup is dropped and only the
        // text survives.
        for (String tag : list) whitelist.addTags(tag);
        return Jsoup.clean(content, "", whitelist, settings);
    }
}
