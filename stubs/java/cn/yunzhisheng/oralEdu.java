/*
 * Stand-in for the oral-evaluation engine's native entry class (no native library). Rule: it holds
 * no session of its own, so stop() has nothing to end and does nothing; evaluations run through
 * the SDK's IOralEvalSDK, whose stop() ends them.
 */
package cn.yunzhisheng;

public final class oralEdu {
    private oralEdu() {
    }

    public static void stop() {
    }
}
