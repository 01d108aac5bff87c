/*
 * Process-wide flags, set by RadioService.onCompletion, that choose the next stream address.
 */
package com.dormeno.semerkandradyo;

public class Global {
    public static boolean isSecondUrlTried;
    public static boolean isThirdUrlTried;
}
