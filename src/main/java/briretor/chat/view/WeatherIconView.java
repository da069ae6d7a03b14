/*
 * A TextView that draws weather glyphs from a bundled icon font, plus static lookups that turn a
 * short icon code into glyph text and into a localized description. Both lookups accept the same
 * codes. Several codes share a glyph or a string, and a null or unknown code yields null text or
 * resource id 0.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import briretor.chat.R;

public class WeatherIconView extends TextView {

    public WeatherIconView(Context context) {
        this(context, null);
    }

    public WeatherIconView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public WeatherIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The icon font is loaded from assets on every construction and skipped in layout
        // previews.
        if (!isInEditMode()) {
            final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/WeatherIcons-Regular.ttf");
            setTypeface(typeface);
        }
    }

    public static String getIconText(String icon) {
        if (icon == null) return null;
        // Codes must match exactly, including case. For example, "02d", "03d" and "04d" all share
        // one glyph.
        switch (icon) {
            case "01d":
                return "\uf00d";
            case "02d":
            case "03d":
            case "04d":
                return "\uf002";
            case "09d":
                return "\uf018";
            case "10d":
                return "\uf01a";
            case "11d":
                return "\uf01d";
            case "13d":
                return "\uf01b";
            case "50d":
                return "\uf014";
            case "01n":
                return "\uf07a";
            case "02n":
            case "03n":
            case "10n":
                return "\uf024";
            case "04n":
                return "\uf002";
            case "09n":
                return "\uf018";
            case "11n":
                return "\uf01d";
            case "13n":
                return "\uf01b";
            case "50n":
                return "\uf07a";
        }
        // For an unknown code, null is passed on by setIcon to setText, leaving the view with no
        // text.
        return null;
    }

    public static int getLocalizedWeatherString(String icon) {
        // Returns 0 instead of a resource id for a null or unknown code, so callers must check
        // before resolving it.
        if (icon == null) return 0;
        switch (icon) {
            case "01d":
                return R.string.weather_clear;
            case "02d":
            case "03d":
                return R.string.weather_few;
            case "04d":
                return R.string.weather_broken;
            case "09d":
                return R.string.weather_shower;
            case "10d":
                return R.string.weather_rain;
            case "11d":
                return R.string.weather_tstorm;
            case "13d":
                return R.string.weather_snow;
            case "50d":
                return R.string.weather_mist;
            case "01n":
                return R.string.weather_moon;
            case "02n":
            case "03n":
                return R.string.weather_few_night;
            case "04n":
                return R.string.weather_broken;
            case "09n":
                return R.string.weather_shower;
            case "10n":
                return R.string.weather_rain_night;
            case "11n":
                return R.string.weather_tstorm;
            case "13n":
                return R.string.weather_snow;
            case "50n":
                return R.string.weather_mist;
        }
        return 0;
    }

    public static String getLocalizedWeatherString(Context context, String icon) {
        if (context == null || icon == null) return null;
        final int resId = getLocalizedWeatherString(icon);
        // The 0 from the overload above becomes null here, so getString is never called with an
        // invalid id.
        return resId != 0 ? context.getString(resId) : null;
    }

    public void setIcon(String icon) {
        // The text shows as an icon only because the constructor set the icon font.
        setText(getIconText(icon));
    }

}
