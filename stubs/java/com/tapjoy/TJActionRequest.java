// Stand-in for the Tapjoy SDK, which can't be had here: a purchase or reward request (this
// stand-in never makes one).
package com.tapjoy;

public interface TJActionRequest {}
