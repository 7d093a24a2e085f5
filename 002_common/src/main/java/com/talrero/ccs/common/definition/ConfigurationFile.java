package com.talrero.ccs.common.definition;

/**
 * Represents the <config.file> element used in the definition
 * file.  The element defines the path, mime type and encoding
 * of the file and the location of its default contents.
 */
public class ConfigurationFile {
    /**
     * Every field stays null until its setter runs. No path, mime type or encoding is checked when
     * it is stored.
     */
    private String path;
    private String defaultPath;
    private String mime;
    private String encoding;

    public String getEncoding() {
        return encoding;
    }

    public String getMime () {
        return mime;
    }

    public String getPath() {
        return path;
    }

    /**
     * The getter and setter use the name "Default", but the value is held in defaultPath, the
     * location of the default contents.
     */
    public String getDefault() {
        return defaultPath;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setMime (String mime) {
        this.mime = mime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDefault(String location) {
        this.defaultPath = location;
    }
}
