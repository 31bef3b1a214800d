package com.obbetra.pdf.reader.model;

/**
 * Process-wide flag holder shared between screens.
 */
public class BackList {
    private static BackList instance;

    public Boolean fo = false;

    /**
     * Synchronized, so two threads cannot each create an instance.
     */
    public static synchronized BackList getInstance() {
        if (instance == null) {
            instance = new BackList();
        }
        return instance;
    }
}
