/*
 * Holds one static, settable no-argument action that other code may invoke.
 */
package com.ralrotia.eggplant.mineTab;

public class MineTabCallbacks {
    public interface Action {
        void run();
    };
    public static Action callback;
}
