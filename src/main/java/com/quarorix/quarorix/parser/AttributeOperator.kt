/*
 * CSS attribute-selector operators, each keeping the literal token it stands for.
 */
package com.quarorix.quarorix.parser

enum class AttributeOperator(val operator: String) {
  CONTAINSWORD("~="), // ~=
  CONTAINSORSTART("|="), // |=
  STARTWITH("^="), // ^=
  ENDWITH("$="), // $=
  CONTAINS("*="), // *=
  EQUALS("="); // =
}
