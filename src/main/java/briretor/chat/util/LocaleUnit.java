/*
 * Chooses a temperature unit from a locale's country code and converts kelvin readings into it.
 * The US, LR and MM codes get Fahrenheit; every other code, including an empty one, gets Celsius.
 */
package briretor.chat.util;

import java.util.Locale;

public abstract class LocaleUnit {

    public static final LocaleUnit IMPERIAL = new ImperialUnit();

    public static final LocaleUnit METRIC = new MetricUnit();

    public static LocaleUnit getDefault() {
        return getFrom(Locale.getDefault());
    }

    public static LocaleUnit getFrom(Locale locale) {
        switch (locale.getCountry()) {
            case "US":
            case "LR":
            case "MM": {
                return IMPERIAL;
            }
            default: {
                return METRIC;
            }
        }
    }

    public abstract float fromKelvin(float kelvin);

    public abstract String getString(float kelvin);

    private static class MetricUnit extends LocaleUnit {
        @Override
        public String getString(float kelvin) {
            // Example: 300 K gives 26.85, shown as "26.9°C"; the default locale decides the
            // decimal separator.
            return String.format("%.1f°C", fromKelvin(kelvin));
        }

        @Override
        public float fromKelvin(float kelvin) {
            return kelvin - 273.15f;
        }
    }

    private static class ImperialUnit extends LocaleUnit {

        @Override
        public float fromKelvin(float kelvin) {
            // Example: 300 × 1.8 − 459.67 = 80.33, shown as "80.3°F".
            return kelvin * 1.8f - 459.67f;
        }

        @Override
        public String getString(float kelvin) {
            return String.format("%.1f°F", fromKelvin(kelvin));
        }
    }
}
