package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host platform (kd.bos): loggers that write to stderr.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        private StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable t) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        @Override
        public void info(String msg) {
            if (Boolean.getBoolean("kd.log.info")) {
                write("INFO", msg, null);
            }
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
