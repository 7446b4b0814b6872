package android.databinding;

/** The data binding component of this app: it binds no adapters of its own. */
public interface DataBindingComponent {
}
