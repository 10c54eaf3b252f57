/*
 * Holds a volatile value of type L and a volatile vOcIUkElk key, which pairs a value with a name
 * string; a() drops both references.
 */
package com.google.android.gms.common.api.internal;

public final class EB5jnj<L>
{
  private volatile L a;
  private volatile vOcIUkElk<L> hc7mrBQpBBaFH;
  
  /**
   * Sets both fields to null; because the fields are volatile, threads that read them afterwards
   * see the cleared values.
   */
  public final void a()
  {
    this.a = null;
    this.hc7mrBQpBBaFH = null;
  }
  
  public static final class vOcIUkElk<L>
  {
    private L a;
    private String hc7mrBQpBBaFH;
    
    // Same instance (by identity) and same name string.
    @Override
    public final boolean equals(Object other)
    {
      if (this == other) {
        return true;
      }
      if (!(other instanceof vOcIUkElk)) {
        return false;
      }
      other = (vOcIUkElk)other;
      return (this.a == ((vOcIUkElk)other).a) && (this.hc7mrBQpBBaFH.equals(((vOcIUkElk)other).hc7mrBQpBBaFH));
    }
    
    @Override
    public final int hashCode()
    {
      // Takes the identity hash of a so the hash agrees with equals, which compares a by
      // reference; both methods throw NullPointerException if hc7mrBQpBBaFH is null.
      return System.identityHashCode(this.a) * 31 + this.hc7mrBQpBBaFH.hashCode();
    }
  }
}
