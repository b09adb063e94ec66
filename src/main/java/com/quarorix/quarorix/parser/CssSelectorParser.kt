/*
 * Turns a selector string into a linked chain of CssSelector objects. parseQuery cuts the query
 * into segments at each " .". parseSplitQuery extracts each segment's id, class, attributes and
 * pseudo-classes. parseDescendants links the results through the descendant field and returns the
 * head. Class names use dashes in place of dots.
 */
package com.quarorix.quarorix.parser

class CssSelectorParser() {

    fun parseQuery(query: String): CssSelector? {
        val parseQuery = if(query.isNotEmpty() && query.startsWith(" .")) query.removeRange(0, 2).toString() else query
        // Each segment gets its dot back, so " .a-b .c-d" becomes [".a-b", ".c-d"].
        val descendants = parseQuery.split(" .").map { ".$it" }
        return if (descendants.isNotEmpty()) parseDescendants(descendants) else null
    }

    private fun parseDescendants(queries: List<String>): CssSelector? {
        val cssQueries = mutableListOf<CssSelector?>()
        queries.forEach { cssQueries.add(parseSplitQuery(it)) }
        // Segments after the first are parsed again and linked in order. A blank segment parses to
        // null and ends the chain; a blank first segment makes the result null.
        val firstSelector = cssQueries.first()
        var nextDescendant: CssSelector? = firstSelector
        for (query in 1..<queries.size) {
            val subDescendant = parseSplitQuery(queries[query])
            nextDescendant?.descendant = subDescendant
            nextDescendant = subDescendant
        }
        return firstSelector
    }

    private fun parseSplitQuery(query: String): CssSelector? {
        return if (query.isNotBlank()) {
            var descendant = query
            var idElement: String? = null
            var className: String? = null
            var attributes: List<CSSAttribute>? = null
            var pseudoClass: List<CSSPseudoClass>? = null
            // Parts are taken as id, class, attributes, then pseudo-class. Each is passed through
            // clear before the next test, so later tests see only what clear leaves.
            if (descendant.contains(CssSelectorOperator.ID.operator)) {
                idElement = byId(descendant)
                descendant = descendant.clear(CssSelector.TypeElement.ID)
            }
            if (descendant.contains(CssSelectorOperator.CLASS.operator)) {
                className = byClass(descendant)
                descendant = descendant.clear(CssSelector.TypeElement.CLASS)
            }
            if (descendant.contains(CssSelectorOperator.ATTRIBUTE.operator)) {
                attributes = byAttributes(descendant)
                descendant = descendant.clear(CssSelector.TypeElement.ATTRIBUTES)
            }
            if (descendant.contains(CssSelectorOperator.PSEUDOCLASS.operator)) {
                pseudoClass = parsePseudoClasses(descendant)
                descendant = descendant.clear(CssSelector.TypeElement.PSEUDOCLASS)
            }
            // A blank class becomes null: in ".[text]" the class pattern matches only the lone
            // dot, which leaves "".
            CssSelector(null, idElement, className?.takeIf { it.isNotBlank() }, attributes, null, pseudoClass)
        } else {
            null
        }
    }

    private fun parsePseudoClasses(query: String): List<CSSPseudoClass> {
        val pseudoClasses = mutableListOf<CSSPseudoClass>()
        // Every piece gets ":has" back, including the text before the first one, so
        // ".a:has([text])" gives ":has.a" and ":has([text])".
        val pseudo = query.split(":has")
            .filter { it.isNotEmpty() }
            .map { ":has$it" }
        pseudo.forEach { pseudoClass ->
            byPseudoClass(pseudoClass)?.let { pseudoClasses.add(it) }
        }
        return pseudoClasses
    }

    private fun byPseudoClass(query: String): CSSPseudoClass? {
        val regex = Regex("(:has)[^)]*")
        val pseudoClass = regex.find(query)?.value.toString()
        // The first operator, in declaration order, whose token occurs wins.
        val operator = PseudoClassOperator.values().find{ query.contains(it.operator) }
        val pseudoAttrsRegex = Regex(RegexAttr.PSEUDO.pattern)
        val pseudoClassAttributes = pseudoAttrsRegex.find(query)?.value
        val attributesRegex = Regex("([\\[][^\\[]*)+")
        val attributeQuery = attributesRegex.find(pseudoClass)?.value
        val classAttributes = attributeQuery?.let { byAttributes(it) } ?: listOf()
        return operator?.let {
            // The class part runs from the first dot to a closing parenthesis, with dots dropped
            // and dashes turned into dots. For example, ".android-widget-TextView" becomes
            // "android.widget.TextView".
            pseudoClassAttributes?.replace("[", "")?.replace(".", "")?.replace("-", ".")?.let { classElement ->
                CSSPseudoClass(operator, classAttributes, classElement)
            } ?: CSSPseudoClass(it, classAttributes, null)
        }
    }

    private fun byAttributes(query: String): List<CSSAttribute> {
        val attr = mutableListOf<CSSAttribute>()
        // With more than one "]", groups are separated, so "[text][image]" yields "[text]" and
        // "[image]".
        if (query.count { it.toString().contains("]") } > 1) {
            val queries = query.replace("][", "]::[").split("::")
            queries.forEach { attr.add(extractAttribute(it)) }
        } else {
            attr.add(extractAttribute(query))
        }
        return attr
    }

    private fun extractAttribute(attribute: String) : CSSAttribute {
        val operator = AttributeOperator.values().find{ attribute.contains(it.operator) }
        val attrValuesRegex = Regex(RegexAttr.ATTRS.pattern)
        val valuesAttributeQuery = attrValuesRegex.find(attribute)?.value
        val attributes = valuesAttributeQuery?.replace("[", "")?.replace("]", "")?.let { values ->
            if (operator != null) values.split(operator.operator) else listOf(values)
        }
        // The bracketed text is split on the operator token: the first piece is the name and the
        // second, unquoted, is the value. Without brackets, the whole string becomes the name.
        val attributeName = attributes?.first() ?: attribute.replace("[", "").replace("]", "")
        val attributeValue = if(attributes != null && attributes.size > 1) attributes[1] else null
        return CSSAttribute(attributeName, operator, attributeValue?.replace("\"", ""))
    }

    private fun byDescendant(query: String): CssSelector? {
        val regex = Regex(RegexAttr.DESCENDANT.pattern)
        val descendant = regex.find(query)?.value
        return descendant?.let { desc ->
            if (desc.startsWith(" ")) desc.removeRange(0, 1).toString()
            if (desc.startsWith(".")) desc.removeRange(0, 1).toString()
            parseQuery(desc)
        }
    }

    /**
     * ".android-widget-Button[text]" gives "android.widget.Button".
     */
    private fun byClass(query: String) = if(query.contains(CssSelectorOperator.CLASS.operator)) {
        val regex = Regex(RegexAttr.CLASS.pattern)
        regex.find(query)?.value.toString()
            .replace("-", ".")
            .removeRange( 0,1).toString()
    } else query

    /**
     * Takes the value inside the "[id=\"#...\"]" wrapper. Without a full wrapper, only the wrapper
     * text is stripped.
     */
    private fun byId(query: String) = Regex("\\[id=\"#([^\"]*)\"\\]").find(query)?.groupValues?.get(1)
        ?: query.replace("[id=\"#", "").replace("\"]", "")
}
