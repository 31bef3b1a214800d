package com.obbetra.pdf.reader.model

/**
 * A data class: equal name and color make equal models.
 */
data class NightModeModel(val name: String, val color: Int)
