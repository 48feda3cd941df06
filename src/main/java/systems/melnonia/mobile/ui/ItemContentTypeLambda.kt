/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package systems.melnonia.mobile.ui

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
