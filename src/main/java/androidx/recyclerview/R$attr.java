/*
 * Declares a single integer attribute constant for use by other code.
 */
package androidx.recyclerview;

public final class R$attr {
  public static final int recyclerViewStyle = 2130969343;
}
