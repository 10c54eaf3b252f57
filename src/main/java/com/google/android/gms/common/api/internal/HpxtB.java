/*
 * Base for operations that carry a fixed int from construction. Subclasses supply hooks to run
 * against a client, accept a Cec with a flag, report a Status and report an exception. The static
 * helper turns a RemoteException into a Status.
 */
package com.google.android.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class HpxtB
{
  public final int a;
  
  public HpxtB(int value)
  {
    this.a = value;
  }
  
  // Wraps a remote failure in a status with code 19.
  static Status xa3UZ3P(RemoteException exception)
  {
    String simpleName = exception.getClass().getSimpleName();
    String message = exception.getLocalizedMessage();
    // For example, a DeadObjectException with no message gives "DeadObjectException: null",
    // because concatenation renders the null message as "null".
    return new Status(19, simpleName + ": " + message);
  }
  
  public abstract void MglFPr7Ub_j(yyDSjyanW<?> client)
    throws DeadObjectException;
  
  public abstract void Z22al5t7aZ(Cec cec, boolean flag);
  
  public abstract void a(Status status);
  
  public abstract void hc7mrBQpBBaFH(Exception exception);
}
