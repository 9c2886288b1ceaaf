/*
 * Holds an AllocationRule and, when the rule is non-null, resolves the numbers of the measures
 * named in its measure entry. It does this with one pa_measure query during construction. With a
 * null rule the number list stays null.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.model.AllocationRule;

/**
 * 配置DTO - 分摊规则配置信息
 */
public class AllocationRuleConfigDTO extends AbstractConfigDTO{

    private static final long serialVersionUID = 7155079744621285985L;
    /**
     * 分摊规则对象
     */
    private final AllocationRule allocationRule;

    // # 分摊规则 外加 配置信息

    /**
     * 编号 在 分摊规则 - [分摊度量] 中的 编号集合
     */
    private List<String> allocationMeasureNumberList = null;

    public AllocationRuleConfigDTO(AllocationRule allocationRule){
        this.allocationRule = allocationRule;
        if(allocationRule!=null){
            this.initConfig();
        }
    }

    @Override
    public final void initConfig(){
        this.initRuleBasic();
    }

    /**
     * 初始化 分摊规则基础信息
     */
    private void initRuleBasic(){

        // Each measure entry row carries a measure id in fbasedataid_id. Those ids feed a single
        // IN filter against pa_measure that selects only the number column.
        DynamicObjectCollection measureEntry = this.allocationRule.getMeasureEntry();
        List<Long> idList = measureEntry.stream()
                .map(v -> v.getLong("fbasedataid_id"))
                .collect(Collectors.toList());

        // 分摊度量
        DynamicObjectCollection measureDynamicObjects = QueryServiceHelper.query("pa_measure",
                "number", new QFilter("id", "in", idList).toArray());
        // Each matching pa_measure row yields one number. Nothing here maps the rows back to entry
        // order, and an id listed twice still matches a single row.
        this.allocationMeasureNumberList = measureDynamicObjects.stream()
                .map(v -> v.getString("number"))
                .collect(Collectors.toList());

    }

    // # getter

    public AllocationRule getAllocationRule() {
        return this.allocationRule;
    }

    /**
     * Returns the stored list itself; it is null when the DTO was built with a null rule.
     */
    public List<String> getAllocationMeasureNumberList() {
        return allocationMeasureNumberList;
    }

    @Override
    public String toString() {
        return "AllocationRuleConfigDTO{" +
                "allocationRule=" + allocationRule +
                ", allocationMeasureNumberList=" + allocationMeasureNumberList +
                '}';
    }
}
