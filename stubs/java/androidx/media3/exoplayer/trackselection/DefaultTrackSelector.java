/* Stand-in for media3's track selector (media3 is not served here): holds its parameters. */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

public class DefaultTrackSelector {
    private Parameters parameters = new Parameters(true);

    public DefaultTrackSelector(Context context) {
    }

    public Parameters.Builder buildUponParameters() {
        return new Parameters.Builder(parameters);
    }

    public void setParameters(Parameters.Builder builder) {
        parameters = builder.build();
    }

    /**
     * This holds only one parameter, whereas media3's Parameters carry many more and its selector
     * applies them to choose tracks.
     */
    public static final class Parameters {
        public final boolean exceedRendererCapabilitiesIfNecessary;

        Parameters(boolean exceed) {
            exceedRendererCapabilitiesIfNecessary = exceed;
        }

        public static final class Builder {
            private boolean exceed;

            Builder(Parameters from) {
                exceed = from.exceedRendererCapabilitiesIfNecessary;
            }

            public Builder setExceedRendererCapabilitiesIfNecessary(boolean value) {
                exceed = value;
                return this;
            }

            public Parameters build() {
                return new Parameters(exceed);
            }
        }
    }
}
