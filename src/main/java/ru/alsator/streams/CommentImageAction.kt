/*
 * The three actions a user can take on a comment image.
 */
package ru.alsator.streams

enum class CommentImageAction { Copy, Save, Share }
