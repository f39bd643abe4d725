/*
 * Empty interface with no methods, so implementing it requires nothing.
 */
package com.velleto.listener;

public interface QRCodeListener {
}
