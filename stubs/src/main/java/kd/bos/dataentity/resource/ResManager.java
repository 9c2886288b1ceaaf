package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform (kd.bos): resource texts. There are no language packs, so the
 * given text comes back as it is, placeholders kept.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
