/*
 * Holder whose final fields pack a MethodInvocation together with two int values and a long. The
 * constructor sets each field once, and package code reads the fields directly.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.internal.MethodInvocation;

final class BODp4rcwqknc
{
  final MethodInvocation a;
  final int hc7mrBQpBBaFH;
  final long MglFPr7Ub_j;
  final int Z22al5t7aZ;
  
  BODp4rcwqknc(MethodInvocation invocation, int intValue, long longValue, int otherIntValue)
  {
    this.a = invocation;
    this.hc7mrBQpBBaFH = intValue;
    this.MglFPr7Ub_j = longValue;
    this.Z22al5t7aZ = otherIntValue;
  }
}
