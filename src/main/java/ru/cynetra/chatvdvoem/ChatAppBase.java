/*
 * Application base class holding one constant flag, fixed at false.
 */
package ru.cynetra.chatvdvoem;

import android.app.Application;

public class ChatAppBase extends Application {
    public static final boolean HUAWEI = false;
}
