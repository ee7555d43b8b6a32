/*
 * Maps integer component codes to the route names used by callers and reports which codes are
 * publishing editors (moment and video); the methods take the raw int type, not the enum constant.
 */
package com.tapsdk.moment;

public enum MomentComponent {
    COMMON(0),
    MOMENT(1),
    VIDEO(2),
    USER(3),
    SCENE(4);

    public final int type;

    MomentComponent(int value) {
        type = value;
    }

    public static String toComponent(int value) {
        if (value == MOMENT.type) {
            return "moment-editor";
        }

        if (value == VIDEO.type) {
            return "video-editor";
        }

        if (value == USER.type) {
            return "user";
        }

        if (value == SCENE.type) {
            return "entry";
        }

        // COMMON (0) and any unmatched code fall through to an empty string.
        return "";
    }

    public static boolean isPublish(int value) {
        return value == VIDEO.type || value == MOMENT.type;
    }
}
