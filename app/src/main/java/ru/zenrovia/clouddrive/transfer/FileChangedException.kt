package ru.zenrovia.clouddrive.transfer

/**
 * Исходный файл изменился.
 */
class FileChangedException(message: String) : RuntimeException(message)
