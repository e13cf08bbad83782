// Stand-in for the analytics SDK (not part of this project): the SDK's entry class, whose name the crash helper compares.
package ir.dorravo;

public final class Metrix {
}
