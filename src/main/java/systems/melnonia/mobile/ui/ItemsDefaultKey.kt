/*
 * Default key function that ignores its argument and always returns null.
 */
package systems.melnonia.mobile.ui

private object ItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? {
        return null
    }
}
