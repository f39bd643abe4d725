/*
 * Single-method callback receiving an integer state and a text info.
 */
package com.velleto.listener;

public interface DeviceListener {
  public void onResult(int state, String info);
}
