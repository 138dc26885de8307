/*
 * Supplies the JCPrinter for the current connection through its single getter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

/**
 * 给 PrintManager 提供当前连接的打印机。
 */
public interface PrinterProvider {
    JCPrinter get();
}
