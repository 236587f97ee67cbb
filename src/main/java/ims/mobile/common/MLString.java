/*
 * Holds a text that is either plain or a multi-language markup starting with "<LC.", parsed lazily
 * by LangTextParser into a transient translation map. Locale-aware calls switch between the raw
 * string and that map, and getText() re-serialises the map into text, so text reflects edits.
 * Because the map is transient, after deserialisation it is rebuilt from text on the first
 * locale-aware call.
 */
package ims.mobile.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MLString implements Serializable{
    private static final long serialVersionUID = 346845065858903638L;
    
    private String text;
    /**
     * Null until needed; while non-null it is authoritative and getText() regenerates text from
     * it.
     */
    private transient HashMap<String, String> translations;

    
    public MLString() {
        text="";
    }
    /**
     * Copies only the raw string, which getText() first syncs from the other's map; this instance
     * rebuilds its own map lazily.
     */
    public MLString(MLString other) {
        text=other.getText();
    }
    public MLString(String txt) {
        if (txt==null)
            throw new NullPointerException("txt cannot be null");
        text=txt;
    }
    public String getText(Locale locale) {
        String text;
        // Only plain text with a null locale skips the parser; markup text is parsed even for a
        // null locale.
        if (locale==null && !this.text.startsWith("<LC."))
            text=this.text;
        else {
            if (translations==null)
                translations=LangTextParser.xmlToHashMap(this.text);
            text=LangTextParser.getTextForLocale(translations, locale);
        }
        return text;
    }
    public void setText(String text, Locale locale) {
        if (text==null) 
            throw new NullPointerException("text cannot be null");
        if (locale==null) {
            this.text=text;
            translations=null;
        }
        else {
            // Plain text is discarded here: setting "Ahoj" for locale cs on plain "Hi" leaves a
            // map with only the cs entry.
            if (!this.text.startsWith("<LC.")) {
                translations=new LinkedHashMap<String, String>();
                translations.put(locale.toString(), text);
                this.text=LangTextParser.hashMapToXml(translations);
            }
            else {
                if (translations==null)
                    translations=LangTextParser.xmlToHashMap(this.text);
                Locale defLoc=LangTextParser.getDefault(translations);
                // Check if default language is same as text passed - if yes, then return
                if (defLoc!=null) {
                    String def=translations.get(defLoc.toString());
                    if (def!=null && def.equals(text)) {
                        return;
                    }
                }
                translations.put(locale.toString(), text);
                this.text=LangTextParser.hashMapToXml(translations);
            }
        }
    }
    public String getText() {
        if (translations!=null)
            text=LangTextParser.hashMapToXml(translations);
        return text;
    }
    public void setText(String text) {
        if (text==null) 
            throw new NullPointerException("text cannot be null");
        // Clearing the map stops getText() from overwriting the new text with stale translations.
        translations=null;
        this.text=text;
    }
    @Override
    public String toString() {
        return getText(LangTextParser.DEFAULT_LANG);
    }
}
