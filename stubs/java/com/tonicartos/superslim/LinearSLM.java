// Stand-in for the SuperSLiM library (com.tonicartos.superslim), which no Maven registry serves.
// Written from this app's callers only: SearchAdapter passes LinearSLM.ID to
// LayoutManager.LayoutParams.setSlm.
package com.tonicartos.superslim;

/**
 * Marks a section as laid out as a plain vertical list.
 */
public class LinearSLM {
    public static final int ID = 1;
}
