package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * Stand-in for the host platform (kd.bos): a one-pass row iterator; subclasses supply _hasNext and
 * _next.
 */
public abstract class InnerRowIterator implements Iterator<Row> {

    protected abstract boolean _hasNext();

    protected abstract Row _next();

    @Override
    public boolean hasNext() {
        return _hasNext();
    }

    @Override
    public Row next() {
        return _next();
    }
}
