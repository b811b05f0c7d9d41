package com.daldedex.mobox;

/**
 * types of steps
 */
enum StepType{
    Toolbar,
    /**
     * Resolved through ToolbarTarget on each call. Toolbar steps resolve their view once, when the
     * step is shown.
     */
    Action,
    Group,
    Item
}
