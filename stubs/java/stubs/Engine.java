package stubs;

/** What the engine stand-in libAdeona (stubs/adeona/Adeona.c) received: the lines that it printed. */
public final class Engine {

    private Engine() {
    }

    /** The lines that the engine stand-in printed since the last call, each ending in a newline. */
    public static native String takeReceived();
}
