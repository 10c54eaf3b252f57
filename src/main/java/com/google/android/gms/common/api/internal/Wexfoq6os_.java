/*
 * Callback whose a() posts a new T15KTHqj wrapping this object through
 * f6L1.INCsmoxj(client.rtirxoYSVOe), so that work does not run inline.
 */
package com.google.android.gms.common.api.internal;

final class Wexfoq6os_
  implements com.google.android.gms.common.internal.Tq.OE5Gk_
{
  final yyDSjyanW a;
  
  Wexfoq6os_(yyDSjyanW client)
  {
    this.a = client;
  }
  
  @Override
  public final void a()
  {
    f6L1.INCsmoxj(this.a.rtirxoYSVOe).post(new T15KTHqj(this));
  }
}
