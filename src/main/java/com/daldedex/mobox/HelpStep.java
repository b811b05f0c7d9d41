/*
 * Holds one tour step: which part of the screen to target, the view id, the text shown, and an x
 * position override (0 means none).
 */
package com.daldedex.mobox;

class HelpStep{
        public StepType type;
        public int viewId;
        public String text;
        public int offsetX;

        public HelpStep(StepType type, int viewId, String text, int offsetX) {
                this.type = type;
                this.viewId = viewId;
                this.text = text;
                this.offsetX = offsetX;
        }
}
