/*
 * Turns a list index into a key by applying key to that item.
 */
package systems.melnonia.mobile.ui

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {

    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
