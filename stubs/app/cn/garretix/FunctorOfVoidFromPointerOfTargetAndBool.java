// Stand-in for the native AR engine's FunctorOfVoidFromPointerOfTargetAndBool (only the members the app calls).
package cn.garretix;

/** Callback told whether loading or unloading a target worked. */
public interface FunctorOfVoidFromPointerOfTargetAndBool {
    void invoke(Target target, boolean status);
}
