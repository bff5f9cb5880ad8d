package ai.resourcepack.punishments.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations written compactly ("7d", "12h", "30m").
 * Months and years are calendar-free approximations (30 and 365 days).
 */
public final class Durations {

    /** Sentinel for a permanent punishment. */
    public static final long PERMANENT = -1L;

    private static final Pattern PART = Pattern.compile("(\\d+)(mo|y|w|d|h|m|s)");
    /**
     * WHOLE checks that the whole token is made only of number-unit pairs, and PART then reads
     * them one at a time. "mo" comes before "m" in the alternation, so "2mo" is read as months.
     */
    private static final Pattern WHOLE = Pattern.compile("((\\d+)(mo|y|w|d|h|m|s))+");

    private Durations() {
    }

    /** True for anything written like a duration, including "perm"/"forever"/"never". */
    public static boolean isDuration(String token) {
        String t = token.toLowerCase(Locale.ROOT);
        return isPermanent(t) || WHOLE.matcher(t).matches();
    }

    public static boolean isPermanent(String token) {
        String t = token.toLowerCase(Locale.ROOT);
        return t.equals("perm") || t.equals("permanent") || t.equals("forever") || t.equals("never");
    }

    /** @return the length in milliseconds, {@link #PERMANENT}, or 0 when nothing parsed. */
    public static long parse(String token) {
        String t = token.toLowerCase(Locale.ROOT).trim();
        if (isPermanent(t)) {
            return PERMANENT;
        }
        if (!WHOLE.matcher(t).matches()) {
            // Tokens that are not durations parse to 0, which is different from PERMANENT (-1).
            // Callers use isDuration first to tell them apart.
            return 0L;
        }
        Matcher m = PART.matcher(t);
        long total = 0;
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            long unit = switch (m.group(2)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                case "w" -> 604_800_000L;
                case "mo" -> 2_592_000_000L;   // 30 days
                case "y" -> 31_536_000_000L;   // 365 days
                default -> 1_000L;
            };
            // Parts add up: "1d12h" gives 86,400,000 + 43,200,000 = 129,600,000 ms. Very large
            // counts can overflow the long with no error.
            total += n * unit;
        }
        return total;
    }

    /**
     * Renders a length in up to two of its largest units. There is no month unit,
     * so a month reads as "30d".
     */
    public static String format(long millis, String permanentWord) {
        // PERMANENT and any other negative value are shown as the given word.
        if (millis < 0) return permanentWord;
        // Anything under a second is shown as 1s. Zero also reads "1s", not "0s".
        long s = Math.max(1, millis / 1000);
        long y = s / 31_536_000; s %= 31_536_000;
        long d = s / 86_400; s %= 86_400;
        long h = s / 3_600; s %= 3_600;
        long m = s / 60; s %= 60;

        StringBuilder out = new StringBuilder();
        if (y > 0) out.append(y).append("y ");
        if (d > 0) out.append(d).append("d ");
        // Hours are left out once years are shown, and minutes once years or days are. For
        // example, 90,061,000 ms (1d 1h 1m 1s) reads "1d 1h".
        if (h > 0 && y == 0) out.append(h).append("h ");
        if (m > 0 && y == 0 && d == 0) out.append(m).append("m ");
        if (out.isEmpty()) out.append(s).append("s ");
        return out.toString().trim();
    }
}
