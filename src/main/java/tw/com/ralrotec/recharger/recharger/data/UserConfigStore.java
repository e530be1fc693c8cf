package tw.com.ralrotec.recharger.recharger.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The numbers sent before, oldest first and each once, kept in the app's SharedPreferences as one
 * value with a line per number, so they survive a restart of the app.
 */
public class UserConfigStore
{
    private static final String KEY = "numbers";
    private SharedPreferences preferences;

    public UserConfigStore(Context context)
    {
        preferences = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
    }

    public void addValue(String value)
    {
        ArrayList<String> values = getAllValues();
        if (!values.contains(value)) {
            values.add(value);
            save(values);
        }
    }

    public void removeValue(String value)
    {
        ArrayList<String> values = getAllValues();
        if (values.remove(value))
            save(values);
    }

    public ArrayList<String> getAllValues()
    {
        String stored = preferences.getString(KEY, "");
        if (stored.isEmpty())
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(stored.split("\n")));
    }

    private void save(ArrayList<String> values)
    {
        preferences.edit().putString(KEY, TextUtils.join("\n", values)).apply();
    }
}
