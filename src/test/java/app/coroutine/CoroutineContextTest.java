/*
 * Checks, in one scenario, how context elements combine, are found by key, are removed, fold,
 * compare and print, with the empty context acting as an identity. Three distinct anonymous keys
 * give three single elements, and each prints as its name. The fold and toString output can
 * therefore be read directly as element order.
 */
package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import kotlin.jvm.functions.Function2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineContextTest {
    /**
     * Builds an element under the given key whose toString returns name. The context's own
     * toString and a folding lambda that joins toString values then show which elements are
     * present and in what order.
     */
    private static AbstractContextElement element(ElementKey key, String name) {
        return new AbstractContextElement(key) {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Test
    public void combineGetRemoveFoldEqualsAndToStringWorkAsOneFamily() {
        ElementKey k1 = new ElementKey() {};
        ElementKey k2 = new ElementKey() {};
        ElementKey k3 = new ElementKey() {};
        AbstractContextElement a = element(k1, "a");
        AbstractContextElement b = element(k2, "b");
        AbstractContextElement c = element(k3, "c");

        CoroutineContext ab = a.combine(b);
        assertTrue(ab instanceof CombinedContext);
        assertSame(a, ab.get(k1));
        assertSame(b, ab.get(k2));
        assertNull(ab.get(k3));
        assertEquals("[a, b]", ab.toString());
        Function2<Object, Object, Object> names = (acc, e) -> acc + e.toString();
        CoroutineContext abc = ab.combine(c);
        // The fold starts from the initial value and appends each element in turn: '>' + a + b + c
        // gives '>abc'.
        assertEquals(">abc", abc.fold(">", names)); // oldest to newest

        // Equality ignores order, not size.
        assertEquals(ab, b.combine(a));
        assertEquals(ab.hashCode(), b.combine(a).hashCode());
        assertNotEquals(ab, abc);

        // A newer element of a key replaces the older one and comes last.
        AbstractContextElement a2 = element(k1, "a2");
        // Combining a2, keyed by k1, into [a, b, c] drops a and appends a2, giving [b, c, a2]. A
        // single element combined with one of its own key returns the newer element itself, not a
        // combined context.
        CoroutineContext newer = abc.combine(a2);
        assertSame(a2, newer.get(k1));
        assertEquals("[b, c, a2]", newer.toString());
        assertSame(a2, a.combine(a2));

        assertEquals("[a, c]", abc.remove(k2).toString());
        assertSame(b, ab.remove(k1));
        assertSame(ab, ab.remove(new ElementKey() {})); // nothing removed: the same object
        // Removing the only key of a single element leaves the shared empty instance. The next two
        // lines show that empty is an identity for combine on either side.
        assertSame(EmptyCoroutineContext.INSTANCE, a.remove(k1));
        assertSame(ab, ab.combine(EmptyCoroutineContext.INSTANCE));
        assertSame(a, EmptyCoroutineContext.INSTANCE.combine(a));
    }
}
