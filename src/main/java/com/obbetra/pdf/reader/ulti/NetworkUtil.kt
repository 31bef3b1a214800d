package com.obbetra.pdf.reader.ulti

/**
 * Holds only the Consumer callback type; it checks nothing itself.
 */
object NetworkUtil {
    /** Told whether a network is available. */
    interface Consumer {
        fun accept(internet: Boolean?)
    }
}
