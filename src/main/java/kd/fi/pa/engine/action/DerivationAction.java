/*
 * Derives new dimension values for the rows of an analysis model's data table and records each
 * change as a pair of detail records. execute validates the rule, then process builds one common
 * filter from the execution-log conditions, the rule's sender entries and the derivation status
 * filter. It then picks a branch by derivation mode: mode "A" looks up a mapping table row by row,
 * and mode "B" resolves all rows in one batch query against a mapping relationship. Both branches
 * yield a map from model row id to target field values. processResultData turns each changed row
 * into a derived record and a write-off record with negated measures, saves both lists and hands
 * them to summary processing. Several data problems set the log's levitation message and remark
 * before a PABusinessException is thrown.
 */
package kd.fi.pa.engine.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.dto.PAMappingDimensionQResultDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.LevitationEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.helper.PAMappingRelationShipDataHelper;

/**
 * Holds no instance state; every value it works on comes from the rule and log passed to execute
 * or from queries made during the call.
 */
public class DerivationAction implements IPaAction {

	/**
	 * Passed as the algorithm key to every QueryServiceHelper.queryDataSet call in this class.
	 */
	private static final String ALGO_KEY = DerivationAction.class.getName();
	private static final Log logger = LogFactory.getLog(DerivationAction.class);

	/**
	 * Compared with the rule's derivation mode in process; a mode matching neither this value nor
	 * the one below makes process return after building the filter, with nothing derived.
	 */
	private static final String TYPE_EXECUTE_MAPPINGTABLE = "A";
	private static final String TYPE_EXECUTE_MAPPINGRELATIONSHIP = "B";

	/**
	 * Validation runs first, so a rule with id 0, a model without a data table or a log condition
	 * with org 0 fails before any query or write is made.
	 */
	@Override
	public void execute(IRule rule, ExecutorLog log) {
		logger.info("[FI-PA]DerivationAction Execute start");
		logger.info(String.format("[FI-PA]DerivationAction Execute data. rule:%s log:%s", rule, log));

		// 前置校验
		validate(rule, log);

		// 业务处理
		process(rule, log);

		logger.info("[FI-PA]DerivationAction Execute end");
	}

	/**
	 * Casts to DerivationRule, so any other IRule implementation fails here with a
	 * ClassCastException before the checks run.
	 */
	private void validate(IRule rule, ExecutorLog log) {
		DerivationRule derivationRule = (DerivationRule) rule;

		Long ruleId = derivationRule.getId();
		if (ruleId == 0L) {
			logger.error("[FI-PA]DerivationAction Validate rule is null");
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS,
					ResManager.loadKDString("找不到关联的分摊规则", "AllocationAction_0", "fi-pa-business"));
		}

		DynamicObject analysisModel = derivationRule.getAnalysisModel();
		String tableNumber = analysisModel.getString("tablenumber");
		if (StringUtils.isBlank(tableNumber)) {
			logger.error("[FI-PA]DerivationAction Validate analysisModel tableNumber is null");
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS,
					ResManager.loadKDString("分析模型没有创建数据表", "AllocationAction_1", "fi-pa-business"));
		}

		// The condition is looked up by the log id; processCommonFilter looks it up again rather
		// than receiving it from here.
		BusinessExecutionParamDTO executionLogConditionDTO = PALogHelper.getExecutionLogCondition(log.getLogId());
		Long orgId = executionLogConditionDTO.getOrg();
		if (orgId == 0L) {
			logger.error("[FI-PA]DerivationAction Validate executionLogConditionDTO is null");
			throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogConditionDTO is null");
		}

		logger.info("[FI-PA]DerivationAction Validate success!");
	}

	/**
	 * The common filter is built once and shared by whichever branch runs; both branches query the
	 * model table with it and end in processResultData.
	 */
	private void process(IRule rule, ExecutorLog log) {
		DerivationRule currentRule = (DerivationRule) rule;
		QFilter commonFilter = processCommonFilter(log, currentRule);

		logger.info(String.format("[FI-PA]DerivationAction Execute the common filter is {%1$s}", commonFilter));

		// 推导模式
		String derivationMode = currentRule.getDerivationMode();
		if (kd.bos.dataentity.utils.StringUtils.equals(TYPE_EXECUTE_MAPPINGTABLE, derivationMode)) {
			processMappingTable(currentRule, commonFilter, log);
		} else if (kd.bos.dataentity.utils.StringUtils.equals(TYPE_EXECUTE_MAPPINGRELATIONSHIP, derivationMode)) {
			processMappingRelationShip(currentRule, commonFilter, log);
		}

	}

	/**
	 * Collects period, org, account ids, the account flag and the date range into a parameter map,
	 * which PAExecutorHelper.processCommonFilters turns into a filter over the model's dimension
	 * entries.
	 */
	private QFilter processCommonFilter(ExecutorLog log, DerivationRule rule) {
		BusinessExecutionParamDTO paramDTO = PALogHelper.getExecutionLogCondition(log.getLogId());
		Long period = paramDTO.getPeriod();
		long orgId = paramDTO.getOrg();
		Date startDate = paramDTO.getStartDate();
		Date endDate = paramDTO.getEndDate();
		QFilter[] senderFilters = PAExecutorHelper.processQFilterBySenderEntry(rule.getSendEntryEntity());
		// Tells the helper whether the log's account id set should restrict rows; see
		// isVerifyAccount for when this is true.
		boolean isAccount = isVerifyAccount(rule);
		DynamicObject analysisModel = rule.getAnalysisModel();
		DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
		Map<String, Object> param = new HashMap<>(10);
		param.put("periodId", period);
		param.put("orgId", orgId);
		param.put("accounts", log.getAccountIdSet());
		param.put("isAccount", isAccount);
		param.put("startDate", startDate);
		param.put("endDate", endDate);

		// The derivation status filter is added here, and processResultData applies the same
		// filter again when it re-reads rows by id.
		QFilter currentFilter = PAExecutorHelper.processCommonFilters(param, dimensionEntry)
				.and(PAExecutorHelper.getCommonDerivationFilter());
		for (QFilter cur : senderFilters) {
			currentFilter.and(cur);
		}
		return currentFilter;
	}

	/**
	 * 是否校验科目,
	 * 
	 * @param rule 推导规则
	 * @return
	 */
	private boolean isVerifyAccount(DerivationRule rule) {
		// Account filtering applies only when the model has an account-necessity dimension and the
		// rule also sends on that same dimension.
		DynamicObject model = rule.getAnalysisModel();
		DynamicObjectCollection cols = model.getDynamicObjectCollection("dimension_entry");
		// Only the first dimension entry whose necessity_dim equals the ACCOUNT code is used; a
		// model with no such entry returns false at once.
		DynamicObject accountDy = cols.stream()
				.filter(dy -> kd.bos.dataentity.utils.StringUtils.equals(DimensionNecessityEnum.ACCOUNT.getCode(), dy.getString("necessity_dim")))
				.findFirst().orElse(null);
		if (accountDy == null) {
			return false;
		}

		String targetNumber = accountDy.getString("dimension.number");
		// Matching is by dimension number; for example, if the account dimension's number is also
		// the senddimension number of any sender entry, the result is true.
		for (DynamicObject dy : rule.getSendEntryEntity()) {
			if (kd.bos.dataentity.utils.StringUtils.equals(targetNumber, dy.getString("senddimension.number"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the source dimension columns, id and all target columns from the model entity. It
	 * maps each row id to its source values, queries the mapping relationship once for all rows
	 * and merges the answers with the per-target defaults before writing.
	 */
	private void processMappingRelationShip(DerivationRule currentRule, QFilter commonFilter, ExecutorLog log) {
		DynamicObject analysisModel = currentRule.getAnalysisModel();
		String tableNumber = analysisModel.getString("tablenumber");
		String entityNumber = PACommonConstans.buildEntityName(tableNumber);
		DynamicObject relationShip = currentRule.getMappingRelationShip();

		logger.info(String.format("[FI-PA]DerivationAction Mapping relationShip -- relationShip:{%1$s}", relationShip));

		// 查询字段
		List<String> sourceNums = relationShip.getDynamicObjectCollection("sourcedim").stream()
				.map(dy -> dy.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
		// With sources a and b the list starts as "a,b,id"; processDimensionNumber then appends
		// the target field numbers.
		StringBuilder selectFiledSbr = new StringBuilder(
				kd.bos.dataentity.utils.StringUtils.join(sourceNums.toArray(), ","));
		// 一定会查询Id字段
		selectFiledSbr.append(",id");
		DynamicObjectCollection cols = currentRule.getTargetEntryEntity();
		processDimensionNumber(selectFiledSbr, cols);
		// Defaults are computed before the query because processExecuteMappingRelationShip uses
		// them for rows the relationship cannot resolve.
		Map<String, Object> defaultValueMap = processDimensionDefaultValue(cols);

		DataSet modelDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entityNumber, selectFiledSbr.toString(),
				new QFilter[] { commonFilter }, null);

		// Counting runs on a copy, so modelDataSet itself stays unread for the two passes below.
		DataSet countDataSet = modelDataSet.copy();
		int size = countDataSet.count("id", true);
		countDataSet.close();
		// No matching rows is treated as an error in this branch: the message, with the business
		// rule and step names, goes into the log's levitation message and remark before the throw.
		// The mapping-table branch returns quietly instead.
		if (size == 0) {
			String ruleAndStepLog = processRuleAndStepLogging(currentRule, log);
			String msg = String.format(ResManager
					.loadKDString("查询推导数据异常：根据规则条件查询不到模型表数据%s", "DerivationAction_0", "fi-pa-business"),
					ruleAndStepLog);
			log.setLevitationMessage(msg);
			log.setRemarkInfo(msg);
			modelDataSet.close();
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
		}
		logger.info("[FI-PA]DerivationAction Mapping relationShip -- Get the analysis model data set after filtering common conditions");

		// Keyed by row id, so a repeated id keeps only the source values of its last row.
		Map<Long, Map<String, Object>> modelMap = new HashMap<>(size);
		// A second copy feeds modelMap; the original modelDataSet is read once more in
		// processExecuteMappingRelationShip and closed only after that.
		DataSet dataSet = modelDataSet.copy();
		while (dataSet.hasNext()) {
			Map<String, Object> dimensionMap = new HashMap<>(sourceNums.size());
			Row row = dataSet.next();
			Long id = row.getLong("id");
			for (String number : sourceNums) {
				dimensionMap.put(number, row.get(number));
			}
			modelMap.put(id, dimensionMap);
		}
		dataSet.close();
		logger.info(String.format(
				"[FI-PA]DerivationAction start queryDimMappingBySourceDims, relationShipId:{%s}, paramSize:{%s}, param:{%s}",
				relationShip.getPkValue(), modelMap.size(), modelMap.keySet()));

		// The relationship's primary key is turned into a long through its string form.
		List<PAMappingDimensionQResultDTO> dtos = PAMappingRelationShipDataHelper
				.queryDimMappingBySourceDims(Long.parseLong(relationShip.getPkValue().toString()), modelMap);

		Map<Long, Map<String, Object>> result = processExecuteMappingRelationShip(currentRule, log, defaultValueMap,
				modelDataSet, dtos);
		modelDataSet.close();
		// A levitation code is set only in processExecuteMappingRelationShip, when a row is
		// unresolved and every default is empty; the message is then filled with the rule and step
		// names.
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(log.getLevitationCode())) {
			String logMessage = processRuleAndStepLogging(currentRule, log);
			log.setLevitationMessage(logMessage);
		}

		logger.info(String.format("[FI-PA]DerivationAction Mapping relationShip -- result:{%s}, log:{%s}", result,
				SerializationUtils.toJsonString(log)));

		// result holds only resolved rows and rows given defaults, so skipped rows get no derived
		// or write-off record.
		processResultData(result, currentRule, log);

	}

	/**
	 * Each model row is paired with the DTO carrying its model id. A successful DTO supplies its
	 * target map; otherwise the row gets the shared default map, or is left out when
	 * allDefaultsEmpty is true.
	 */
	private Map<Long, Map<String, Object>> processExecuteMappingRelationShip(DerivationRule currentRule,
			ExecutorLog log, Map<String, Object> defaultValueMap, DataSet modelDataSet,
			List<PAMappingDimensionQResultDTO> dtos) {
		// Example: with targets x (default null) and y (default 5L) the count is 1, not 2, so
		// allDefaultsEmpty is false and unresolved rows receive {x=null, y=5}.
		long emptyDefaultCount = defaultValueMap.values().stream().filter(val -> {
			if (val == null) {
				return true;
			}

			if ((val instanceof String)) {
				return " ".equals(val) || "".equals(val);
			} else if (val instanceof Long) {
				return (Long) val == 0L;
			} else if (val instanceof Integer) {
				return (Integer) val == 0;
			} else {
				return ObjectUtils.isEmpty(val);
			}
		}).count();
		// allDefaultsEmpty is true only when every target entry's default is empty (null, "" or " ",
		// or a zero Long or Integer). In that case unmatched rows are left out of the result instead
		// of receiving the defaults.
		boolean allDefaultsEmpty = emptyDefaultCount == currentRule.getTargetEntryEntity().size();
		logger.info(
				String.format("[FI-PA]DerivationAction processExecuteMappingRelationShip - defaultValueMap：{%s}, count:{%s}, flag:{%s}",
						defaultValueMap, emptyDefaultCount, allDefaultsEmpty));

		Map<Long, Map<String, Object>> result = new HashMap<>(10);
		// Stands in for a row that has no DTO in the answer; isSucceed is false, so such rows take
		// the failure path below.
		PAMappingDimensionQResultDTO defaultDto = new PAMappingDimensionQResultDTO(0L, false, null);
		StreamSupport.stream(Spliterators.spliteratorUnknownSize(modelDataSet, Spliterator.SORTED), false)
				.forEach(row -> {
					Long id = row.getLong("id");
					// The DTO list is scanned once per row, so the cost grows with rows times
					// DTOs; for a repeated model id only the first DTO is used.
					PAMappingDimensionQResultDTO dto = dtos.stream().filter(obj -> obj.getModelId().equals(id))
							.findFirst().orElse(defaultDto);
					Map<String, Object> dimensionDataMap = dto.getTargetDimensionDataMap();
					logger.info(String.format(
							"[FI-PA]DerivationAction Mapping relationShip -- queryDimMappingBySourceDims,id:{%s},result:{%s},dimensionDataMap:{%s}",
							id, dto.getMessage(), dimensionDataMap));
					if (dto.isSucceed()) {
						result.put(row.getLong("id"), dimensionDataMap);
					} else {
						if (!allDefaultsEmpty) {
							// The same default map instance is stored for every unresolved row;
							// processResultData only reads it.
							result.put(row.getLong("id"), defaultValueMap);
						} else {
							// The code is set only while no levitation message exists, so a
							// message already in the log keeps the code from being set here.
							if (kd.bos.dataentity.utils.StringUtils.isBlank(log.getLevitationMessage())) {
								log.setLevitationCode(LevitationEnum.DERIVATION_NOTDATA.getCode());
							}
						}
					}
				});
		return result;
	}

	/**
	 * A number is appended only when its text is not found anywhere in the list. With "a,b,id",
	 * for example, a target numbered b or id is not added twice.
	 */
	private void processDimensionNumber(StringBuilder selectFiledSbr, DynamicObjectCollection cols) {
		for (DynamicObject dy : cols) {
			String number = dy.getString("targetfield.number");
			if (selectFiledSbr.indexOf(number) < 0) {
				selectFiledSbr.append(",").append(number);
			}
		}
	}

	/**
	 * Maps each target field number to a typed default; if two entries share a number, the later
	 * entry's default replaces the earlier one.
	 */
	private Map<String, Object> processDimensionDefaultValue(DynamicObjectCollection cols) {
		Map<String, Object> defaultValueMap = new HashMap<>();
		for (DynamicObject dy : cols) {
			String number = dy.getString("targetfield.number");
			String targetDimensionType = dy.getString("targetfield.dimensiontype");
			String targetEntityNumber = dy.getString("targetfield.dimensionsource_id");
			String defaultValue = dy.getString("default_text_e");
			String defaultValueId = dy.getString("default_text");

			DimensionTypeEnum targetDimensionTypeEnum = DimensionTypeEnum.getEnum(targetDimensionType);
			DataType targetDimensionDataType = ModelUtil.getDimDataType(targetDimensionType, targetEntityNumber);

			Object defaultObj = null;
			// Types other than OTHER and DENUMS take the id text default_text, and OTHER and
			// DENUMS take the display text default_text_e as it is.
			if (DimensionTypeEnum.OTHER != targetDimensionTypeEnum
					&& DimensionTypeEnum.DENUMS != targetDimensionTypeEnum) {
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(defaultValueId)) {
					// When the target's data type is LongType the id text is parsed, so "1001"
					// becomes 1001L; text that is not a number makes Long.valueOf throw
					// NumberFormatException.
					if (targetDimensionDataType == DataType.LongType) {
						defaultObj = Long.valueOf(defaultValueId);
					} else {
						defaultObj = defaultValueId;
					}
				}
			} else {
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(defaultValue)) {
					defaultObj = defaultValue;
				}
			}
			// A target with no default is still put in the map with a null value, so it counts as
			// empty when allDefaultsEmpty is computed.
			defaultValueMap.put(number, defaultObj);
		}
		return defaultValueMap;
	}

	/**
	 * Resolves one target dimension per row through a mapping table; rows whose result is empty
	 * are left out, and the rest go to processResultData.
	 */
	private void processMappingTable(DerivationRule currentRule, QFilter commonFilter, ExecutorLog log) {
		DynamicObject analysisModel = currentRule.getAnalysisModel();
		String tableNumber = analysisModel.getString("tablenumber");
		String entityNumber = PACommonConstans.buildEntityName(tableNumber);
		DynamicObjectCollection sourceEntryEntity = currentRule.getMtSourceEntryEntity();

		// Only the first mapping-table target entry is used; an empty collection makes get(0)
		// throw.
		DynamicObject targetDy = currentRule.getMtTargetEntryEntity().get(0);
		String targetFieldNumber = targetDy.getString("mt_target.number");

		// 处理查询字段与关联条件
		StringBuilder sourceFieldSbr = new StringBuilder("id").append(',');
		Map<String, String> associationConditionMap = new HashMap<>();
		Map<String, String> dimensionSourceMap = new HashMap<>();
		processAssociationCondition(sourceEntryEntity, sourceFieldSbr, associationConditionMap, dimensionSourceMap);

		logger.info(String.format(
				"[FI-PA]DerivationAction table mapping -- processAssociationCondition, associationConditionMap:{%1$s}, dimensionSourceMap:{%2$s}, sourceField:{%3$s}",
				associationConditionMap, dimensionSourceMap, sourceFieldSbr));

		String sourceField;
		// Example: with "id,a,b," a target c gives "id,a,b,c", while a target b, already present,
		// only trims the trailing comma to "id,a,b".
		if (sourceFieldSbr.indexOf(targetFieldNumber) > -1) {
			sourceField = sourceFieldSbr.substring(0, sourceFieldSbr.length() - 1);
		} else {
			sourceField = sourceFieldSbr.append(targetFieldNumber).toString();
		}

		DataSet modelDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entityNumber, sourceField,
				new QFilter[] { commonFilter }, null);

		DataSet countDataSet = modelDataSet.copy();
		int count = countDataSet.count("id", true);
		countDataSet.close();
		// No matching rows means nothing is derived and the log is left untouched.
		if (count == 0) {
			modelDataSet.close();
			return;
		}
		logger.info("[FI-PA]DerivationAction table mapping -- Get the analysis model data set after filtering common conditions");

		Map<Long, Map<String, Object>> result = new HashMap<>(count);

		// 根据规则和数据过滤
		processDataFiltering(currentRule, associationConditionMap, dimensionSourceMap, sourceField, modelDataSet,
				result, log);
		modelDataSet.close();

		logger.info(String.format("[FI-PA]DerivationAction table mapping -- processDataFiltering, result:{%1$s}",
				result));

		// 结果处理
		processResultData(result, currentRule, log);
	}

	/**
	 * For each model row it builds a filter on the mapping table from the row's source values and
	 * loads the matching mapping record. It takes the target value or the default, turns base or
	 * assistant data values into ids and stores row id to a singleton map of the target number.
	 */
	private void processDataFiltering(DerivationRule currentRule, Map<String, String> associationConditionMap,
			Map<String, String> dimensionSourceMap, String sourceField, DataSet modelDataSet,
			Map<Long, Map<String, Object>> result, ExecutorLog log) {
		String mappingMapType = currentRule.getMappingMapType(); // 映射表标识
		DynamicObject targetDy = currentRule.getMtTargetEntryEntity().get(0);
		String mTargetFieldNumber = targetDy.getString("mt_m_targetfield_number"); // 映射表字段
		String targetFieldNumber = targetDy.getString("mt_target.number"); // 目标维度
		String mtTargetFieldNumber = targetDy.getString("mt_targetfield_number"); // 目标维度字段
		String targetDimensionType = targetDy.getString("mt_target.dimensiontype");
		String targetEntityNumber = targetDy.getString("mt_target.dimensionsource_id");
		String defaultValue = targetDy.getString("mt_m_default_text_e"); // 枚举-默认值
		String defaultValueId = targetDy.getString("mt_m_default_text"); // 基础资料、辅助资料-默认值
		String baseDataFieldType = targetDy.getString("mt_m_fieldtype_basedata");

		// Built by the same rules as processDimensionDefaultValue, but from the mapping-table
		// default fields of the single target entry.
		Object defaultObj;
		DimensionTypeEnum targetDimensionTypeEnum = DimensionTypeEnum.getEnum(targetDimensionType);
		DataType targetDimensionDataType = ModelUtil.getDimDataType(targetDimensionType, targetEntityNumber);
		if (DimensionTypeEnum.OTHER != targetDimensionTypeEnum
				&& DimensionTypeEnum.DENUMS != targetDimensionTypeEnum) {
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(defaultValueId)) {
				if (targetDimensionDataType == DataType.LongType) {
					defaultObj = Long.valueOf(defaultValueId);
				} else {
					defaultObj = defaultValueId;
				}
			} else {
				defaultObj = null;
			}
		} else {
			defaultObj = kd.bos.dataentity.utils.StringUtils.isNotEmpty(defaultValue) ? defaultValue : null;
		}

		// The enable filter is added only when the mapping table entity has an enable field.
		QFilter enableFilter = null;
		if (PAExecutorHelper.isContainEnableField(mappingMapType)) {
			enableFilter = PAExecutorHelper.getEnableFilter();
		}
		// Copied into an effectively final variable so the lambda below can use it.
		QFilter finalEnableFilter = enableFilter;

		StreamSupport.stream(Spliterators.spliteratorUnknownSize(modelDataSet, Spliterator.SORTED), false)
				.forEach(row -> {
					QFilter filter = processAssociationConditionFilter(associationConditionMap, dimensionSourceMap,
							sourceField, row, currentRule, log);
					logger.info(String.format("[FI-PA]DerivationAction 构建关联条件filter, filter:{%s}", filter));

					// A null filter means no selected column matched any association key, so the
					// whole run stops for this row.
					if (filter == null) {
						String ruleAndStepLog = processRuleAndStepLogging(currentRule, log);
						String msg = String.format(ResManager.loadKDString(
								"源维度数据异常：维度值不在基础资料列表中%s", "DerivationAction_2", "fi-pa-business"),
								ruleAndStepLog);
						log.setLevitationMessage(msg);
						log.setRemarkInfo(msg);
						logger.error("[FI-PA]DerivationAction 构建关联条件filter, filter is empty");
						throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
					}

					// Collects distinct mapping-table field numbers; wrapping in commas makes the
					// test an exact match, so values m1, m2 and m1 give "m1,m2,".
					StringBuilder fields = new StringBuilder();
					for (String value : associationConditionMap.values()) {
						if (("," + fields).indexOf("," + value + ",") < 0) {
							fields.append(value).append(',');
						}
					}
					String field;
					// Example: with "m1,m2," a target m3 gives "m1,m2,m3", and a target m2 gives
					// "m1,m2" after trimming the trailing comma.
					if (("," + fields).indexOf("," + mTargetFieldNumber + ",") < 0) {
						field = fields.append(mTargetFieldNumber).toString();
					} else {
						field = fields.substring(0, fields.length() - 1);
					}

					logger.info(String.format(
							"[FI-PA]DerivationAction 查询映射表，条件为,mappingMapType:{%s},field:{%s},filter:{%s}",
							mappingMapType, field, filter));
					// 映射表判定（多个 - 异常，空 - 默认值分支
					List<QFilter> filters = new ArrayList<>(2);
					filters.add(filter);
					if (finalEnableFilter != null) {
						filters.add(finalEnableFilter);
					}
					// Records come from the cache helper keyed by their primary key; the checks
					// below need exactly one, or none with a default.
					Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(mappingMapType, field,
							filters.toArray(new QFilter[] {}));
					logger.info(
							String.format("[FI-PA]DerivationAction 查询映射表，获取映射表字段值,map:{%s}", map));
					// Throws when more than one mapping record matches, or when none matches and
					// both default strings are blank.
					processExceptionLog(currentRule, defaultValue, defaultValueId, map, log,
							ResManager.loadKDString("关联基础资料异常", "DerivationAction_3", "fi-pa-business"),
							ResManager.loadKDString("源维度字段", "DerivationAction_4", "fi-pa-business"),
							ResManager.loadKDString("基础资料记录", "DerivationAction_5", "fi-pa-business"));

					DynamicObject mtMSourceDy = null;
					Object obj = null;
					// After the check above the map holds at most one record, so the first value
					// is the only one.
					if (!map.isEmpty()) {
						mtMSourceDy = map.values().stream().findFirst().orElse(null);
						obj = mtMSourceDy.get(mTargetFieldNumber);
					}
					// With no mapped value and no default, return ends only this row's lambda call
					// and the row gets no result entry.
					if (ModelUtil.dimValueIsEmpty(obj) && ModelUtil.dimValueIsEmpty(defaultObj)) {
						return;
					} else if (ModelUtil.dimValueIsEmpty(obj)) {
						obj = defaultObj;
					} else {
						// OTHER dimensions keep the mapped value itself.
						if (targetDimensionTypeEnum == DimensionTypeEnum.OTHER) {
							// 不处理
						} else {
							// Base data dimensions look up the entity named by
							// mt_m_fieldtype_basedata; all other types look up assistant data
							// detail records.
							String entityNumber = targetDimensionTypeEnum == DimensionTypeEnum.DATABASE
									? baseDataFieldType
									: "bos_assistantdata_detail";
							// 数据类型转换
							obj = PAExecutorHelper.processTypeConvert(mTargetFieldNumber, mtMSourceDy, obj);

							// The converted mapped value is matched against the target's field,
							// and the id of the single matching record becomes the stored value.
							QFilter dataFilter = new QFilter(mtTargetFieldNumber, "=", obj);
							logger.info(String.format(
									"[FI-PA]DerivationAction 查询目标维度来源，条件为,entityNumber:{%s},filter:{%s}",
									entityNumber, dataFilter));
							List<QFilter> curFilters = new ArrayList<>(2);
							curFilters.add(dataFilter);
							if (PAExecutorHelper.isContainEnableField(entityNumber)) {
								curFilters.add(PAExecutorHelper.getEnableFilter());
							}
							Map<Object, DynamicObject> idMap = BusinessDataServiceHelper.loadFromCache(entityNumber,
									"id", curFilters.toArray(new QFilter[] {}));
							logger.info(
									String.format("[FI-PA]DerivationAction 查询目标维度来源，获取维度来源信息,map:{%s}", idMap));

							// Same rule as the mapping lookup: several target records throw, and
							// none throws unless a default is set.
							processExceptionLog(currentRule, defaultValue, defaultValueId, idMap, log,
									ResManager.loadKDString("赋值到目标维度异常", "DerivationAction_6", "fi-pa-business"),
									ResManager.loadKDString("基础资料字段", "DerivationAction_7", "fi-pa-business"),
									ResManager.loadKDString("目标维度记录", "DerivationAction_8", "fi-pa-business"));

							// An empty map can reach here only when a default exists, because
							// processExceptionLog has already thrown otherwise.
							if (!idMap.isEmpty()) {
								DynamicObject bdDy = idMap.values().stream().findFirst().orElse(null);
								obj = bdDy.get("id");
							} else {
								obj = defaultObj;
							}
						}
					}
					// Keyed by the target dimension number; processResultData strips a leading
					// targetdim_ prefix if one is present.
					result.put(row.getLong("id"), Collections.singletonMap(targetFieldNumber, obj));
				});
	}

	/**
	 * Raises one of two errors: several records found, or none found with both default strings
	 * blank. A single record, or none with a default, passes without effect.
	 */
	private void processExceptionLog(DerivationRule currentRule, String defaultValue, String defaultValueId,
			Map<?, ?> map, ExecutorLog log, String title, String from, String to) {
		String msg = "";
		// The rule and step text is built before the checks, so every call loads the business
		// rule.
		String ruleAndStepLog = processRuleAndStepLogging(currentRule, log);
		if (map != null && !map.isEmpty() && map.size() > 1) {
			msg = String.format(ResManager.loadKDString("%1$s:根据%2$s查询到多条%3$s%4$s",
					"DerivationAction_9", "fi-pa-business"), title, from, to, ruleAndStepLog);
		} else if ((map == null || map.isEmpty()) && kd.bos.dataentity.utils.StringUtils.isBlank(defaultValue)
				&& kd.bos.dataentity.utils.StringUtils.isBlank(defaultValueId)) {
			msg = String.format(ResManager.loadKDString("%1$s:根据%2$s未查询到%3$s%4$s",
					"DerivationAction_10", "fi-pa-business"), title, from, to, ruleAndStepLog);
		}
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(msg)) {
			logger.error(msg);
			log.setLevitationMessage(msg);
			log.setRemarkInfo(msg);
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
		}
	}

	/**
	 * ANDs one condition per matched association key into a filter over mapping-table fields; it
	 * returns null when no key matches any selected column.
	 */
	private QFilter processAssociationConditionFilter(Map<String, String> associationConditionMap,
			Map<String, String> dimensionSourceMap, String sourceField, Row row, DerivationRule currentRule,
			ExecutorLog log) {
		QFilter filter = null;
		// Every selected column, including id, is checked against the association keys. A key
		// matches when its dimension number, the part before the dot, is the column number.
		for (String dimensionNumber : sourceField.split(",")) {
			Object val = row.get(dimensionNumber);
			// Source values in the row are record ids, so the source entity is looked up by id
			// equal to this column's value.
			QFilter dataFilter = new QFilter("id", "=", val);
			for (Map.Entry<String, String> entry : associationConditionMap.entrySet()) {
				String key = entry.getKey(), mappingField = entry.getValue();
				if (key.equals(dimensionNumber) || key.startsWith(dimensionNumber + ".")) {
					// The text after the last dot names the source entity field; key d1.f gives f.
					String dimensionField = key.substring(key.lastIndexOf('.') + 1);
					// Only non-type-3 dimensions have an entry, so a blank result means the row
					// value itself is compared with the mapping field.
					String currentEntity = dimensionSourceMap.get(dimensionNumber);
					if (kd.bos.dataentity.utils.StringUtils.isBlank(currentEntity)) {
						// 非基础、辅助维度，直接按维度值过滤
						filter = PAExecutorHelper.processCommonFilter(filter, mappingField, val);
						continue;
					}

					// Stored sources look like 1_s or 2_s: prefix 1 strips to s, prefix 2 maps to
					// assistant data detail, and any other prefix is used unchanged.
					if (currentEntity.startsWith("1")) { // 引入已有实体
						currentEntity = currentEntity.substring(2);
					} else if (currentEntity.startsWith("2")) { // 辅助资料
						currentEntity = "bos_assistantdata_detail";
					}
					List<QFilter> filters = new ArrayList<>(2);
					filters.add(dataFilter);
					if (PAExecutorHelper.isContainEnableField(currentEntity)) {
						filters.add(PAExecutorHelper.getEnableFilter());
					}
					DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingleFromCache(currentEntity,
							dimensionField, filters.toArray(new QFilter[] {}));
					logger.info(String.format(
							"[FI-PA]DerivationAction 查询源维度维度来源，currentEntity:{%s},dimensionField:{%s},dataFilter:{%s}",
							currentEntity, dimensionField, dataFilter));
					// A source value with no matching record, or one whose enable filter excludes
					// it, stops the run with a logged message.
					if (dimensionDy == null) {
						// 异常情况
						String ruleAndStepLog = processRuleAndStepLogging(currentRule, log);
						String msg = String.format(ResManager.loadKDString(
								"源维度数据异常：维度值不在基础资料列表中%s", "DerivationAction_2", "fi-pa-business"),
								ruleAndStepLog);
						logger.error("[FI-PA]DerivationAction processAssociationConditionFilter - " + msg);
						log.setLevitationMessage(msg);
						log.setRemarkInfo(msg);
						throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
					}

					Object dimensionFieldVal = dimensionDy.get(dimensionField);
					// 数据类型转换
					dimensionFieldVal = PAExecutorHelper.processTypeConvert(dimensionField, dimensionDy,
							dimensionFieldVal);

					// The converted field value, not the raw id, is compared with the mapping
					// field.
					filter = PAExecutorHelper.processCommonFilter(filter, mappingField, dimensionFieldVal);
				}
			}
		}
		return filter;
	}

	/**
	 * Fills three outputs in one pass: selected column numbers, association keys mapped to
	 * mapping-table fields, and source entity names for base and assistant dimensions.
	 */
	private void processAssociationCondition(DynamicObjectCollection sourceEntryEntity, StringBuilder sourceFieldSbr,
			Map<String, String> associationConditionMap, Map<String, String> dimensionSourceMap) {
		for (DynamicObject dy : sourceEntryEntity) {
			DynamicObject sourceDy = dy.getDynamicObject("mt_source");
			String number = sourceDy.getString("number");
			String dimensionSource = sourceDy.getString("dimensionsource.number");
			String assistantSource = sourceDy.getString("assistantsource.number");
			String mtMSourceFieldNumber = dy.getString("mt_m_sourcefield_number");
			String mtSourceFieldNumber = dy.getString("mt_sourcefield_number");
			String dimensionType = sourceDy.getString("dimensiontype");

			String key = "";
			// Dimension type 3 keys on the plain number and gets no source entry, which
			// processAssociationConditionFilter reads as "filter by the row value directly".
			if (kd.bos.dataentity.utils.StringUtils.equals("3", dimensionType)) {
				// 非基础、辅助维度
				key = number;
			} else {
				// Example: type 1, number d1, field f and source s give key d1.f and a source
				// entry d1 -> 1_s.
				key = number + "." + mtSourceFieldNumber;
				// The dimension source number is preferred, and the assistant source is used only
				// when it is blank.
				if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dimensionSource)) {
					dimensionSourceMap.put(number, dimensionType + "_" + dimensionSource);
				} else {
					dimensionSourceMap.put(number, dimensionType + "_" + assistantSource);
				}
			}
			// A repeated key keeps the last mapping field.
			associationConditionMap.put(key, mtMSourceFieldNumber);
			// Numbers are appended even if repeated, each followed by a comma that
			// processMappingTable trims or extends.
			sourceFieldSbr.append(number).append(',');
		}
	}

	/**
	 * Re-reads the model rows by id under the derivation status filter. For each row where any
	 * target changes, it builds a derived record with the new values and a write-off record with
	 * negated measures, both linked to the row through execparentbillid.
	 */
	private void processResultData(Map<Long, Map<String, Object>> data, DerivationRule currentRule, ExecutorLog log) {
		DynamicObject analysisModel = currentRule.getAnalysisModel();
		List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);

		String tableNumber = analysisModel.getString("tablenumber");
		String entityNumber = PACommonConstans.buildEntityName(tableNumber);
		String detailEntityNumber = PACommonConstans.buildDetailEntityName(tableNumber);
		Long analysisModelId = analysisModel.getLong("id");
		List<String> measureList = PAExecutorHelper.getMeasureListByModel(currentRule.getAnalysisModel());
		logger.info(
				String.format("[FI-PA]DerivationAction before processResultData, data:{%1$s}, measureList:{%2$s}",
						data, measureList));
		String selectFields = String.join(",", fieldList);

		// Only ids that still pass the derivation status filter come back; the others are skipped
		// at the null check below.
		QFilter dataFilter = new QFilter("id", "in", data.keySet());
		QFilter statusFilter = PAExecutorHelper.getCommonDerivationFilter();
		DynamicObjectCollection resultCol = QueryServiceHelper.query(entityNumber, selectFields,
				new QFilter[] { dataFilter, statusFilter });
		// An empty read returns without saving, so an empty data map ends here.
		if (resultCol.isEmpty()) {
			logger.info("[FI-PA]DerivationAction processResultData - 所选的模型表没有可进行推导的数据");
			return;
		}

		// Collectors.toMap throws IllegalStateException if the query returned the same id twice.
		Map<Long, DynamicObject> resultDys = resultCol.stream()
				.collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
		// 构造出结果DynamicObject
		List<DynamicObject> results = new ArrayList<>(resultCol.size());
		List<DynamicObject> writeOffs = new ArrayList<>(resultCol.size());
		/* DB.genLongIds 这是生产主键ID的方法 */
		long[] resultIds = DB.genLongIds(detailEntityNumber, data.size() * 2);
		Date now = new Date();
		int i = 0;
		for (Map.Entry<Long, Map<String, Object>> entry : data.entrySet()) {
			long summaryId = entry.getKey();
			Map<String, Object> map = entry.getValue();
			DynamicObject dy = resultDys.get(summaryId);
			if (dy == null) {
				continue;
			}
			// 被推导的数据
			DynamicObject resultDy = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
			// 复制执行期间、组织、币别等信息
			copyBaseProperties(fieldList, resultDy, dy);
			// 冲销的数据
			DynamicObject writeOffDy = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
			copyBaseProperties(fieldList, writeOffDy, dy);
			// count tracks targets that stay the same; when it equals the map size the row is
			// skipped. Example: new 5L against old 5L gives count 1 of 1 and the row is skipped,
			// while old 4L gives 0 and both records are built.
			int count = 0;
			for (Map.Entry<String, Object> targetEntry : map.entrySet()) {
				String targetDimension = targetEntry.getKey();
				Object value = targetEntry.getValue();
				// The prefix targetdim_ is 10 characters long, so targetdim_x becomes model field
				// x.
				if (targetDimension.startsWith("targetdim_")) {
					targetDimension = targetDimension.substring(10);
				}
				// The old value is converted to the field's type so equals below compares values
				// of matching types.
				Object oldValue = PAExecutorHelper.processTypeConvert(targetDimension, dy, dy.get(targetDimension));
				logger.info(String.format(
						"[FI-PA]DerivationAction id:{%s}, number:{%s}, compare the expected:{%s} and the new:{%s}",
						summaryId, targetDimension, oldValue, value));
				// A new value that is empty or a zero Integer or Long counts as unchanged when the
				// old value is empty too.
				if ((ObjectUtils.isEmpty(value)
						|| (value instanceof Integer && (Integer) value == 0)
						|| (value instanceof Long && (Long) value == 0))
						&& ObjectUtils.isEmpty(oldValue)) {
					// 当新的值为空且旧的值也为空
					count++;
				}

				if (!ObjectUtils.isEmpty(oldValue) && oldValue.equals(value)) {
					// 当新的值旧的值相同
					count++;
				}
				// The new value is set even when unchanged, so the derived record carries every
				// target of the map.
				resultDy.set(targetDimension, value);
			}
			// 预设冲销记录的金额字段值
			for (String measureName : measureList) {
				if (measureList.contains(measureName)) {
					// A null amount counts as zero, so 120.50 becomes -120.50 and null becomes 0;
					// the write-off thus keeps the old dimensions and cancels the amounts.
					BigDecimal amount = dy.getBigDecimal(measureName);
					if (amount == null) {
						amount = BigDecimal.ZERO;
					}
					// 取现有值反数 *-1
					writeOffDy.set(measureName, amount.negate());
				} else {
					writeOffDy.set(measureName, dy.get(measureName));
				}
			}

			// This check comes after both records are built but before any id is taken, so an
			// unchanged row uses no ids and saves nothing.
			if (count == map.size()) {
				continue;
			}
			long writeOffId = resultIds[i++];
			// 构建冲销数据，与原始数据字段一模一样
			writeOffDy.set("id", writeOffId);
			// The write-off is marked OFF_DERIVE and the derived record DERIVE; otherwise both
			// carry the same status, time and log fields.
			writeOffDy.set("datastatus", DataStatusEnum.OFF_DERIVE.getLongCode());
			writeOffDy.set("collectstatus", PACollectStatusEnum.DETAIL.getLongCode());
			writeOffDy.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());
			writeOffDy.set("createtime", now);
			writeOffDy.set("createstamp", now.getTime());
			writeOffDy.set("execlogid", log.getLogId());
			writeOffDy.set("subexeclogid", log.getRuleExecutionLogId());
			writeOffDy.set("execparentbillid", summaryId);
			// 冲销数据插入
			writeOffs.add(writeOffDy);
			long resultId = resultIds[i++];
			// 构建推导数据，与原始数据字段一模一样
			resultDy.set("id", resultId);
			resultDy.set("datastatus", DataStatusEnum.DERIVE.getLongCode());
			resultDy.set("collectstatus", PACollectStatusEnum.DETAIL.getLongCode());
			resultDy.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());
			resultDy.set("createtime", now);
			resultDy.set("createstamp", now.getTime());
			resultDy.set("execlogid", log.getLogId());
			resultDy.set("subexeclogid", log.getRuleExecutionLogId());
			resultDy.set("execparentbillid", summaryId);
			// 推导数据插入
			results.add(resultDy);
		}
		// Derived records are saved before the write-offs, and both lists are then passed to the
		// summary processing.
		SaveServiceHelper.save(results.toArray(new DynamicObject[] {}));
		SaveServiceHelper.save(writeOffs.toArray(new DynamicObject[] {}));
		// 处理合计数
		PAExecutorHelper.processSummary(analysisModelId, results, writeOffs);
	}

	/**
	 * Builds the rule and step suffix used in error messages, from the business rule named by the
	 * log's business rule id and the step's own name.
	 */
	private String processRuleAndStepLogging(DerivationRule currentRule, ExecutorLog log) {
		long businessRuleId = log.getBusinessRuleId();
		DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
		return String.format(ResManager.loadKDString("{业务规则：%1$s，步骤：%2$s}", "DerivationAction_1",
				"fi-pa-business"), businessRule.getString("name"), currentRule.getName());
	}

	/**
	 * Copies every model field except id, measures included, so the derived record keeps the
	 * original amounts while the write-off has them negated afterwards.
	 */
	private void copyBaseProperties(List<String> fieldList, DynamicObject segmentData, DynamicObject data) {
		// 复制除id外的字段
		for (String fieldNumber : fieldList) {
			if ("id".equals(fieldNumber)) {
				continue;
			}
			segmentData.set(fieldNumber, data.get(fieldNumber));
		}
	}
}
