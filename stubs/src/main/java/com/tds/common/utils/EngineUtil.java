package com.tds.common.utils;

/** Small stand-in replacement for the engine detection helper of the outside shared library com.tds.common. */
public class EngineUtil {

    public static boolean isUnity() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer", false, EngineUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
