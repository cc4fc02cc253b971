/*
 * Serves as the coarsest KeyFormatter, naming requests by feed name and method only, and also acts
 * as a geometry filter, a failure listener, a consumer and a failable predicate. The geometry
 * filter accepts everything, onFailure forwards to GreenLaunchPageActivity, and accept rethrows
 * its argument. The int-predicate combinators adapt this::test because the class does not declare
 * FailableIntPredicate itself. Throwing methods pass throwables through sneakyRethrow.
 */
package app.httpmetrics;

import com.google.android.play.core.tasks.OnFailureListener;
import com.cyrotia.audioguide.ui.activities.green.GreenLaunchPageActivity;
import com.wdtinc.mapbox_vector_tile.adapt.jts.IGeometryFilter;

import functions.FailableIntPredicates;
import functions.FailablePredicates;

import metrics.LoggerFactory2;

import util.FileNameSuffixes;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.FailableIntPredicate;
import org.apache.commons.lang3.function.FailablePredicate;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.locationtech.jts.geom.Geometry;

public final class StatsKeyFormatter
        implements KeyFormatter, IGeometryFilter, OnFailureListener,
        Functions.FailableConsumer, FailablePredicate {

    public static final StatsKeyFormatter INSTANCE_C = new StatsKeyFormatter();
    public static final StatsKeyFormatter INSTANCE_D = new StatsKeyFormatter();
    public static final StatsKeyFormatter INSTANCE_F = new StatsKeyFormatter();
    public static final StatsKeyFormatter INSTANCE_G = new StatsKeyFormatter();
    public static final StatsKeyFormatter INSTANCE_I = new StatsKeyFormatter();
    public static final StatsKeyFormatter INSTANCE_J = new StatsKeyFormatter();

    @Override
    public final String formatRequestKey(String str, HttpRequest httpRequest) {
        int zero = RequestKeys.ZERO;
        // For any GET the parts are str and get-requests, so every URI on one feed shares a single
        // key.
        String[] parts = {str, RequestKeys.methodMetricName(httpRequest)};
        return LoggerFactory2.metricKey(HttpClient.class.getName(), parts);
    }

    @Override
    public final String formatError(String str, Exception exc) {
        return FileNameSuffixes.errorName(str, exc);
    }

    @Override
    public final void accept(Object obj) {
        // The argument must be a Throwable or the cast fails; Functions.rethrow throws it as an
        // unchecked exception.
        Functions.rethrow((Throwable) obj);
    }

    @Override
    public final boolean accept(Geometry geometry) {
        // Keeps every geometry; no shape is filtered out.
        return true;
    }

    public final FailableIntPredicate and(FailableIntPredicate failableIntPredicate) {
        // this::test resolves to test(int), giving the helper a FailableIntPredicate view of this
        // class.
        return FailableIntPredicates.and(this::test, failableIntPredicate);
    }

    @Override
    public final FailablePredicate and(FailablePredicate failablePredicate) {
        return FailablePredicates.and(this, failablePredicate);
    }

    public final FailableIntPredicate negate_2() {
        return FailableIntPredicates.negate(this::test);
    }

    @Override
    public final FailablePredicate negate() {
        return FailablePredicates.negate(this);
    }

    @Override
    public final void onFailure(Exception exc) {
        // Failures are only passed on for logging; nothing is retried here.
        GreenLaunchPageActivity.logUpdateRequestFailure(exc);
    }

    public final FailableIntPredicate or(FailableIntPredicate failableIntPredicate) {
        return FailableIntPredicates.or(this::test, failableIntPredicate);
    }

    @Override
    public final FailablePredicate or(FailablePredicate failablePredicate) {
        return FailablePredicates.or(this, failablePredicate);
    }

    public final boolean test(int i) {
        try {
            return FailableIntPredicates.test(i);
        } catch (Throwable $e) {
            throw sneakyRethrow($e);
        }
    }

    @Override
    public final boolean test(Object obj) {
        try {
            // Delegates to the object-predicate helper; a thrown checked exception leaves through
            // sneakyRethrow undeclared.
            return FailablePredicates.test(obj);
        } catch (Throwable $e) {
            throw sneakyRethrow($e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // Erasure turns this into a plain throw of the caught object.
        throw (T) thrown;
    }
}
