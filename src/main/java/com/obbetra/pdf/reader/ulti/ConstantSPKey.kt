package com.obbetra.pdf.reader.ulti

/**
 * Constant string keys; each value is distinct from the others.
 */
object ConstantSPKey {
    const val ACTIVITY_SETTING_KEY = "activity_setting"
    const val NIGHT_MODE = "night_mode"
    const val GRID_MODE = "grid_mode"
    const val SWIPE_MODE = "swipe_mode"
    const val HORIZONTAL_SCROLL_MODE = "horizontal_scroll_mode"
    const val HIDE_ZOOM_MODE = "hide_zoom_mode"
    const val VALUE_A_V = "value_a_v"
    const val VALUE_COLOR = "value_color"
    const val INFO_PDF = "info_pdf"
}
