// Stand-in for androidx data binding's BaseObservable (runtime not served): keeps and calls property callbacks.
package androidx.databinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseObservable implements Observable {
    private final List<OnPropertyChangedCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * A callback added twice is kept and called twice here; the library's registry keeps it once.
     */
    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback c) { callbacks.add(c); }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback c) { callbacks.remove(c); }

    public void notifyChange() { notifyPropertyChanged(0); }

    public void notifyPropertyChanged(int id) { for (OnPropertyChangedCallback c : callbacks) c.onPropertyChanged(this, id); }
}
