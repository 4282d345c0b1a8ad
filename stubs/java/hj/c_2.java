// Stand-in for the cast helper (obfuscated name kept): no cast device is ever present.
package hj;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    private static final List<a_2> listeners = new ArrayList<>();

    public static boolean w() { return false; }

    public static boolean z() { return false; }

    public static void d(a_2 l) { listeners.add(l); }

    public static void H(a_2 l) { listeners.remove(l); }

    public static boolean B() { return false; }

    public static boolean t(String url, boolean b) { return false; }

    public static boolean s(String url) { return false; }

    public static void F() {}

    public static void I(int ms) {}

    public static int l() { return 0; }

    public static int j() { return 0; }

    public static int p() { return 1; }

    public static Status q() { return () -> 0; }

    public static boolean f(int capability) { return false; }

    public interface Status {
        int g();
    }
}
