/*
 * Enum of two plain constants, ACTIVITY and SHORTCUT, with no members.
 */
package minun.zte.axon30.myos_power_toys.shortcut_widget;

public enum ShortcutWidgetType {
    ACTIVITY,
    SHORTCUT
}
