package com.velleto.listener;

import java.util.List;

public interface BarCodeListener {
  /**
   * 条码扫描结果
   *
   * @param state
   *        扫描状态，成功或失败
   * @param message
   *        扫描成功则返回扫描到的条码数据，否则返回错误信息
   */
  public void onResult(int state, String message, List<String> datas);

}
