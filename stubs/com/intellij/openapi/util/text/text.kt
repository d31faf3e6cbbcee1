// Stand-in for the host editor: only what this project calls.
package com.intellij.openapi.util.text

object StringUtilRt {
  /** Whether [s] starts and ends with the same quote, single or double. */
  @JvmStatic
  fun isQuotedString(s: String): Boolean = s.length > 1 && (s[0] == '"' || s[0] == '\'') && s.last() == s[0]
}

object StringUtil {
  @JvmStatic
  fun wrapWithDoubleQuote(s: String): String = "\"$s\""

  /** [s] without its surrounding quotes, if it has them. */
  @JvmStatic
  fun unquoteString(s: String): String = if (StringUtilRt.isQuotedString(s)) s.substring(1, s.length - 1) else s
}
