@file:JvmName("CssSelectorKt")

package com.quarorix.quarorix.parser

import com.quarorix.quarorix.parser.CssSelector.TypeElement
import java.util.regex.Pattern

/**
 * Removes the first match of the chosen part from the selector string and returns the rest;
 * returns the string unchanged when nothing matches.
 */
fun String.clear(clearElement: TypeElement): String {
  return when (clearElement) {
    // Cuts from the first ":" up to the first ")" after it, or to the end when none follows; if
    // there is no ":" indexOf gives -1 and substring throws.
    TypeElement.PSEUDOCLASS -> this.replace(this.substring(this.indexOf(":"),
              this.indexOf(")", this.indexOf(":")).let { if (it < 0) this.length else it + 1 }),
              "")
    TypeElement.ID -> Pattern.compile(RegexAttr.ID.pattern).matcher(this)
        .run { if (find()) group() else null }?.let { this.replace(it, "") } ?: this
    TypeElement.CLASS -> Pattern.compile(RegexAttr.CLASS.pattern).matcher(this)
        .run { if (find()) group() else null }?.let { this.replace(it, "") } ?: this
    TypeElement.ATTRIBUTES -> Pattern.compile(RegexAttr.ATTRS.pattern).matcher(this)
        .run { if (find()) group() else null }?.let { this.replace(it, "") } ?: this
    TypeElement.DESCENDANT -> Pattern.compile(RegexAttr.DESCENDANT.pattern).matcher(this)
        .run { if (find()) group() else null }?.let { this.replace(it, "") } ?: this
  }
}
