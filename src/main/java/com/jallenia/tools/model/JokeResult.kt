/*
 * Reply holding a list of jokes, each only its text.
 */
package com.jallenia.tools.model

data class JokeResult(val list: List<Joke> = emptyList()) {
    data class Joke(val content: String = "")
}
