package ru.zenrovia.clouddrive.api

// ── Расширенная инфо о файле ────────────────────

data class FileInfo(
    val file: FileInfoFile
)
