// Stand-in for the cast helper's listener interface (obfuscated name kept).
package hj;

public interface b_2 {
    void h(int status, boolean completed);

    void u(boolean connected);

    void n(float volume);

    void l();
}
