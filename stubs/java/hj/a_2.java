// Stand-in for the cast helper's listener wrapper (obfuscated name kept): holds the listener.
package hj;

public class a_2 {
    final b_2 listener;

    public a_2(b_2 listener) { this.listener = listener; }
}
