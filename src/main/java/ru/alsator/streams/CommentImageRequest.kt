/*
 * Pairs an image URL with the action to perform on it.
 */
package ru.alsator.streams

data class CommentImageRequest(val url: String, val action: CommentImageAction)
