package kd.fi.pa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.handle.IDataSummaryHandler;

/**
 * 规则执行公共处理: filters on the model's view dimensions, model data loading and the write-off
 * records shared by the actions and executors.
 */
public class PAExecutorHelper {

    private PAExecutorHelper() {
    }

    /**
     * ANDs "field = value" (or "field in value" for a collection or array) into base in place and
     * returns base, or the new filter when base is null. A null value, an empty collection or an
     * empty array adds nothing; any other value, 0 included, is a condition.
     */
    public static QFilter processCommonFilter(QFilter base, String field, Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            return base;
        }
        QFilter filter = new QFilter(field, value instanceof Collection ? "in" : "=", value);
        return base == null ? filter : base.and(filter);
    }

    /**
     * Date range on the period dimension, ANDed into base in place, with the bounds of
     * CommonAlgoXService clean/rollback: start and end give start <= f <= end, start alone f >=
     * start, end alone f <= end; a null bound is skipped.
     */
    public static QFilter processTimeDimFilter(QFilter base, String field, Date startDate, Date endDate) {
        if (startDate != null) {
            base.and(new QFilter(field, ">=", startDate));
        }
        if (endDate != null) {
            base.and(new QFilter(field, "<=", endDate));
        }
        return base;
    }

    /**
     * Filter on the org, period (or date range) and account dimensions of the model. Keys: orgId,
     * periodId, startDate, endDate, accounts, isAccount (true: a sender entry already filters the
     * account dimension). Never null.
     */
    public static QFilter processCommonFilters(Map<String, Object> param, DynamicObjectCollection dimensionEntry) {
        QFilter filter = new QFilter("id", "!=", null);
        for (DynamicObject dim : dimensionEntry) {
            String number = dim.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            if (necessityEnum == DimensionNecessityEnum.ORG) {
                processCommonFilter(filter, number, param.get("orgId"));
            } else if (necessityEnum == DimensionNecessityEnum.PERIOD) {
                if (param.get("periodId") == null) {
                    processTimeDimFilter(filter, number, (Date) param.get("startDate"), (Date) param.get("endDate"));
                } else {
                    processCommonFilter(filter, number, param.get("periodId"));
                }
            } else if (necessityEnum == DimensionNecessityEnum.ACCOUNT && !Boolean.TRUE.equals(param.get("isAccount"))) {
                processCommonFilter(filter, number, param.get("accounts"));
            }
        }
        return filter;
    }

    /**
     * 可累计冲销的明细: results of business processing (anything but source data and write-off
     * records) not yet written off.
     */
    public static QFilter getCommonOffFilter() {
        return new QFilter("datastatus", "not in",
                Arrays.asList(DataStatusEnum.SOURCE.getLongCode(), DataStatusEnum.WRITE_OFF.getLongCode()))
                .and(new QFilter("offstatus", "!=", 1L).or(new QFilter("offstatus", "=", null)));
    }

    /**
     * 可推导的模型数据: collected source rows of the actual situation, as the AlgoX sender reads.
     */
    public static QFilter getCommonDerivationFilter() {
        return new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", PACollectStatusEnum.COLLECT.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));
    }

    /**
     * One filter per sender entry, as the derivation sender builds them.
     */
    public static QFilter[] processQFilterBySenderEntry(DynamicObjectCollection sendEntryEntity) {
        QFilter[] filters = new QFilter[sendEntryEntity.size()];
        for (int i = 0; i < filters.length; i++) {
            DynamicObject dy = sendEntryEntity.get(i);
            String type = dy.getString("senddimension.dimensiontype");
            String condition = dy.getString("combofield");
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
            String value = conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN
                    ? ModelUtil.getDimValue(type, dy.getString("dimensiontext_tag")) : "";
            filters[i] = ModelUtil.getDimQFilter(type, dy.getString("senddimension.number"),
                    dy.getString("dimensiontype_basedata"), condition, value);
        }
        return filters;
    }

    public static boolean isContainEnableField(String entityNumber) {
        return ModelUtil.isExistField(entityNumber, "enable");
    }

    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * A value made comparable: base data gives its primary key; a value of a typed object is
     * converted to its property's type (long or text). Flat query rows are taken as they are.
     */
    public static Object processTypeConvert(String field, DynamicObject dy, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        EntityType type = dy.getDataEntityType();
        if (value == null || type == null || type.getProperty(field) == null) {
            return value;
        }
        DataType dataType = ModelUtil.getDataType(type.getName(), field);
        if (dataType == DataType.LongType && !(value instanceof Long)) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        return dataType == DataType.StringType ? value.toString() : value;
    }

    public static List<String> getMeasureListByModel(DynamicObject analysisModel) {
        return analysisModel.getDynamicObjectCollection("measure_entry").stream()
                .map(dy -> dy.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
    }

    /**
     * Folds new detail rows (derived and write-off records) into the model rows.
     */
    public static void processSummary(Long analysisModelId, List<DynamicObject> results, List<DynamicObject> writeOffs) {
        List<DynamicObject> details = new ArrayList<>(results.size() + writeOffs.size());
        details.addAll(writeOffs);
        details.addAll(results);
        if (!details.isEmpty()) {
            IDataSummaryHandler.getInstance().summary(details, analysisModelId);
        }
    }

    /**
     * Every property of the entity (id first), comma separated.
     */
    public static String getPropByEntity(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    public static DynamicObject[] processModelDataSet(String detailEntityNumber, QFilter filter) {
        return BusinessDataServiceHelper.load(detailEntityNumber, getPropByEntity(detailEntityNumber), filter.toArray());
    }

    /**
     * 累计冲销: writes a write-off record for each row, marks the rows written off, saves both and
     * summarises the write-off records. The last argument is not used.
     */
    public static void processResultData(long logId, DynamicObject analysisModel, String detailEntityNumber,
            DynamicObject[] dys, Object extParam) {
        String fields = getPropByEntity(detailEntityNumber);
        List<DynamicObject> writeOffs = new ArrayList<>(dys.length);
        processCommonMeasures(detailEntityNumber, fields, dys, getMeasureListByModel(analysisModel), writeOffs,
                new HashSet<>(), logId);
        SaveServiceHelper.save(dys);
        IDataSummaryHandler.getInstance().summary(writeOffs, analysisModel.getLong("id"));
    }

    /**
     * For each row: adds to writeOffs a WRITE_OFF record copying the row's fields with its measures
     * negated, a new id, this run's log and the row as parent; marks the row written off
     * (offstatus 1); and adds to adjustIds the adjustment document behind an ADJUST or OFF_ADJUST
     * row. Nothing is saved.
     */
    public static void processCommonMeasures(String entityNumber, String fields, DynamicObject[] dys,
            List<String> measures, List<DynamicObject> writeOffs, Set<Long> adjustIds, Long logId) {
        Date now = new Date();
        Set<Long> adjustLogIds = new HashSet<>();
        for (DynamicObject dy : dys) {
            DynamicObject writeOff = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            for (String field : fields.split(",")) {
                writeOff.set(field, dy.get(field));
            }
            for (String measure : measures) {
                BigDecimal amount = dy.getBigDecimal(measure);
                writeOff.set(measure, amount == null ? BigDecimal.ZERO : amount.negate());
            }
            writeOff.set("id", DB.genLongId(entityNumber));
            writeOff.set("datastatus", DataStatusEnum.WRITE_OFF.getLongCode());
            writeOff.set("collectstatus", PACollectStatusEnum.DETAIL.getLongCode());
            writeOff.set("operationstatus", OperationStatusEnum.UNUSED.getLongCode());
            writeOff.set("offstatus", 0L);
            writeOff.set("createtime", now);
            writeOff.set("createstamp", now.getTime());
            writeOff.set("execlogid", logId);
            writeOff.set("subexeclogid", 0L);
            writeOff.set("execparentbillid", dy.getPkValue());
            writeOffs.add(writeOff);
            dy.set("offstatus", 1L);
            long dataStatus = dy.getLong("datastatus");
            if (dataStatus == DataStatusEnum.ADJUST.getLongCode() || dataStatus == DataStatusEnum.OFF_ADJUST.getLongCode()) {
                adjustLogIds.add(dy.getLong("subexeclogid"));
            }
        }
        if (!adjustLogIds.isEmpty()) {
            for (DynamicObject adLog : QueryServiceHelper.query("pa_adexecutionlog", "adjust_pk",
                    new QFilter("id", "in", adjustLogIds).toArray())) {
                adjustIds.add(adLog.getLong("adjust_pk"));
            }
        }
    }

    /**
     * The adjustment documents whose results were written off, for the caller to save. No
     * occupation status is kept on them (pa_dataadjust has none), so they come back as loaded.
     */
    public static DynamicObject[] processAdjustStatus(String entityNumber, Set<Long> adjustIds) {
        if (adjustIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("pa_dataadjust", getPropByEntity("pa_dataadjust"),
                new QFilter("id", "in", adjustIds).toArray());
    }
}
