/*
 * Exercises Reflection's fluent lookups. invoke finds a method by exact, boxed or assignable
 * argument types, including private and inherited ones, and returns a Reflection of the result, or
 * of the same receiver when the method is void. get and field read fields on objects and classes.
 * Every failure, from a wrong argument to an unknown class name, surfaces as ReflectException with
 * a cause.
 */
package com.tencent.tmselfupdatesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReflectionTest {

    /**
     * Base's private members are reached through a Target instance, so lookups must search the
     * superclass too.
     */
    static class Base {
        private String secret = "base";
        private String hidden(String s) { return "hidden " + s; }
    }

    static class Target extends Base {
        static int counter;
        int value;
        public void add(int n) { value += n; }
        public String describe(Object o) { return "object " + o; }
        public String join(CharSequence a, Number b) { return a + ":" + b; }
        static String twice(String s) { return s + s; }
        static void bump() { counter++; }
    }

    @Test
    public void callsAndFieldsThroughAllLookups() {
        Target t = new Target();
        Reflection r = Reflection.forObject(t);
        // exact (boxed int parameter found through the similar-method pass), void chains on the receiver
        assertSame(t, r.invoke("add", 2).invoke("add", 3).getTarget());
        assertEquals(5, t.value);
        // assignable and null arguments
        assertEquals("a:7", r.invoke("join", "a", 7).getTarget());
        // The cast passes one null argument rather than a null varargs array; null must match the
        // Object parameter.
        assertEquals("object null", r.invoke("describe", (Object) null).getTarget());
        // private and inherited members
        assertEquals("hidden x", r.invoke("hidden", "x").getTarget());
        assertEquals("base", r.get("secret"));
        // static members through forClass and forName
        assertEquals("abab", Reflection.forClass(Target.class).invoke("twice", "ab").getTarget());
        assertEquals("cc", Reflection.forName(Target.class.getName()).invoke("twice", "c").getTarget());
        // counter is still 0 because bump runs later in this test.
        assertEquals(0, Reflection.forName(Target.class.getName()).field("counter").getTarget());
        // a static void call keeps the class reference for the next static call
        assertEquals("dd", Reflection.forClass(Target.class).invoke("bump").invoke("twice", "d").getTarget());
        assertEquals(1, Target.counter);
        assertEquals(Integer.class, Reflection.boxedType(int.class));
    }

    @Test
    public void failuresBecomeReflectException() {
        Reflection r = Reflection.forObject(new Target());
        // Each call must throw; fail() catches one that returns instead.
        for (Runnable call : new Runnable[] {
                () -> r.invoke("add", "not a number"),
                () -> r.call("missing"),
                () -> r.get("nothing"),
                () -> Reflection.forName("no.such.Clazz") }) {
            try {
                call.run();
                fail();
            } catch (ReflectException e) {
                assertTrue(e.getCause() != null);
            }
        }
    }
}
