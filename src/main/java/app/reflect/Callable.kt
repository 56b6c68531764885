package app.reflect

import java.lang.reflect.Member
import java.lang.reflect.Type

/**
 * Defines the interface for all the classes that can be invoked with arguments reflectively.
 */
interface Callable {

    /**
     * args must match the callable's arity in length; validateArgs enforces this before invoking.
     */
    fun call(args: Array<Any>): Any?

    fun getParameters(): List<*>

    fun getMember(): Member
    /**
     * Will give the return type of the function.
     */
    fun getReturnType(): Type

    abstract class ArgsValidator {
        companion object {
            @JvmStatic
            fun validateArgs(callable: Callable, args: Array<Any>) {
                // Only the count is checked, not the argument types; a mismatch throws
                // IllegalArgumentException naming both counts.
                if (callable.arity != args.size) {
                    throw IllegalArgumentException(
                        "Callable expects "
                                + callable.arity + " arguments, but "
                                + args.size + " were provided."
                    )
                }
            }
        }

    }

}
