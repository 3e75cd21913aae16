package com.salesforce.crm.transport;

/**
 * Arithmetic and comparisons on 31-bit transport sequence numbers. Numbers wrap at 2^31, and a
 * number is before another when it lies less than half the sequence space behind it.
 */
public final class Sequence {

    private static final int MASK = 0x7FFFFFFF;
    private static final int HALF = 0x40000000;

    private Sequence() {
    }

    public static int PLUS(int a, int b) {
        return (a + b) & MASK;
    }

    public static int MINUS(int a, int b) {
        return (a - b) & MASK;
    }

    public static boolean EQ(int a, int b) {
        return (a & MASK) == (b & MASK);
    }

    public static boolean LT(int a, int b) {
        int d = MINUS(b, a);
        return d != 0 && d < HALF;
    }

    public static boolean GT(int a, int b) {
        return LT(b, a);
    }

    public static boolean GE(int a, int b) {
        return !LT(a, b);
    }
}
