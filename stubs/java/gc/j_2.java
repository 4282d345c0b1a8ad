// Stand-in for ExoPlayer's DataSource (obfuscated name kept): only its factory type.
package gc;

public interface j_2 {
    interface a_2 {}
}
