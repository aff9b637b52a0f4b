package app.function;

/**
 * Function that may throw.
 * 
 */
public interface ThrowingFunction<T, R> {

    /**
     * Declares checked Exception, so every caller must catch or rethrow it.
     */
    R apply(T t) throws Exception;
}
