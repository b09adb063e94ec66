/*
 * Maps a fixed set of icon kinds, each carrying a string key, to drawable resource ids from the
 * app's generated R class.
 */
package com.quarorix.quarorix.utils.model

import com.quarorix.quarorix.R

/**
 * stringValue does not always match the constant name, for example BULB carries "bulb-on" and
 * QUESTION_MARK carries "question-mark-icon".
 */
enum class TypeIcon(val stringValue: String) {
    QUESTION_MARK("question-mark-icon"),
    WARNING("warning"),
    INFO("info"),
    TARGET("target"),
    LOGO("logo"),
    HOME("home"),
    BULB("bulb-on"),
    MESSAGES("messages"),
    FAQ("faq"),
    WAND("wand"),
    CUSTOM("custom"),
    QUESTION_MARK_PILL("question-mark");

    /**
     * The when has no else branch, so a newly added constant fails to compile until it gets a
     * branch here.
     */
    fun toDrawable(): Int {
        return when (this) {
            QUESTION_MARK -> R.drawable.ic_question_mark2
            QUESTION_MARK_PILL -> R.drawable.ic_question_mark
            WARNING -> R.drawable.ic_warning
            INFO -> R.drawable.ic_info
            TARGET -> R.drawable.ic_hotspot
            HOME -> R.drawable.ic_quarorix_home
            // LOGO and CUSTOM resolve to the same pill drawable.
            LOGO -> R.drawable.ic_quarorix_pill
            BULB -> R.drawable.ic_quarorix_bulb
            MESSAGES -> R.drawable.ic_quarorix_messages
            FAQ -> R.drawable.ic_quarorix_faq
            WAND -> R.drawable.ic_quarorix_wand
            CUSTOM -> R.drawable.ic_quarorix_pill
        }
    }
}
