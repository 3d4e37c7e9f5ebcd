package com.renlavio.android.mobile.bebar.utils;

/**
 * Names of the group categories for the server's translation keys.
 */
public final class Categories {

    /**
     * Language i is in column i + 1 of NAMES. A new language needs a name in every row, at that
     * position.
     */
    private static final String[] LANGUAGES = {"en", "es", "de"};

    // translation key, then the name in each of LANGUAGES
    private static final String[][] NAMES = {
            {"music", "Music", "Música", "Musik"},
            {"sports", "Sports", "Deportes", "Sport"},
            {"movies", "Movies", "Cine", "Filme"},
            {"games", "Games", "Juegos", "Spiele"},
            {"food", "Food", "Comida", "Essen"},
            {"travel", "Travel", "Viajes", "Reisen"},
            {"technology", "Technology", "Tecnología", "Technik"},
            {"art", "Art", "Arte", "Kunst"},
            {"fashion", "Fashion", "Moda", "Mode"},
            {"news", "News", "Noticias", "Nachrichten"},
            {"humor", "Humor", "Humor", "Humor"},
            {"friends", "Friends", "Amigos", "Freunde"},
            {"other", "Other", "Otros", "Sonstiges"}
    };

    private Categories() {
    }

    /**
     * The name in the given language (English when the language is not known); the key itself
     * when the key is not known.
     */
    public static String getCategory(String translationKey, String languageCode) {
        // Column 1 is English. It is used when languageCode is null or not in LANGUAGES.
        int column = 1;
        for (int i = 0; i < LANGUAGES.length; i++) {
            // For example, "de" selects column 3.
            if (LANGUAGES[i].equals(languageCode)) column = i + 1;
        }
        for (String[] names : NAMES) {
            // A null key matches no row and is returned as null.
            if (names[0].equals(translationKey)) return names[column];
        }
        return translationKey;
    }
}
