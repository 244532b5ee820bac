/*
 * Content-type function that returns null for every resource, so no row gets a content type.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlin.jvm.internal.Lambda

internal object ItemsNullContentTypeLambda : Lambda<Void?>(1), Function1<BrowserResource, Void?> {
    override fun invoke(resource: BrowserResource): Void? = null
}
