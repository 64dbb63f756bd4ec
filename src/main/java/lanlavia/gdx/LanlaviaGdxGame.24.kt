package lanlavia.gdx

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Rectangle
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import ktx.app.KtxApplicationAdapter

class LanlaviaGdxGame : KtxApplicationAdapter {
    companion object {
        // Looks up SwitchBootstraps.typeSwitch once and caches either the handle or the linkage failure.
        private fun getTypeSwitchHandle(): MethodHandle {
            // The !! holds because a filled cell is never cleared, so keep returns a non-null
            // Linkage.
            return (Linkage.cells[1] ?: run {
                try {
                    Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                            SwitchBootstraps::class.java,
                            "typeSwitch",
                            getTypeSwitchType()
                        ),
                        null
                    )
                } catch (e: ReflectiveOperationException) {
                    // A failed lookup is cached as well, so every later call rethrows the same
                    // error instead of retrying the lookup.
                    Linkage.keep(1, null, Linkage.failure(e))
                } catch (e: LinkageError) {
                    Linkage.keep(1, null, e)
                }!!
            }).get() as MethodHandle
        }

        private fun getTypeSwitchType(): MethodType {
            val parameterArray =
                arrayOfNulls<Class<*>>(4).apply {
                    this[0] = MethodHandles.Lookup::class.java
                    this[1] = String::class.java
                    this[2] = MethodType::class.java
                    this[3] = Array<Any>::class.java
                }
            // Matches the typeSwitch bootstrap signature: (Lookup, String, MethodType, Object[])
            // returning CallSite.
            return MethodType.methodType(CallSite::class.java, parameterArray)
        }

        private fun getIndyIntSwitchType(): MethodType {
            val parameterArray =
                arrayOfNulls<Class<*>>(2).apply {
                    this[0] = Any::class.java
                    this[1] = Int::class.javaPrimitiveType!!
                }
            // Type of the switch call site itself: the tested object and a start index in, the
            // matched case index out.
            return MethodType.methodType(Int::class.javaPrimitiveType!!, parameterArray)
        }
    }

    data class DateAliasEntry(
        val monthFile: String,
        val digit1File: String,
        val digit2File: String?,
        val weekdayFile: String,
        val xOffset: Float,
    )

    enum class EngineMode {
        TITLE,
        GAMEPLAY,
        SAVE_LOAD,
        CONFIG,
        ALBUM_MUSIC,
        VIDEO,
    }

    private data class RenderedSprite(
        val charKey: String,
        val texture: Texture,
        val centerX: Float,
    )

    private data class SakuraParticle(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var size: Float,
        var phase: Float,
        val variant: Int,
    )

    private data class TitleButtonAnimState(
        var hoverTimeSec: Float = 0f,
        var isHovered: Boolean = false,
    )

    private data class UiButton(
        val label: () -> String,
        val bounds: Rectangle,
        val abmpPath: String? = null,
        val isActiveToggle: () -> Boolean = { false },
        val onClick: () -> Unit,
    )

    // Holds a linked bootstrap value or the error that linking produced, one slot per call site.
    private class Linkage(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        fun get(): Any? {
            error?.let { throw it }
            return value
        }

        companion object {
            val cells = AtomicReferenceArray<Linkage>(2)

            fun keep(
                cell: Int,
                value: Any?,
                error: LinkageError?,
            ): Linkage? {
                // Only the first keep for a cell stores its Linkage; a losing racer drops its own
                // and gets the stored one back, so every caller sees one shared result.
                cells.compareAndSet(cell, null, Linkage(value, error))
                return cells[cell]
            }

            fun site(
                bootstrap: MethodHandle,
                vararg arguments: Any?,
            ): Any? {
                return try {
                    bootstrap.invokeWithArguments(*arguments).also {
                        if (it !is CallSite) throw ClassCastException()
                        // arguments[2] is the MethodType the call site was requested with; a site
                        // whose target has another type is rejected.
                        if (it.target.type() != arguments[2])
                            throw WrongMethodTypeException()
                    }
                } catch (ex: Error) {
                    throw ex
                } catch (ex: Throwable) {
                    throw BootstrapMethodError(ex)
                }
            }

            fun constant(
                bootstrap: MethodHandle,
                vararg arguments: Any?,
            ): Any? {
                return try {
                    if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                    )
                        throw BootstrapMethodError()
                    // The identity handle on the requested Class makes the bootstrap result fail
                    // with a cast error unless it has that type.
                    MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (ex: Error) {
                    throw ex
                } catch (ex: Throwable) {
                    throw BootstrapMethodError(ex)
                }
            }

            fun failure(e: ReflectiveOperationException): LinkageError {
                // A reflective failure that already wraps a LinkageError is reported as that error
                // rather than wrapped again.
                if (e.cause is LinkageError)
                    return e.cause as LinkageError
                val error =
                    when (e) {
                        is NoSuchMethodException -> NoSuchMethodError(e.message)
                        is NoSuchFieldException -> NoSuchFieldError(e.message)
                        is IllegalAccessException -> IllegalAccessError(e.message)
                        else -> IncompatibleClassChangeError(e.message)
                    }
                error.initCause(e.cause ?: e)
                return error
            }

            /**
             * T is erased, so this rethrows any Throwable, checked or not, without a cast check;
             * the return type lets callers write throw pass(e).
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
        }
    }
}
