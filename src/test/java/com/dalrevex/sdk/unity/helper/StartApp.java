package com.dalrevex.sdk.unity.helper;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not in the default test run): does the Unity engine's part. It starts the
 * app, then makes the calls of -Dcalls the way the game's C# makes them ("method" or
 * "method argument", separated by ";"; "AdBridge.method" for AdBridge.getInstance()), and prints
 * each return value and each message that Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    int printed = 0;

    @Test
    public void start() throws Exception {
        UnityActivity activity = AppTestBase.start();
        System.out.println("== app started");
        printMessages();
        // An unset property gives "", which splits into one empty call that is skipped. An example
        // is -Dcalls="showMsg Hi;AdBridge.showRewardAd menu".
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            int space = call.indexOf(' ');
            String name = space < 0 ? call : call.substring(0, space);
            // Everything after the first space is one argument, so "showMsg Hello there" passes
            // "Hello there".
            String argument = space < 0 ? null : call.substring(space + 1);
            Object target = activity;
            if (name.startsWith("AdBridge.")) {
                target = AdBridge.getInstance();
                name = name.substring("AdBridge.".length());
            }
            Method method = find(target.getClass(), name, argument == null ? 0 : 1);
            Object result = argument == null ? method.invoke(target) : method.invoke(target, argument);
            AppTestBase.idle();
            System.out.println("== " + call + (method.getReturnType() == void.class ? "" : " -> " + result));
            printMessages();
        }
    }

    static Method find(Class<?> type, String name, int count) {
        // The first public method with that name and count wins. The argument is always one
        // String, so a method taking another parameter type fails in invoke.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new IllegalArgumentException("no public method " + name + " with " + count + " argument(s)");
    }

    void printMessages() {
        List<String> messages = AppTestBase.unityMessages();
        // printed persists across calls, so each print shows only the messages added since the
        // last one.
        for (; printed < messages.size(); printed++) {
            System.out.println("   Unity " + messages.get(printed));
        }
    }
}
