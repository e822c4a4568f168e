package com.quasalio.androidIntent;

import android.content.Intent;

import org.apache.cordova.CordovaPlugin;

/**
 * The base of androidIntent: turns the names of Intent's constants, as the JavaScript side gives
 * them, into their values.
 */
public class Utils extends CordovaPlugin {

    /**
     * An action, category or other string constant given by its Intent field name, such as
     * "ACTION_VIEW", becomes its value ("android.intent.action.VIEW"); any other string stays.
     */
    public String getIntentValueString(String name) {
        try {
            Object value = Intent.class.getField(name).get(null);
            if (value instanceof String) {
                return (String) value;
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // not a field name: a full value
        }
        return name;
    }

    /**
     * A flag given by its Intent field name, such as "FLAG_ACTIVITY_NEW_TASK", becomes its int
     * value; an unknown name throws.
     */
    public int getIntentValue(String name) throws NoSuchFieldException, IllegalAccessException {
        return Intent.class.getField(name).getInt(null);
    }

    /**
     * An extra's key given as an Intent field name, such as "EXTRA_TEXT", becomes its value; any
     * other key stays.
     */
    public String parseExtraName(String name) {
        return getIntentValueString(name);
    }
}
