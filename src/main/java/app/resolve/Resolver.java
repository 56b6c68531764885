package app.resolve;

/**
 * What a {@link ResolverFactory} hands out. No code in this tree calls its methods, so it declares
 * none.
 */
public interface Resolver {
}
