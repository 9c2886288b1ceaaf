package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host platform (kd.bos): calls a service of another application. No other
 * application runs here: the call is logged and null returned.
 */
public final class DispatchServiceHelper {

    private static final Log logger = LogFactory.getLog(DispatchServiceHelper.class);

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        logger.info(String.format("invokeBizService %s/%s/%s.%s%s: no such application here, returns null",
                cloud, app, service, method, Arrays.toString(params)));
        return null;
    }
}
