/*
 * Reads a top-level JSON array of objects one object at a time, without loading the whole array.
 * Each object's characters are scanned while tracking nesting depth and string state. Once depth
 * returns to zero, the text is parsed with JSONObject and passed to consume with its zero-based
 * index. A bad shape, trailing content or an exceeded limit raises IllegalArgumentException.
 */
package com.brirotix.player.domain

import java.io.BufferedReader
import java.io.Reader

import org.json.JSONObject

object JsonObjectStream {
    fun read(reader: Reader, maxObjects: Int = 100_000, consume: (JSONObject, Index: Int) -> Unit) {
        val input = if (reader is BufferedReader) reader else BufferedReader(reader)
        // Only an array is accepted at the top level, and a leading byte order mark is skipped.
        require(input.nextNonWhitespace() == '['.code) { "El proveedor no devolvió un catálogo JSON compatible." }
        when (input.nextNonWhitespace()) {
            ']'.code -> {
                // An empty array must be the whole input, so any trailing content fails.
                require(input.nextNonWhitespace() == -1)
                return
            }
            '{'.code -> Unit
            else -> throw IllegalArgumentException("El catálogo debe contener objetos JSON.")
        }

        var index = 0
        while (true) {
            // The opening brace was already consumed, so the buffer starts with it and depth
            // starts at 1.
            val text = StringBuilder("{")
            var depth = 1
            var inString = false
            var escaped = false
            while (depth > 0) {
                val code = input.read()
                require(code >= 0) { "Catálogo JSON incompleto." }
                val char = code.toChar()
                text.append(char)
                // Each object is capped at 512,000 characters, checked as it grows.
                require(text.length <= 512_000) { "Un registro del catálogo es demasiado grande." }
                if (inString) {
                    when {
                        escaped -> escaped = false
                        char == '\\' -> escaped = true
                        char == '"' -> inString = false
                    }
                    // Inside a string, brackets leave depth unchanged: in {"a":"}"} the quoted }
                    // is skipped.
                    continue
                }
                when (char) {
                    '"' -> inString = true
                    '{', '[' -> {
                        depth++
                        require(depth <= 128) { "Catálogo JSON demasiado anidado." }
                    }
                    '}', ']' -> depth--
                }
            }
            // This check runs only after an object is scanned, so with maxObjects 2 the third
            // object is read in full and then rejected.
            require(index < maxObjects) { "El catálogo supera el límite de registros." }
            consume(JSONObject(text.toString()), index++)
            when (input.nextNonWhitespace()) {
                ']'.code -> {
                    require(input.nextNonWhitespace() == -1) { "Contenido inesperado después del catálogo." }
                    return
                }
                ','.code -> require(input.nextNonWhitespace() == '{'.code) { "El catálogo debe contener objetos JSON." }
                else -> throw IllegalArgumentException("Separador JSON no válido.")
            }
        }
    }

    // Skips whitespace and byte order marks; returns -1 at end of input.
    private fun BufferedReader.nextNonWhitespace(): Int {
        var code = read()
        while (code >= 0) {
            val char = code.toChar()
            if (!char.isWhitespace() && char.code != 0xFEFF) return code
            code = read()
        }
        return code
    }
}
