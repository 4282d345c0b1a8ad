// Stand-in for ExoPlayer's Player interface and its event listener (obfuscated names kept).
package ia;

public interface s1_2 {
    g2_2 z();

    void r(boolean playWhenReady);

    void I(long positionMs);

    void B(a_2 l);

    void b(a_2 l);

    interface a_2 {
        default void F(g2_2 timeline, Object manifest, int reason) {}

        default void M(boolean playWhenReady, int state) {}

        default void T(lb.v0_2 groups, ec.k_2 selections) {}

        default void e(q1_2 p) {}

        default void g(w_2 error) {}

        default void i(boolean loading) {}

        default void j(int reason) {}
    }
}
