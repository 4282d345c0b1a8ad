// Stand-in for the cast helper's listener interface.
package cast;

public interface CastListener {
    void onStatusChanged(int status, boolean completed);

    void onConnectionChanged(boolean connected);

    void onVolumeChanged(float volume);

    void onError();
}
