/*
 * Immutable holder of a key and two values, serializable with its fields. Only the key has a
 * getter, while toString shows all three.
 */
package kd.fi.pa.model.impl;

import java.io.Serializable;

/**
 * 三元组：一个键和两个值
 */
public class ThreeValueTuple<A, B, C> implements Serializable {

    /**
     * Fixed, so serialized tuples stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = -4410250870418123930L;

    private final A key;

    private final B value1;

    private final C value2;

    public ThreeValueTuple(A key, B value1, C value2) {
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
    }

    public A getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "ThreeValueTuple{key=" + key + ", value1=" + value1 + ", value2=" + value2 + '}';
    }
}
