package ru.zenrovia.clouddrive.api

/** Фрагмент текстового файла для онлайн-просмотра. */
data class TextPreview(
    val content: String,
    val truncated: Boolean,
    val charset: String,
    val mimeType: String,
)
