package com.velleto.listener;

public interface PowerListener {

  /**
   * 读取成功
   *
   * @param data
   */
  void onSuccess(String data);

  /**
   * 读取失败
   *
   *
   * @param message
   */
  void onFail(int code, String message);
}
