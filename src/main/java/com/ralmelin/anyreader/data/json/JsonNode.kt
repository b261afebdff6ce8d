package com.ralmelin.anyreader.data.json

/**
 * A parsed JSON value. Objects keep their members in file order, and numbers keep the text they
 * were written with, so nothing is lost to rounding when the tree is shown or printed again.
 */
sealed interface JsonNode {
    /** A later member with the same key replaces the earlier value but keeps its position. */
    data class Obj(val entries: Map<String, JsonNode>) : JsonNode
    data class Arr(val items: List<JsonNode>) : JsonNode
    data class Str(val value: String) : JsonNode
    data class Num(val raw: String) : JsonNode
    data class Bool(val value: Boolean) : JsonNode
    data object Null : JsonNode
}
