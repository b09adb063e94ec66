/*
 * Parsed parts of one compound CSS selector; descendant chains to the next selector and can be set
 * later.
 */
package com.quarorix.quarorix.parser

data class CssSelector(val element: String? = null,
                       val idElement: String? = null,
                       val classElement: String? = null,
                       val attributes: List<CSSAttribute>? = null,
                       var descendant: CssSelector? = null,
                       val pseudoClass: List<CSSPseudoClass>? = null) {

  /**
   * Chooses which part the clear extension removes from selector text.
   */
  enum class TypeElement {
    ID,
    CLASS,
    ATTRIBUTES,
    DESCENDANT,
    PSEUDOCLASS;
  }
}
