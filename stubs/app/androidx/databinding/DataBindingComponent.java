/*
 * Stand-in for what Android's data-binding compiler generates for an app: the component interface
 * that LayoutWeatherBindingImpl takes. The app declares no binding adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
