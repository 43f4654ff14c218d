// Stand-in for the host platform: multi-language texts; here every text is its own translation.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
