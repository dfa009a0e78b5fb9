/*
 * Lets callers switch a list adapter into totals mode and ask whether it is on.
 */
package com.galberio.sappasportlog.views.adapters;

public interface ITotalsListAdapter {
    void setTotalMode(boolean isTotalMode);  public boolean isTotalsMode();
}
