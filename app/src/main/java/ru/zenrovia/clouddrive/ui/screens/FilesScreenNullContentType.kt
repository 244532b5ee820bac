package ru.zenrovia.clouddrive.ui.screens

// Content type used for list items when none is given: always null.
internal val FilesScreenNullContentType = { _: Any? -> null }
