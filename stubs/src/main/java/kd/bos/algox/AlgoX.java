package kd.bos.algox;

/**
 * Stand-in for the host platform (kd.bos): entry point of data-flow jobs.
 */
public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name, String description) {
        return new JobSession(name);
    }
}
