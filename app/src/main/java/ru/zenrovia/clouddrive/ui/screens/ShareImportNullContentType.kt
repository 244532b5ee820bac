/*
 * A content-type function that returns null for every item.
 */
package ru.zenrovia.clouddrive.ui.screens

private object ShareImportNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
