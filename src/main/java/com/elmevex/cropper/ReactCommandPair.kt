/*
 * Pairs a view command's name, as JS looks it up, with its numeric id.
 */
package com.elmevex.cropper

internal class ReactCommandPair(val commandName: String, val commandId: Int)
