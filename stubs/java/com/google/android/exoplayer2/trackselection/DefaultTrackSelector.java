// Stand-in for ExoPlayer's DefaultTrackSelector: holds parameters (a preferred text language).
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

public class DefaultTrackSelector {
    private Parameters params = new Parameters(null);

    /**
     * Both arguments are ignored, and the parameters hold only a preferred text language.
     */
    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {}

    public ParametersBuilder buildUponParameters() { return new ParametersBuilder(params.lang); }

    public void setParameters(Parameters parameters) { params = parameters; }

    public static class Parameters {
        final String lang;

        Parameters(String lang) { this.lang = lang; }
    }

    public static class ParametersBuilder {
        private String lang;

        ParametersBuilder(String lang) { this.lang = lang; }

        public ParametersBuilder setPreferredTextLanguage(String language) { lang = language; return this; }

        public Parameters build() { return new Parameters(lang); }
    }
}
