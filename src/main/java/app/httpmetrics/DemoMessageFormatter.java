/*
 * Provides the demo screen's message text and HTTP metric keys, and implements several failable
 * functional interfaces by forwarding to static helpers. format hands the cast Message to
 * DemoMessagesActivity.j and returns its result unchanged. As a KeyFormatter it keys requests by
 * feed name, URI path and method, so the scheme, host and query are left out. Methods that may
 * throw pass any throwable through sneakyRethrow, so checked ones escape undeclared. The class has
 * no instance fields, so its six instances are interchangeable.
 */
package app.httpmetrics;

import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.features.demo.DemoMessagesActivity;

import functions.FailableBiPredicates;
import functions.FailableDoublePredicates;
import functions.FailableLongPredicates;
import functions.FailableLongUnaryOperators;
import functions.FailableToDoubleFunctions;

import util.FileNameSuffixes;

import server.ServerFactoryBase;

import org.apache.commons.lang3.function.FailableBiPredicate;
import org.apache.commons.lang3.function.FailableDoublePredicate;
import org.apache.commons.lang3.function.FailableLongPredicate;
import org.apache.commons.lang3.function.FailableLongUnaryOperator;
import org.apache.commons.lang3.function.FailableToDoubleFunction;
import org.apache.http.HttpRequest;

public final class DemoMessageFormatter
        implements KeyFormatter, MessagesListAdapter.Formatter, ServerFactoryBase,
        FailableDoublePredicate, FailableLongUnaryOperator,
        FailableToDoubleFunction {

    /**
     * Six distinct instances with no state between them.
     */
    public static final DemoMessageFormatter INSTANCE_C = new DemoMessageFormatter();
    public static final DemoMessageFormatter INSTANCE_D = new DemoMessageFormatter();
    public static final DemoMessageFormatter INSTANCE_F = new DemoMessageFormatter();
    public static final DemoMessageFormatter INSTANCE_G = new DemoMessageFormatter();
    public static final DemoMessageFormatter INSTANCE_I = new DemoMessageFormatter();
    public static final DemoMessageFormatter INSTANCE_J = new DemoMessageFormatter();

    /**
     * Same error naming as the other KeyFormatter classes, through FileNameSuffixes.
     */
    @Override
    public String formatError(String str, Exception exc) { return FileNameSuffixes.errorName(str, exc); }

    @Override
    public FailableBiPredicate and(FailableBiPredicate failableBiPredicate) { return FailableBiPredicates.and(this, failableBiPredicate); }

    @Override
    public FailableDoublePredicate and(FailableDoublePredicate failableDoublePredicate) { return FailableDoublePredicates.and(this, failableDoublePredicate); }

    @Override
    public FailableLongPredicate and(FailableLongPredicate failableLongPredicate) { return FailableLongPredicates.and(this, failableLongPredicate); }

    /**
     * Composition hands this to the helper, so the combined operator later calls applyAsLong
     * below.
     */
    @Override
    public FailableLongUnaryOperator andThen(FailableLongUnaryOperator failableLongUnaryOperator) { return FailableLongUnaryOperators.andThen(this, failableLongUnaryOperator); }

    @Override
    public double applyAsDouble(Object obj) { try { return FailableToDoubleFunctions.applyAsDouble(obj); } catch (Throwable $e) { throw sneakyRethrow($e); } }

    /**
     * Uses the helper's applyAsLongOther variant, as the test methods use the testOther variants,
     * rather than the plain names ChatMessageFormatter calls.
     */
    @Override
    public long applyAsLong(long j) { try { return FailableLongUnaryOperators.applyAsLongOther(j); } catch (Throwable $e) { throw sneakyRethrow($e); } }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator failableLongUnaryOperator) { return FailableLongUnaryOperators.compose(this, failableLongUnaryOperator); }

    /**
     * A GET to host h, path /feed, query x=1 gives the parts feed name, /feed and get-requests;
     * requests to different hosts with the same path share one key.
     */
    @Override
    public String formatRequestKey(String str, HttpRequest httpRequest) { return RequestKeys.keyWithPath(str, httpRequest); }

    @Override
    public FailableBiPredicate negate_3() { return FailableBiPredicates.negate(this); }

    /**
     * negate, negate_2 and negate_3 each wrap this for one predicate shape: double, long and
     * two-argument.
     */
    @Override
    public FailableDoublePredicate negate() { return FailableDoublePredicates.negate(this); }

    @Override
    public FailableLongPredicate negate_2() { return FailableLongPredicates.negate(this); }

    @Override
    public FailableBiPredicate or(FailableBiPredicate failableBiPredicate) { return FailableBiPredicates.or(this, failableBiPredicate); }

    @Override
    public FailableDoublePredicate or(FailableDoublePredicate failableDoublePredicate) { return FailableDoublePredicates.or(this, failableDoublePredicate); }

    @Override
    public FailableLongPredicate or(FailableLongPredicate failableLongPredicate) { return FailableLongPredicates.or(this, failableLongPredicate); }

    @Override
    public boolean test(double d) { try { return FailableDoublePredicates.testOther(d); } catch (Throwable $e) { throw sneakyRethrow($e); } }

    @Override
    public boolean test(long j) { try { return FailableLongPredicates.testOther(j); } catch (Throwable $e) { throw sneakyRethrow($e); } }

    @Override
    public boolean test(Object obj, Object obj2) { try { return FailableBiPredicates.testOther(obj, obj2); } catch (Throwable $e) { throw sneakyRethrow($e); } }

    @Override
    public String format(Object obj) {
        // A non-Message argument fails the cast with ClassCastException.
        return DemoMessagesActivity.j((Message) obj);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // Erasure makes this an unchecked throw of the caught object; the declared return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
