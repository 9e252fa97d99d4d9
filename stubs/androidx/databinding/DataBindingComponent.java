// Stand-in for the Android data-binding runtime (androidx.databinding): DataBindingComponent, the
// (here empty) holder of binding-adapter instances passed through to the bindings.
package androidx.databinding;

public interface DataBindingComponent {
}
