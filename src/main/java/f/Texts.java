package f;

/**
 * Text helpers.
 */
public final class Texts {
    private Texts() {
    }

    /**
     * Joins the parts in order, with nothing between them.
     */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
