/*
 * Wraps a LoggerCommands instance as a one-argument function reference whose invoke forwards to
 * its renderIo.
 */
package systems.melnonia.mobile.protocol

import kotlin.jvm.internal.FunctionReferenceImpl
import systems.melnonia.mobile.model.IoStatus

// Callable reference to LoggerCommands.renderIo bound to a LoggerCommands instance.
internal class RenderIoReference(commands: LoggerCommands) :
    FunctionReferenceImpl(
        1,
        commands,
        LoggerCommands::class.java,
        "renderIo",
        "renderIo(Lsystems/melnonia/mobile/model/IoStatus;)Ljava/lang/String;",
        0,
    ) {
    /**
     * Casts the stored receiver back to LoggerCommands, the instance passed to the constructor.
     */
    fun invoke(status: IoStatus): String =
        (receiver as LoggerCommands).renderIo(status)
}
