/*
 * Adapts chat messages into one display line and builds HTTP metric keys, while also filling
 * several failable functional interfaces by forwarding each call to a static helper of the same
 * shape. format casts its argument to a Message, renders the creation time and text, and returns a
 * sender-prefixed line. formatRequestKey and formatError serve MetricsRequestExecutor through
 * KeyFormatter, keying requests by their URI with the query removed. Every interface method that
 * may throw routes checked throwables through sneakyRethrow, so they escape without being
 * declared. The class has no instance fields, so all its instances behave alike.
 */
package app.httpmetrics;

import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.cyrotia.audioguide.ui.activities.chat.ChatHistoryActivity;

import functions.FailableBiPredicates;
import functions.FailableDoublePredicates;
import functions.FailableFunctions;
import functions.FailableIntToDoubleFunctions;
import functions.FailableLongPredicates;
import functions.FailableObjDoubleConsumers;
import functions.FailableToIntBiFunctions;

import util.FileNameSuffixes;

import server.ServerFactoryBase;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.function.FailableBiPredicate;
import org.apache.commons.lang3.function.FailableDoublePredicate;
import org.apache.commons.lang3.function.FailableFunction;
import org.apache.commons.lang3.function.FailableIntToDoubleFunction;
import org.apache.commons.lang3.function.FailableLongPredicate;
import org.apache.commons.lang3.function.FailableObjDoubleConsumer;
import org.apache.commons.lang3.function.FailableToIntBiFunction;
import org.apache.http.HttpRequest;

/**
 * Holds no state; the composition methods pass this, so combined predicates and functions call
 * back into the test and apply methods below.
 */
public final class ChatMessageFormatter
        implements KeyFormatter, MessagesListAdapter.Formatter, ServerFactoryBase,
        FailableDoublePredicate, FailableFunction,
        FailableIntToDoubleFunction,
        FailableObjDoubleConsumer, FailableToIntBiFunction {

    /**
     * Eight separate instances of a class with no fields; any one of them works wherever another
     * is used.
     */
    public static final ChatMessageFormatter INSTANCE_C = new ChatMessageFormatter();
    public static final ChatMessageFormatter INSTANCE_D = new ChatMessageFormatter();
    public static final ChatMessageFormatter INSTANCE_F = new ChatMessageFormatter();
    public static final ChatMessageFormatter INSTANCE_G = new ChatMessageFormatter();
    public static final ChatMessageFormatter INSTANCE_I = new ChatMessageFormatter();
    public static final ChatMessageFormatter INSTANCE_J = new ChatMessageFormatter();
    public static final ChatMessageFormatter INSTANCE_K = new ChatMessageFormatter();
    public static final ChatMessageFormatter INSTANCE_L = new ChatMessageFormatter();

    /**
     * Error names come from FileNameSuffixes using the feed name and the exception, as in the
     * other KeyFormatter classes.
     */
    @Override public String formatError(String str, Exception exc) { return FileNameSuffixes.errorName(str, exc); }
    /**
     * Each try block below catches Throwable only to hand it to sneakyRethrow, which lets the
     * helper's checked exceptions pass through a method that declares none.
     */
    @Override public void accept(Object obj, double d) { try { FailableObjDoubleConsumers.accept(obj, d); } catch (Throwable $e) { throw sneakyRethrow($e); } }
    /**
     * The three and overloads, like or and the negate variants, pass this, so the combined
     * predicate calls the matching test overload when it is evaluated.
     */
    @Override public FailableBiPredicate and(FailableBiPredicate failableBiPredicate) { return FailableBiPredicates.and(this, failableBiPredicate); }
    @Override public FailableDoublePredicate and(FailableDoublePredicate failableDoublePredicate) { return FailableDoublePredicates.and(this, failableDoublePredicate); }
    @Override public FailableLongPredicate and(FailableLongPredicate failableLongPredicate) { return FailableLongPredicates.and(this, failableLongPredicate); }
    @Override public FailableFunction andThen(FailableFunction failableFunction) { return FailableFunctions.andThen(this, failableFunction); }
    @Override public Object apply(Object obj) { try { return FailableFunctions.apply(obj); } catch (Throwable $e) { throw sneakyRethrow($e); } }
    @Override public double applyAsDouble(int i) { try { return FailableIntToDoubleFunctions.applyAsDouble(i); } catch (Throwable $e) { throw sneakyRethrow($e); } }
    @Override public int applyAsInt(Object obj, Object obj2) { try { return FailableToIntBiFunctions.applyAsInt(obj, obj2); } catch (Throwable $e) { throw sneakyRethrow($e); } }
    @Override public FailableFunction compose(FailableFunction failableFunction) { return FailableFunctions.compose(this, failableFunction); }
    /**
     * Keys the request by feed name, its URI with the query removed and the lowercased method; a
     * GET to host h, path /feed, query x=1 gives the feed name, the URI ending at /feed, and
     * get-requests.
     */
    @Override public String formatRequestKey(String str, HttpRequest httpRequest) { return RequestKeys.keyWithoutQuery(str, httpRequest); }
    @Override public FailableBiPredicate negate_3() { return FailableBiPredicates.negate(this); }
    @Override public FailableDoublePredicate negate() { return FailableDoublePredicates.negate(this); }
    @Override public FailableLongPredicate negate_2() { return FailableLongPredicates.negate(this); }
    @Override public FailableBiPredicate or(FailableBiPredicate failableBiPredicate) { return FailableBiPredicates.or(this, failableBiPredicate); }
    @Override public FailableDoublePredicate or(FailableDoublePredicate failableDoublePredicate) { return FailableDoublePredicates.or(this, failableDoublePredicate); }
    @Override public FailableLongPredicate or(FailableLongPredicate failableLongPredicate) { return FailableLongPredicates.or(this, failableLongPredicate); }
    @Override public boolean test(double d) { try { return FailableDoublePredicates.test(d); } catch (Throwable $e) { throw sneakyRethrow($e); } }
    @Override public boolean test(long j) { try { return FailableLongPredicates.test(j); } catch (Throwable $e) { throw sneakyRethrow($e); } }
    @Override public boolean test(Object obj, Object obj2) { try { return FailableBiPredicates.test(obj, obj2); } catch (Throwable $e) { throw sneakyRethrow($e); } }

    @Override
    public String format(Object obj) {
        // A non-Message argument fails here with ClassCastException before any formatting.
        Message newMsg = (Message) obj;
        AtomicInteger loadCounter = ChatHistoryActivity.loadCounter;
        // A new SimpleDateFormat is made per call because that class is not thread safe; the
        // pattern gives abbreviated month, day number, abbreviated weekday, the literal word at,
        // and twelve-hour time with an AM/PM marker, all in the default locale.
        String formattedDate = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault()).format(newMsg.getCreatedAt());
        String text = newMsg.getText();
        // Null text shows a placeholder, so a sender named Guide with no text reads Guide:
        // [attachment] followed by the date in parentheses.
        if (text == null)
            text = "[attachment]";
        String outString = String.format(Locale.getDefault(), "%s: %s (%s)", new Object[]{newMsg.getUser().getName(), text, formattedDate});
        return outString;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable leaves exactly as caught; the
        // RuntimeException return type exists only so callers can write throw and the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
