package kd.fi.pa.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.review.PADataReviewBuilder;
import kd.fi.pa.review.model.Node;

/**
 * The start: does the host's part. It loads input files with the loader, runs one command and
 * prints what came back.
 * <pre>
 * execute input.json [more.json ...]   loads every input, then runs each input's "executionLogs"
 *                                      through ExecuteEngineService.work; a log's "heldLock" names a
 *                                      lock another run holds meanwhile
 * submit input.json [more.json ...]    loads every input, then submits all their "executionLogs" in one
 *                                      TaskExecuteEngineService.work call and waits for them to end
 * review input.json [more.json ...]    submits as submit does (quietly), then reads trace requests from
 *                                      standard input (init, left, right, share-details), runs each
 *                                      through PADataReviewBuilder and prints the JSON it returns
 * </pre>
 */
public class PAStart {

    public static void main(String[] args) {
        String command = args.length == 0 ? "" : args[0];
        switch (command) {
            case "execute":
                execute(args);
                break;
            case "submit":
                submit(args, true);
                break;
            case "review":
                review(args);
                break;
            default:
                System.out.println("usage: execute|submit|review <input.json> [more.json ...]");
        }
    }

    private static void execute(String[] args) {
        List<JSONObject> logs = load(args, true);
        for (JSONObject json : logs) {
            ExecutionLogDTO dto = dto(json);
            System.out.println("== execute " + json.toJSONString());
            try (DLock held = hold(json.getString("heldLock"))) {
                new ExecuteEngineService().work(dto);
            } catch (Exception e) {
                System.out.println("work threw: " + e.getMessage());
            }
            printLog(dto.getId());
            printModel(dto.getAnalysisModel());
        }
    }

    /** One work call for all logs (the Collection overload for several); polls each log until it ends. */
    private static void submit(String[] args, boolean print) {
        List<ExecutionLogDTO> dtos = new ArrayList<>();
        for (JSONObject json : load(args, print)) {
            dtos.add(dto(json));
        }
        if (dtos.isEmpty()) {
            return;
        }
        TaskExecuteEngineService service = new TaskExecuteEngineService();
        String taskKey = dtos.size() == 1 ? service.work(dtos.get(0)) : service.work(dtos);
        long deadline = System.currentTimeMillis() + 60000;
        for (ExecutionLogDTO dto : dtos) {
            while (isRunning(dto.getId()) && System.currentTimeMillis() < deadline) {
                sleep();
            }
        }
        if (print) {
            System.out.println("== submit " + taskKey);
            for (ExecutionLogDTO dto : dtos) {
                printLog(dto.getId());
            }
            printModel(dtos.get(0).getAnalysisModel());
        }
    }

    /**
     * Submits the inputs' logs, then reads trace requests from standard input, one a line, and
     * prints the JSON each returns. All requests run on the same data, so a node printed by one can
     * be sent back in the next.
     */
    private static void review(String[] args) {
        submit(args, false);
        System.out.println("== review: init modelId summaryId measure | left nodeJson | right nodeJson"
                + " | share-details shareSummaryNodeId modelId detailId,detailId measure detailIdWhichExistSummary");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = readLine(in)) != null) {
            String[] a = line.trim().split("\\s+", 2);
            try {
                System.out.println(trace(a[0], a.length > 1 ? a[1] : ""));
            } catch (Exception e) {
                System.out.println("trace threw: " + e.getMessage());
            }
        }
    }

    private static String trace(String op, String rest) {
        String[] a = rest.split("\\s+");
        switch (op) {
            case "init":
                return PADataReviewBuilder.init(Long.valueOf(a[0]), Long.valueOf(a[1]), a[2]);
            case "left":
                return PADataReviewBuilder.leftTrace(JSON.parseObject(rest, Node.class));
            case "right":
                return PADataReviewBuilder.rightTrace(JSON.parseObject(rest, Node.class));
            case "share-details":
                List<Long> detailIds = Arrays.stream(a[2].split(",")).map(Long::valueOf).collect(Collectors.toList());
                return PADataReviewBuilder.buildShareDetailsBy(a[0], Long.valueOf(a[1]), detailIds, a[3], Long.valueOf(a[4]));
            default:
                return "unknown request: " + op;
        }
    }

    private static String readLine(BufferedReader in) {
        try {
            return in.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /** True while the log is NEW or PROCESSING, and until its result entries (written just after the status) are there. */
    private static boolean isRunning(Long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "pa_executionlog");
        String status = log.getString("status");
        return PASyncLogStatusEnum.NEW.getCodeString().equals(status) || PASyncLogStatusEnum.PROCESSING.getCodeString().equals(status)
                || log.getDynamicObjectCollection("resultentry").isEmpty();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Loads every input and returns their "executionLogs"; prints the model as loaded. */
    private static List<JSONObject> load(String[] args, boolean print) {
        List<JSONObject> logs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            JSONArray executionLogs = Loader.load(args[i]).getJSONArray("executionLogs");
            if (executionLogs != null) {
                logs.addAll(executionLogs.toJavaList(JSONObject.class));
            }
        }
        if (print && !logs.isEmpty()) {
            System.out.println("== loaded");
            printModel(logs.get(0).getLong("analysisModel"));
        }
        return logs;
    }

    /** Parsed from text: fastjson's toJavaObject cannot fill a char from "1". */
    private static ExecutionLogDTO dto(JSONObject json) {
        return JSON.parseObject(json.toJSONString(), ExecutionLogDTO.class);
    }

    /** Takes the lock as another run would; null when no key. */
    private static DLock hold(String key) {
        if (key == null) {
            return null;
        }
        DLock lock = DLock.create(key, "[FI-PA]another run");
        lock.tryLock(0);
        return lock;
    }

    /** The execution log, its result entries and its rule/adjust logs (with their adjust details). */
    private static void printLog(Long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "pa_executionlog");
        String type = log.getString("writeofftype").isEmpty() ? "" : " type " + log.getString("writeofftype");
        System.out.printf("log %d: %s%s, status %s, remark '%s', message '%s'%n", logId, log.getString("executionmode"), type,
                status(log.getString("status")), log.getString("remark"), log.getString("message"));
        for (DynamicObject row : log.getDynamicObjectCollection("resultentry")) {
            System.out.printf("  result: rule %s %d, business rule %d, %s%n", row.getString("rule_type"), row.getLong("rule_pk"),
                    row.getLong("businessrule_pk"), row.getString("result"));
        }
        for (DynamicObject row : log.getDynamicObjectCollection("adjustentry")) {
            System.out.printf("  result: adjustment %d%n", row.getLong("adjust_pk"));
        }
        QFilter byLog = new QFilter("execution_logpk", "=", logId);
        for (DynamicObject row : QueryServiceHelper.query("pa_ruleexeclog", "id,rule_type,rule_pk,status", byLog.toArray())) {
            System.out.printf("  rule log %d: rule %s %d, status %s%n", row.getLong("id"), row.getString("rule_type"),
                    row.getLong("rule_pk"), status(row.getString("status")));
        }
        for (DynamicObject row : QueryServiceHelper.query("pa_adexecutionlog", "id,adjust_pk,status", byLog.toArray())) {
            System.out.printf("  adjust log %d: adjustment %d, status %s%n", row.getLong("id"), row.getLong("adjust_pk"),
                    status(row.getString("status")));
            QFilter byAdjustLog = new QFilter("adexecution_logpk", "=", row.getLong("id"));
            for (DynamicObject detail : QueryServiceHelper.query("pa_adexecdetail", "source_pk,target_pk", byAdjustLog.toArray())) {
                System.out.printf("    adexecdetail: source %d -> target %d%n", detail.getLong("source_pk"), detail.getLong("target_pk"));
            }
        }
    }

    /** The model's M and D rows: id, dimensions, measures, then the system fields. */
    private static void printModel(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            fields.add(entry.getString("dimension.number"));
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("measure_entry")) {
            fields.add(entry.getString("measure.number"));
        }
        fields.addAll(Arrays.asList("datastatus", "del", "offstatus", "summaryid", "execparentbillid"));
        String tableNumber = model.getString("tablenumber");
        for (String entity : new String[] {PACommonConstans.buildEntityName(tableNumber), PACommonConstans.buildDetailEntityName(tableNumber)}) {
            System.out.println("  " + entity);
            printRow(fields, null);
            for (DynamicObject row : BusinessDataServiceHelper.loadFromCache(entity, null, new QFilter[0], "id").values()) {
                printRow(fields, row);
            }
        }
    }

    /** One table line; the header when row is null. Id columns take 12 characters. */
    private static void printRow(List<String> fields, DynamicObject row) {
        StringBuilder line = new StringBuilder("   ");
        for (String field : fields) {
            int width = Math.max(field.length(), field.endsWith("id") ? 12 : 4);
            line.append(' ').append(String.format("%" + width + "s", row == null ? field : row.getString(field)));
        }
        System.out.println(line);
    }

    private static String status(String code) {
        for (PASyncLogStatusEnum status : PASyncLogStatusEnum.values()) {
            if (status.getCodeString().equals(code)) {
                return status.name();
            }
        }
        return code;
    }
}
