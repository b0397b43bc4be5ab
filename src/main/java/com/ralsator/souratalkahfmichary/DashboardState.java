package com.ralsator.souratalkahfmichary;

/**
 * The dashboard grid's position, kept for the dashboard that a configuration change creates.
 */
public class DashboardState {
    /** True when position is to be shown again by the next dashboard. */
    public static boolean restored;
    /** The first grid position shown. */
    public static int position;
}
