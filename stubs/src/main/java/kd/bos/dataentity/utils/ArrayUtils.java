package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform (kd.bos): array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
