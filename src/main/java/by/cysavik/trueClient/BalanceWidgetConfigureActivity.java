/*
 * Configuration activity for the balance widget, with static helpers that keep one text per widget
 * under the key "appwidget_" plus its id. onCreate first reports a cancelled result, reads the
 * widget id from the launch intent and finishes if there is none. Otherwise it fills the input
 * with the stored or default text and calls saveConfig at once, so configuration completes without
 * user input. saveConfig stores the text, calls BalanceWidget.updateWidget and returns RESULT_OK
 * with the same id.
 */
package by.cysavik.trueClient;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class BalanceWidgetConfigureActivity extends Activity {
    private static final String PREFS_NAME = "by.cysavik.trueClient.BalanceWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    /**
     * Stays invalid unless the launch intent carries a widget id, in which case onCreate finishes
     * immediately.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    EditText inputField;

    final String prefKeyLogin = "SavedLogin";
    final String prefKeyPass = "SavedPass";
    /**
     * Called from BalanceWidget.onDeleted for each removed widget.
     */
    static void deletePref(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(PREF_PREFIX_KEY + appWidgetId);
        editor.apply();
    }

    /**
     * Falls back to the default widget text resource when nothing has been saved for this id.
     */
    static String loadPref(Context context, int appWidgetId) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = pref.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return context.getString(R.string.appwidget_text);
        }
    }

    static void savePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_PREFIX_KEY + appWidgetId, text);
        // apply writes asynchronously, so the method returns before the value reaches disk.
        editor.apply();
    }

    void saveConfig() {
        final Context context = BalanceWidgetConfigureActivity.this;
        String widgetText = inputField.getText().toString();
        savePref(context, widgetId, widgetText);
        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        BalanceWidget.updateWidget(context, appWidgetManager, widgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The widget host expects the same EXTRA_APPWIDGET_ID back with RESULT_OK before it keeps
        // the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveConfig();
        }
    };

    public BalanceWidgetConfigureActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set first so any early finish, such as a missing id or the back button, reports
        // cancellation and the host drops the widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.balance_widget_configure);
        inputField = findViewById(R.id.appwidget_text);
        findViewById(R.id.add_button).setOnClickListener(saveClickListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        inputField.setText(loadPref(BalanceWidgetConfigureActivity.this, widgetId));
        // Saves and finishes right away, so the form is never left waiting for the button.
        saveConfig();
    }
}
