// Stand-in for ExoPlayer's DefaultTrackSelector (obfuscated name kept): holds parameters (a preferred text language).
package ec;

import android.content.Context;

public class f_2 {
    private Parameters params = new Parameters(null);

    public f_2(Context c, a_2.b_2 f) {}

    public ParametersBuilder o() { return new ParametersBuilder(params.lang); }

    public void M(Parameters p) { params = p; }

    public static class Parameters {
        final String lang;

        Parameters(String lang) { this.lang = lang; }
    }

    public static class ParametersBuilder {
        private String lang;

        ParametersBuilder(String lang) { this.lang = lang; }

        public ParametersBuilder j(String l) { lang = l; return this; }

        public Parameters a() { return new Parameters(lang); }
    }
}
