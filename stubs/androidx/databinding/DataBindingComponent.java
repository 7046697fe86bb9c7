// Stands for androidx.databinding.DataBindingComponent (databinding-runtime, not served): the holder of binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
