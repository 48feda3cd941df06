package systems.melnonia.mobile

import android.app.Application
import systems.melnonia.mobile.location.PhoneLocation
import systems.melnonia.mobile.session.LoggerSession

/**
 * Application singleton. Holds the state that outlives any Activity — the live logger session
 * ([LoggerSession]).
 */
class MobileApp : Application() {

    /**
     * Reading this before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var session: LoggerSession
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs before the LoggerSession is constructed; keep this order.
        PhoneLocation.init(this)
        // One long-lived session for the whole process.
        session = LoggerSession(this)
    }
}
