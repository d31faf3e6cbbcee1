/*
 * Looks up provenance messages by key in the messages.ProvenanceBundle resource bundle; an unknown
 * key makes getString throw MissingResourceException.
 */
package com.intellij.code.provenance.core

import java.util.ResourceBundle

object ProvenanceBundle {
    private val bundle = ResourceBundle.getBundle("messages.ProvenanceBundle")

    fun message(key: String): String = bundle.getString(key)
}
