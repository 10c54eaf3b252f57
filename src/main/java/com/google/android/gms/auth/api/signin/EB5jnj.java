/*
 * Orders Scope objects by comparing their INCsmoxj() values with compareTo; arguments that are not
 * Scope instances throw ClassCastException.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

final class EB5jnj
  implements Comparator
{
  @Override
  public final int compare(Object first, Object second)
  {
    return ((Scope)first).INCsmoxj().compareTo(((Scope)second).INCsmoxj());
  }
}
