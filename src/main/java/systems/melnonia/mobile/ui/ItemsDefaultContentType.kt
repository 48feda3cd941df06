/*
 * Default content-type function that returns null for every item, whatever it is.
 */
package systems.melnonia.mobile.ui

private object ItemsDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
