package soltenix.interfaces.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocaleResolverTest {
    @Test
    void resolvesTagsAndFallsBackOnBlankOrUnreadableInput() {
        assertEquals("ko-KR", LocaleResolver.resolve("ko_kr"));
        assertEquals("en-US", LocaleResolver.resolve("  "));
        assertEquals("en-US", LocaleResolver.resolve("%%"));
    }

    @Test
    void picksTheHighestQualityAcceptLanguageEntry() {
        assertEquals("ko-KR", LocaleResolver.resolveAcceptLanguage("fr;q=0.5, ko-KR;q=0.9, *;q=1"));
        assertEquals("fr", LocaleResolver.resolveAcceptLanguage("fr, ko-KR"));
        assertEquals("en-US", LocaleResolver.resolveAcceptLanguage("de;q=0"));
        assertEquals("en-US", LocaleResolver.resolveAcceptLanguage(null));
    }
}
