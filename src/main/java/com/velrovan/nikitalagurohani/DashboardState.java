/*
 * The fields are static, so their values are shared by every screen in the process.
 */
package com.velrovan.nikitalagurohani;

/**
 * Dashboard state kept across screens: whether the open detail screen is to be detached, and
 * the item position to restore.
 */
public class DashboardState {

    public static boolean detachCurrentDetail;

    public static int restoredPosition;
}
