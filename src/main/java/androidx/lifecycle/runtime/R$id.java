/*
 * Declares a single integer id constant for use by other code.
 */
package androidx.lifecycle.runtime;

public final class R$id {
  public static final int view_tree_lifecycle_owner = 2131362371;
}
