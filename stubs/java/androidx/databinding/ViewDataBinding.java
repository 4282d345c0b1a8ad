// Stand-in for androidx data binding's ViewDataBinding (runtime not served; no bindings are generated).
package androidx.databinding;

public abstract class ViewDataBinding {}
