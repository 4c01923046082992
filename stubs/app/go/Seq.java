/*
 * Stand-in for go.Seq, the runtime that gomobile ships with a bound Go library. The real one loads
 * the native library and keeps Java and Go objects alive across the boundary; here it only keeps
 * the reference counts of the proxies the bound classes register, so the bindings compile and run
 * against the Go core stand-in.
 */
package go;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** A Java object that stands for a Go object under a reference number. */
    public interface Proxy { int incRefnum(); }

    private static final Map<Integer, Integer> counts = new HashMap<>();
    private static Context context;

    private Seq() {}

    /** Called by every bound package before its first native call; nothing to load here. */
    public static void touch() {}

    public static synchronized void setContext(Context value) { context = value; }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) { counts.merge(refnum, 1, Integer::sum); }

    public static synchronized void incGoRef(int refnum, Proxy proxy) { counts.merge(refnum, 1, Integer::sum); }
}
