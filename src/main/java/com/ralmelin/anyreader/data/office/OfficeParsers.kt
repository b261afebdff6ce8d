/*
 * Extension helpers that match element and attribute names by their local part, dropping any
 * namespace prefix.
 */
package com.ralmelin.anyreader.data.office

import org.xmlpull.v1.XmlPullParser

fun XmlPullParser.localName(): String = name?.substringAfter(':') ?: ""

fun XmlPullParser.attr(local: String): String? {
    for (i in 0 until attributeCount) {
        if (getAttributeName(i).substringAfter(':') == local) return getAttributeValue(i)
    }
    return null
}
