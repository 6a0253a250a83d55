/*
 * Base activity that applies a saved language choice to the context it attaches, so subclasses
 * render with that locale. In attachBaseContext it reads the stored preference and, when one is
 * set, builds a configuration for that locale by the route the running API level supports. It then
 * hands a wrapped context to the superclass.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

@SuppressLint("Registered")
public class BaseLocaleActivity extends AppCompatActivity {
    private String tag = "BaseActivity";

    @Override
    protected void attachBaseContext(Context context) {
        String language = UiUtils.getPreferenceString(context,"changeLanguage");

        // A null or empty preference means no override, so the context is attached unchanged.
        if(language == null || language.isEmpty()){
            super.attachBaseContext(context);
        } else {
            Locale newLocale = new Locale(language);

            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();

            // API 24 and up set a locale list and also make it the process default. Below API 17
            // the shared Resources are changed in place. API 17 to 23 create a new configuration
            // context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(newLocale);
                LocaleList localeList = new LocaleList(newLocale);
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);
                context = context.createConfigurationContext(configuration);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.locale = newLocale;
                resources.updateConfiguration(configuration,resources.getDisplayMetrics());
            } else {
                configuration.setLocale(newLocale);
                context = context.createConfigurationContext(configuration);
            }
            // Both branches pass a context to super, which the activity then uses for resource
            // lookups.
            super.attachBaseContext(new ContextWrapper(context));

        }
    }
}
