package me.dalvovex.corechatx.common.validation;

/**
 * Narrow permission-node sanity checks for config-driven gates.
 *
 * <p>Disabled config bindings use derived internal nodes. Explicit permission
 * requirements and exemptions are treated as optional operator-supplied strings.</p>
 */
public final class PermissionNodeValidator {
    private PermissionNodeValidator() {
    }

    /**
     * Returns whether the configured node is absent, blank, or consists only of allowed
     * characters without a trailing dot.
     */
    public static boolean isProbablyValid(String configuredNode) {
        // Absent or blank nodes count as valid because the requirement is optional.
        if (configuredNode == null) {
            return true;
        }
        String trimmed = configuredNode.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        // A trailing dot is rejected even though the dot is an allowed character, so
        // "corechatx.chat." fails.
        if (trimmed.endsWith(".")) {
            return false;
        }
        return trimmed.matches("[a-zA-Z0-9._-]+");
    }

    public static String disabledNode(String bindingName) {
        // Characters outside the allowed set become hyphens, so "my binding!" yields
        // "my-binding-", and a null name becomes "binding".
        String safeName = bindingName == null ? "binding" : bindingName.replaceAll("[^a-zA-Z0-9._-]", "-");
        return "corechatx.invalid-config." + safeName;
    }
}
