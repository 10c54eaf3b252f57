/*
 * Drives a state machine that delegates each public call to a swappable state object. It starts in
 * Um_q and moves to j_9mUsBq7Hr, Um_q or zHcM through W_G_hra6, gs1RsTwZ6 and sVEknlGxSEZ. Each of
 * those swaps the state under the shared lock, runs the new state's Z22al5t7aZ() hook and then
 * signals threads waiting on the lock's condition. Callbacks such as yeyL83e, zLCGHPOUS2R_g and
 * zaatBr9y forward to the current state under the same lock. ZoZn and INCsmoxj hand results and
 * runtime exceptions to the leO12Br_XL4rf handler as messages 1 and 2.
 */
package com.google.android.gms.common.api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

public final class Z03pfU_dvaqi9
  implements G5.j_9mUsBq7Hr, G5.yyDSjyanW
{
  // Current state object; replaced under the lock on every transition.
  @NotOnlyInitialized
  private volatile G5.eXEl1w0EQmZ ntfU7VvdUXJfs;
  /**
   * Holds one ConnectionResult per key; ___2 empties it only when the state's HwMjn7nz() returns
   * true.
   */
  final Map<coic5Mo.vOcIUkElk.f6L1<?>, ConnectionResult> ln = new HashMap();
  private final Lock a;
  private final Context gs1RsTwZ6;
  private final coic5Mo.vOcIUkElk.vOcIUkElk_2<? extends JxvpZF1z.Q, JxvpZF1z.vOcIUkElk> zLCGHPOUS2R_g;
  final Map<coic5Mo.vOcIUkElk.f6L1<?>, coic5Mo.vOcIUkElk.Q> VK;
  final Fce48ESZahYP CYMq6Q8r2PfT;
  /**
   * Starts null and is set by gs1RsTwZ6 before the state resets to Um_q.
   */
  private ConnectionResult zDnBu3iPm = null;
  final G5.nrdU5PNSSsut T1ONeOR6NWi8s;
  private final com.google.android.gms.common.Tq ZoZn;
  int rtirxoYSVOe;
  private final leO12Br_XL4rf INCsmoxj;
  final I_12I.Tq JSiWjCRix;
  final Map<coic5Mo.vOcIUkElk<?>, Boolean> WQwe2q;
  private final Condition W_G_hra6;
  
  public Z03pfU_dvaqi9(Context context, Fce48ESZahYP owner, Lock lock, Looper looper, com.google.android.gms.common.Tq common, Map<coic5Mo.vOcIUkElk.f6L1<?>, coic5Mo.vOcIUkElk.Q> clientMap, I_12I.Tq settings, Map<coic5Mo.vOcIUkElk<?>, Boolean> apiMap, coic5Mo.vOcIUkElk.vOcIUkElk_2<? extends JxvpZF1z.Q, JxvpZF1z.vOcIUkElk> builder, ArrayList<G5.Wexfoq6os_> callbacks, G5.nrdU5PNSSsut listener)
  {
    this.gs1RsTwZ6 = context;
    this.a = lock;
    this.ZoZn = common;
    this.VK = clientMap;
    this.JSiWjCRix = settings;
    this.WQwe2q = apiMap;
    this.zLCGHPOUS2R_g = builder;
    this.CYMq6Q8r2PfT = owner;
    this.T1ONeOR6NWi8s = listener;
    // Each callback's a(this) runs while the handler, condition and state fields are still null.
    int size = callbacks.size();
    int i = 0;
    while (i < size)
    {
      callbacks.get(i).a(this);
      i += 1;
    }
    this.INCsmoxj = new leO12Br_XL4rf(this, looper);
    this.W_G_hra6 = lock.newCondition();
    // Starts in Um_q, the same state that gs1RsTwZ6 returns to.
    this.ntfU7VvdUXJfs = new Um_q(this);
  }
  
  /**
   * Static accessors that expose the lock and the current state to other classes in the package.
   */
  static Lock mvr6XNe5(Z03pfU_dvaqi9 instance)
  {
    return instance.a;
  }
  
  static G5.eXEl1w0EQmZ zABcaUfo(Z03pfU_dvaqi9 instance)
  {
    return instance.ntfU7VvdUXJfs;
  }
  
  @Override
  public final void F0p(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args)
  {
    // Nested client dumps get the prefix plus two spaces, so a prefix of two spaces becomes four;
    // String.valueOf turns a null prefix into "null".
    String innerPrefix = String.valueOf(prefix).concat("  ");
    writer.append(prefix).append("mState=").println(this.ntfU7VvdUXJfs);
    Iterator<coic5Mo.vOcIUkElk<?>> iterator = this.WQwe2q.keySet().iterator();
    while (iterator.hasNext())
    {
      coic5Mo.vOcIUkElk<?> key = iterator.next();
      writer.append(prefix).append(key.Z22al5t7aZ()).println(":");
      // Looks up the client by the api's hc7mrBQpBBaFH() key, passes it through I_12I.C3ft.F0p,
      // then dumps it with the indented prefix.
      I_12I.C3ft.F0p(this.VK.get(key.hc7mrBQpBBaFH())).zABcaUfo(innerPrefix, descriptor, writer, args);
    }
  }
  
  @Override
  public final void Gm4Ez2VnnSwHC()
  {
    // Only the zHcM state acts on this call; in any other state it does nothing.
    if ((this.ntfU7VvdUXJfs instanceof zHcM)) {
      ((zHcM)this.ntfU7VvdUXJfs).zaatBr9y();
    }
  }
  
  @Override
  public final <A extends coic5Mo.vOcIUkElk.Tq, T extends Tq<? extends coic5Mo.E_2, A>> T HwMjn7nz(T call)
  {
    // yeyL83e() runs on the call before any state sees it, here and in Z22al5t7aZ.
    call.yeyL83e();
    // Returns the state's result, whereas Z22al5t7aZ always returns the argument it was given.
    return this.ntfU7VvdUXJfs.X4_7p3Qvx5(call);
  }
  
  final void INCsmoxj(RuntimeException exception)
  {
    // Message code 2 carries the exception to the handler's looper; ZoZn uses code 1 for es8rt1CZ8
    // results.
    Message message = this.INCsmoxj.obtainMessage(2, exception);
    this.INCsmoxj.sendMessage(message);
  }
  
  @Override
  public final void MglFPr7Ub_j()
  {
    this.ntfU7VvdUXJfs.hc7mrBQpBBaFH();
  }
  
  final void W_G_hra6()
  {
    this.a.lock();
    try
    {
      // The new state is installed before its Z22al5t7aZ() hook runs, and waiters are signalled
      // last so they wake to the new state. Holding the lock keeps forwarded callbacks from
      // interleaving with the switch.
      this.ntfU7VvdUXJfs = new j_9mUsBq7Hr(this, this.JSiWjCRix, this.WQwe2q, this.ZoZn, this.zLCGHPOUS2R_g, this.a, this.gs1RsTwZ6);
      this.ntfU7VvdUXJfs.Z22al5t7aZ();
      this.W_G_hra6.signalAll();
      return;
    }
    finally
    {
      this.a.unlock();
    }
  }
  
  @Override
  public final void X4_7p3Qvx5() {}
  
  @Override
  public final <A extends coic5Mo.vOcIUkElk.Tq, R extends coic5Mo.E_2, T extends Tq<R, A>> T Z22al5t7aZ(T call)
  {
    call.yeyL83e();
    this.ntfU7VvdUXJfs.xa3UZ3P(call);
    return call;
  }
  
  final void ZoZn(es8rt1CZ8 result)
  {
    Message message = this.INCsmoxj.obtainMessage(1, result);
    this.INCsmoxj.sendMessage(message);
  }
  
  @Override
  public final void ___2()
  {
    if (this.ntfU7VvdUXJfs.HwMjn7nz()) {
      this.ln.clear();
    }
  }
  
  @Override
  public final boolean a()
  {
    // a() is true exactly in the j_9mUsBq7Hr state, and xa3UZ3P() exactly in zHcM.
    return this.ntfU7VvdUXJfs instanceof j_9mUsBq7Hr;
  }
  
  final void gs1RsTwZ6(ConnectionResult result)
  {
    this.a.lock();
    try
    {
      this.zDnBu3iPm = result;
      this.ntfU7VvdUXJfs = new Um_q(this);
      this.ntfU7VvdUXJfs.Z22al5t7aZ();
      this.W_G_hra6.signalAll();
      return;
    }
    finally
    {
      this.a.unlock();
    }
  }
  
  @Override
  public final boolean hc7mrBQpBBaFH(G5.Cec cec)
  {
    // Returns false whatever Cec is passed.
    return false;
  }
  
  final void sVEknlGxSEZ()
  {
    this.a.lock();
    try
    {
      // Calls the owner's rtirxoYSVOe() first, still holding the lock, before entering zHcM.
      this.CYMq6Q8r2PfT.rtirxoYSVOe();
      this.ntfU7VvdUXJfs = new zHcM(this);
      this.ntfU7VvdUXJfs.Z22al5t7aZ();
      this.W_G_hra6.signalAll();
      return;
    }
    finally
    {
      this.a.unlock();
    }
  }
  
  @Override
  public final boolean xa3UZ3P()
  {
    return this.ntfU7VvdUXJfs instanceof zHcM;
  }
  
  @Override
  public final void yeyL83e(Bundle bundle)
  {
    // Forwards to the current state only while holding the lock, so the callback never runs during
    // a state switch.
    this.a.lock();
    try
    {
      this.ntfU7VvdUXJfs.a(bundle);
      return;
    }
    finally
    {
      this.a.unlock();
    }
  }
  
  @Override
  public final void zLCGHPOUS2R_g(ConnectionResult result, coic5Mo.vOcIUkElk<?> api, boolean flag)
  {
    this.a.lock();
    try
    {
      this.ntfU7VvdUXJfs.Gm4Ez2VnnSwHC(result, api, flag);
      return;
    }
    finally
    {
      this.a.unlock();
    }
  }
  
  @Override
  public final void zaatBr9y(int cause)
  {
    this.a.lock();
    try
    {
      this.ntfU7VvdUXJfs.MglFPr7Ub_j(cause);
      return;
    }
    finally
    {
      this.a.unlock();
    }
  }
}
