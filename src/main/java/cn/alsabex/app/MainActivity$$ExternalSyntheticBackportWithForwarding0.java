/*
 * Declares an empty final class that holds no state and defines no behavior.
 */
package cn.alsabex.app;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {
}
