/*
 * Resolves the locale tag used for messages from a query value or an Accept-Language header.
 * Blank or unreadable input gives the default tag.
 */
package soltenix.interfaces.i18n;

import java.util.Locale;

/** Locale tag resolution for Workbench requests. */
public final class LocaleResolver {
    public static final String DEFAULT_LOCALE = "en-US";

    private LocaleResolver() {
    }

    /** "ko_kr" gives "ko-KR"; null, blank or "%%" give the default. */
    public static String resolve(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            return DEFAULT_LOCALE;
        }
        String candidate = tag.trim().replace('_', '-');
        if (!candidate.matches("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*")) {
            return DEFAULT_LOCALE;
        }
        Locale locale = Locale.forLanguageTag(candidate);
        String resolved = locale.toLanguageTag();
        return locale.getLanguage().isEmpty() || "und".equals(resolved) ? DEFAULT_LOCALE : resolved;
    }

    /**
     * Picks the entry with the highest q value, the first one on ties; "*" and q=0 entries are
     * skipped. "fr;q=0.5, ko-KR;q=0.9" gives "ko-KR".
     */
    public static String resolveAcceptLanguage(String header) {
        if (header == null || header.trim().isEmpty()) {
            return DEFAULT_LOCALE;
        }
        String best = null;
        double bestQuality = 0;
        for (String entry : header.split(",")) {
            String[] parts = entry.trim().split(";");
            String tag = parts[0].trim();
            double quality = 1.0;
            for (int i = 1; i < parts.length; i++) {
                String parameter = parts[i].trim();
                if (parameter.startsWith("q=")) {
                    try {
                        quality = Double.parseDouble(parameter.substring(2).trim());
                    } catch (NumberFormatException e) {
                        quality = 0;
                    }
                }
            }
            if (tag.isEmpty() || "*".equals(tag) || quality <= bestQuality) {
                continue;
            }
            String resolved = resolve(tag);
            if (!DEFAULT_LOCALE.equals(resolved) || tag.equalsIgnoreCase(DEFAULT_LOCALE)) {
                best = resolved;
                bestQuality = quality;
            }
        }
        return best == null ? DEFAULT_LOCALE : best;
    }
}
