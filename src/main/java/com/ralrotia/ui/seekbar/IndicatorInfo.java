/*
 * Plain holder for an indicator's label, position and min/max flags; toString prints the text and
 * the flags but not the position.
 */
package com.ralrotia.ui.seekbar;

public class IndicatorInfo {
    public String indicatorText;
    public float position;
    public boolean isMin;
    public boolean isMax;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("indicatorText: ").append(this.indicatorText).append(" ,isMin: ").append(this.isMin).append(" ,isMax: ").append(this.isMax);
        return sb.toString();
    }


}
