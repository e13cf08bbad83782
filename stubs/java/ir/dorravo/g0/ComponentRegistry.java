// Stand-in for the analytics SDK (not part of this project): the registered SDK component, null until one is registered.
package ir.dorravo.g0;

public final class ComponentRegistry {
    public static Object metrixComponent;
}
