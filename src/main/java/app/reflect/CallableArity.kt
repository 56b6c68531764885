package app.reflect

/**
 * The number of arguments a [Callable] takes: its parameter count (kotlin-reflect's Caller.arity).
 */
val Callable.arity: Int
    get() = getParameters().size
