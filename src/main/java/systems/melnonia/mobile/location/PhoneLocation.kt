package systems.melnonia.mobile.location

import android.content.Context

/** Holds the application context from process start. */
object PhoneLocation {
    lateinit var context: Context
        private set

    /** Called once by MobileApp before the session is built. */
    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
