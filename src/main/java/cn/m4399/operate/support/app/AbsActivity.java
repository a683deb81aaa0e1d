/*
 * Lets one generic host activity show any fragment. Starter writes the fragment's class name, an
 * optional theme and the arguments into the intent. onCreate reads them back, applies the theme
 * and adds the fragment over the content view. The whole intent extras bundle becomes the
 * fragment's arguments, so the host's own keys travel along with them.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * An activity that hosts one fragment, named with its arguments by the intent that
 * {@link #with(Activity, Class)} builds.
 */
public abstract class AbsActivity extends FragmentActivity {
    private static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    private static final String KEY_THEME = "AbsActivity.KEY_THEME";

    public static Starter with(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Starter(activity, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window is built.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            // Fragment.instantiate needs the named class to have a public no-argument constructor.
            Fragment fragment = Fragment.instantiate(this,
                    getIntent().getStringExtra(KEY_FRAGMENT), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }

    /** Builds the intent of a hosting activity; its extras become the fragment's arguments. */
    public static class Starter {
        private final Activity activity;
        private final Intent intent;
        /**
         * Arguments are gathered here and merged into the intent only in start, so extra calls may
         * come in any order relative to the other calls.
         */
        private final Bundle args = new Bundle();

        Starter(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.intent = new Intent(activity, activityClass);
        }

        public Starter fragment(Class<?> fragmentClass) {
            // fragment must be called before start, because onCreate has no other source for the
            // class name.
            intent.putExtra(KEY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public Starter extra(String key, String value) {
            args.putString(key, value);
            return this;
        }

        public Starter extra(String key, int value) {
            args.putInt(key, value);
            return this;
        }

        public Starter theme(int themeRes) {
            // onCreate treats a theme id of 0 as no theme.
            intent.putExtra(KEY_THEME, themeRes);
            return this;
        }

        public void start() {
            activity.startActivity(intent.putExtras(args));
        }
    }
}
