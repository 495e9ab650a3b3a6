package com.norvarel.game.words.ui.runtime;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the runtime's page fragments: typed reads of the arguments, which hold String or typed
 * values, and the time of the last resume.
 */
public abstract class QBaseFragment extends Fragment {

    /**
     * When the page was last resumed (elapsedRealtime).
     */
    protected long lastResumeTime;

    @Override
    public void onResume() {
        super.onResume();
        lastResumeTime = SystemClock.elapsedRealtime();
    }

    protected abstract String getPageTitle();

    /**
     * A launch parameter of the fragment from its arguments or, failing those, from its
     * activity's intent; as text, or null when it is not given.
     */
    public static String getParam(Fragment fragment, String key) {
        Object value = null;
        Bundle args = fragment.getArguments();
        if (args != null && args.containsKey(key)) {
            value = args.get(key);
        } else {
            FragmentActivity activity = fragment.getActivity();
            Bundle extras = activity == null || activity.getIntent() == null ? null : activity.getIntent().getExtras();
            if (extras != null) {
                value = extras.get(key);
            }
        }
        return value == null ? null : String.valueOf(value);
    }

    protected String getStringArgument(String key) {
        Object value = getArgument(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * An int argument, or an argument that is the text of an int.
     */
    protected int getIntArgument(String key, int defaultValue) {
        Object value = getArgument(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A boolean argument, or the text "true"/"false" ("1"/"0").
     */
    protected boolean getBooleanArgument(String key, boolean defaultValue) {
        Object value = getArgument(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return false;
            }
        }
        return defaultValue;
    }

    private Object getArgument(String key) {
        Bundle args = getArguments();
        return args == null ? null : args.get(key);
    }
}
