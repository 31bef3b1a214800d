package com.obbetra.pdf.reader.model;

import java.io.Serializable;

/**
 * One PDF in a list. A model with no name and no path is the placeholder row that the list keeps
 * at index 2.
 */
public class ItemPDFModel implements Serializable {
    /**
     * There is no equals override: lists match models by identity.
     */
    private String name;
    private String path;
    private String size;

    /**
     * Leaves every field null, as the placeholder row needs.
     */
    public ItemPDFModel() {
    }

    public ItemPDFModel(String name, String path, String size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Size has no setter; it is fixed by the constructor.
     */
    public String getSize() {
        return size;
    }
}
