/*
 * Names requests by feed name, target host and method, and implements failable function and
 * long-operator interfaces by forwarding to static helpers. The host comes from
 * RequestKeys.requestUri, so wrapped requests use their original URI. Composition methods pass
 * this, so the combined function calls back into apply or applyAsLong here. Throwing methods pass
 * checked throwables through sneakyRethrow.
 */
package app.httpmetrics;

import functions.FailableLongFunctions;
import functions.FailableLongUnaryOperators;
import functions.FailableToDoubleBiFunctions;
import functions.FailableFunctions;

import metrics.LoggerFactory2;

import util.FileNameSuffixes;

import org.apache.commons.lang3.function.FailableFunction;
import org.apache.commons.lang3.function.FailableLongFunction;
import org.apache.commons.lang3.function.FailableLongUnaryOperator;
import org.apache.commons.lang3.function.FailableToDoubleBiFunction;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;

public final class UriKeyFormatter
        implements KeyFormatter, FailableFunction, FailableLongFunction,
        FailableLongUnaryOperator, FailableToDoubleBiFunction {

    /**
     * Four instances with no fields; any may stand in for another.
     */
    public static final UriKeyFormatter INSTANCE_C = new UriKeyFormatter();
    public static final UriKeyFormatter INSTANCE_D = new UriKeyFormatter();
    public static final UriKeyFormatter INSTANCE_F = new UriKeyFormatter();
    public static final UriKeyFormatter INSTANCE_G = new UriKeyFormatter();

    @Override
    public final String formatRequestKey(String str, HttpRequest httpRequest) {
        int zero = RequestKeys.ZERO;
        // A GET to host h, path /feed, query x=1 gives str, h and get-requests, so all paths on
        // one host share a key; getHost is null when the URI has no authority, as with a bare path
        // taken from the request line.
        String[] parts = {str, RequestKeys.requestUri(httpRequest).getHost(), RequestKeys.methodMetricName(httpRequest)};
        return LoggerFactory2.metricKey(HttpClient.class.getName(), parts);
    }

    @Override
    public final String formatError(String str, Exception exc) {
        return FileNameSuffixes.errorName(str, exc);
    }

    @Override
    public final FailableFunction andThen(FailableFunction failableFunction) {
        return FailableFunctions.andThen(this, failableFunction);
    }

    @Override
    public final FailableLongUnaryOperator andThen(FailableLongUnaryOperator failableLongUnaryOperator) {
        return FailableLongUnaryOperators.andThen(this, failableLongUnaryOperator);
    }

    @Override
    public final Object apply(long j) {
        try {
            // The long overload uses the helper's apply, while the object overload below uses
            // applyOther.
            return FailableLongFunctions.apply(j);
        } catch (Throwable $e) {
            throw sneakyRethrow($e);
        }
    }

    @Override
    public final Object apply(Object obj) {
        try {
            return FailableFunctions.applyOther(obj);
        } catch (Throwable $e) {
            throw sneakyRethrow($e);
        }
    }

    @Override
    public final double applyAsDouble(Object obj, Object obj2) {
        try {
            return FailableToDoubleBiFunctions.applyAsDouble(obj, obj2);
        } catch (Throwable $e) {
            throw sneakyRethrow($e);
        }
    }

    @Override
    public final long applyAsLong(long j) {
        try {
            // Same wrapping as the other throwing methods: any Throwable leaves unchanged via
            // sneakyRethrow.
            return FailableLongUnaryOperators.applyAsLong(j);
        } catch (Throwable $e) {
            throw sneakyRethrow($e);
        }
    }

    @Override
    public final FailableFunction compose(FailableFunction failableFunction) {
        return FailableFunctions.compose(this, failableFunction);
    }

    @Override
    public final FailableLongUnaryOperator compose(FailableLongUnaryOperator failableLongUnaryOperator) {
        return FailableLongUnaryOperators.compose(this, failableLongUnaryOperator);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The erased cast rethrows the original object; nothing is ever returned.
        throw (T) thrown;
    }
}
