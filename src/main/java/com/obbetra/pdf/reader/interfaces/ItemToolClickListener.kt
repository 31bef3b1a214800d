package com.obbetra.pdf.reader.interfaces

import com.obbetra.pdf.reader.model.ToolsModel

/**
 * Receives the tool cell that was tapped.
 */
interface ItemToolClickListener {
    fun onItemToolClick(toolsModel: ToolsModel)
}
