package com.obbetra.pdf.reader.model

/**
 * image is the key that ToolsAdapter passes to ImageLink.
 */
data class ToolsModel(val image: Int, val name: String)
