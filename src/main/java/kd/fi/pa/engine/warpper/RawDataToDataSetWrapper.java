/*
 * Exposes a list of raw Object[] rows as an algo DataSet, taking its environment and row metadata
 * from an existing source DataSet. Each iterator walks the list through a single reused
 * SettableArrayRow. As a result, a Row returned by next is overwritten by the following call and
 * must be copied if it has to be kept. Closing the wrapper empties the list.
 */
package kd.fi.pa.engine.warpper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.exception.KDBizException;

public class RawDataToDataSetWrapper extends AbstractDataSet {

    protected RowMeta rowMeta;

    protected List<Object[]> srcDataList;

    /**
     * 简化的RowIterator
     */
    protected static class SimpleRowIterator extends InnerRowIterator {

        private Iterator<Object[]> srcDataIterator;
        /**
         * One buffer is refilled for every row instead of allocating a Row per element.
         */
        private SettableArrayRow rowBuffer;

        public SimpleRowIterator(RowMeta rowMeta, Object[][] srcDatas) {
            this(rowMeta, Arrays.asList(srcDatas));
        }

        public SimpleRowIterator(RowMeta rowMeta, Collection<Object[]> srcDataList) {
            // A null list is rejected only when an iterator is created, not when the wrapper is
            // constructed.
            if (srcDataList == null)
                throw new KDBizException("Source Data List is Null!");
            srcDataIterator = srcDataList.iterator();
            rowBuffer = new SettableArrayRow(rowMeta);
        }

        protected boolean _hasNext() {
            return srcDataIterator.hasNext();
        }

        protected Row _next() {
            rowBuffer.setValues(srcDataIterator.next());
            return rowBuffer;
        }
    }

    /**
     * 构造DataSet
     *
     * @param name 数据集名称
     * @param srcDataSet 构造的源DataSet
     * @param srcDataList 目标原始数据
     */
    public RawDataToDataSetWrapper(String name, AbstractDataSet srcDataSet, List<Object[]> srcDataList) {
        super(name, srcDataSet.getEnvironment(), srcDataSet);
        this.srcDataList = srcDataList;
        // The row metadata is taken unchanged from the source DataSet, so each raw array is
        // expected to follow its column layout.
        this.rowMeta = srcDataSet.getRowMeta();
    }

    protected InnerRowIterator createIterator() {
        return new SimpleRowIterator(rowMeta, srcDataList);
    }

    protected RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    // 释放时清空原始数据
    public void realClose() {
        // The caller's list is cleared in place, so it must support clear(); a fixed-size list
        // such as one from Arrays.asList throws UnsupportedOperationException here.
        if(srcDataList != null)
            srcDataList.clear();
    }
}
