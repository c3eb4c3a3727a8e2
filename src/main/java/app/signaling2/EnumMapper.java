/*
 * Builds two-way maps between an enum's constants and their names lower-cased under Locale.US,
 * which ControlHeader uses to store constants as JSON strings. Both directions pass null through
 * unchanged and throw IllegalArgumentException for a value with no mapping.
 */
package app.signaling2;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Generic enum mapping class between enum constants and their lower-case names. This class
 * is intended as private helper.
 *
 */
final class EnumMapper<T extends Enum<T>> {

    private final Map<String, T> nameToValue = new HashMap<>();

    private final Map<T, String> valueToName;

    public EnumMapper(final Class<T> type) {
        valueToName = new EnumMap<>(type);
        for (final T e : type.getEnumConstants()) {
            final String name = e.name().toLowerCase(Locale.US);
            nameToValue.put(name, e);
            valueToName.put(e, name);
        }
    }

    public T fromName(final String name) {
        // Lookup is exact, so "request" maps to REQUEST but "REQUEST" fails. Only a non-null name
        // with no match is an error.
        final T value = (name == null) ? null : nameToValue.get(name);

        if ((name != null) && (value == null)) {
            throw new IllegalArgumentException(
                    "Could not map <" + name + "> to any enum in the list " + nameToValue.keySet());
        }

        return value;
    }

    public String toName(final T value) {
        final String name = (value == null) ? null : valueToName.get(value);

        if ((value != null) && (name == null)) {
            throw new IllegalArgumentException(
                    "Could not map <" + value + "> to any enum in the list " + valueToName.keySet());
        }

        return name;
    }
}
