/*
 * Home-screen widget showing balances for every contract of the saved account. Enabling the first
 * instance starts a repeating alarm that broadcasts ACTION_UPDATE_ALL back to this provider every
 * 15 seconds. onReceive turns that broadcast into onUpdate for every widget id, and onUpdate
 * starts one ThreadExtension per widget. Each task reads the saved login and password, logs in,
 * fetches the current month's status for each contract and writes balance, error or login-needed
 * text into the widget. Disabling the last instance cancels the alarm, and deleting instances
 * removes their per-widget preferences.
 */
package by.cysavik.trueClient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class BalanceWidget extends AppWidgetProvider {
    /**
     * Used both to build the alarm's PendingIntent and to filter in onReceive; scheduleUpdates and
     * cancelUpdates build identical intents so the cancel matches the scheduled alarm.
     */
    final String ACTION_UPDATE_ALL = "update_all_widgets";
    /**
     * Static, so every widget and task shares them. They stay null until the first update that
     * reads every contract and keep the last such result between runs, which the error text reuses.
     */
    static String balanceText;
    static String lastSessionText;

    /**
     * Only logs; the widget's views are actually set by ThreadExtension.onPostExecute.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        BaseListView.Log.d("MYBalanceWidget", "Update");
    }

    void scheduleUpdates(Context ctx, int intervalMillis) {
        Intent i = new Intent(ctx, BalanceWidget.class);
        i.setAction(ACTION_UPDATE_ALL);
        // Request code 0 and the same action make this the same PendingIntent that cancelUpdates
        // later matches.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device; the first broadcast fires immediately and then
        // repeats every intervalMillis.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), intervalMillis, pi);
    }

    void cancelUpdates(Context ctx) {
        Intent i = new Intent(ctx, BalanceWidget.class);
        i.setAction(ACTION_UPDATE_ALL);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId: appWidgetIds) {
            BalanceWidgetConfigureActivity.deletePref(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        BaseListView.Log.d("MYBalanceWidget", "onDisabled");
        super.onDisabled(context);
        cancelUpdates(context);
    }

    @Override
    public void onEnabled(Context context) {
        BaseListView.Log.d("MYBalanceWidget", "onEnabled");
        super.onEnabled(context);
        // 15000 ms, the 15 seconds that the widget's status texts mention.
        scheduleUpdates(context, 15000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseListView.Log.d("MYBalanceWidget", "onReceive: " + intent.getAction());
        super.onReceive(context, intent);
        // super.onReceive still dispatches the standard widget broadcasts; the custom action is
        // handled here by collecting every widget id of this provider.
        if (intent.getAction().equalsIgnoreCase(ACTION_UPDATE_ALL)) {
            ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            onUpdate(context, awm, awm.getAppWidgetIds(cn));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);

            // One task per widget, each doing its own login and fetch, so three widgets cause
            // three logins on each tick.
            ThreadExtension threadExt = new ThreadExtension();
            threadExt.context = context;
            threadExt.widgetId = appWidgetId;
            threadExt.appWidgetManager = appWidgetManager;
            threadExt.execute();
        }
    }

    /**
     * doInBackground runs on a worker thread and sets the flags and static texts; onPostExecute
     * runs on the main thread and turns them into widget views.
     */
    static class ThreadExtension extends AsyncTask<Object, Object, Object> {
        final String logTag = "UPDATE_THREAD";

        final String prefKeyLogin = "SavedLogin";
        final String prefKeyPass = "SavedPass";
        Context context;
        int widgetId;
        AppWidgetManager appWidgetManager;
        /**
         * Each run sets one outcome: needSaveLogin when credentials are missing,
         * errorOnCallResolver when login or any contract fetch fails.
         */
        boolean needSaveLogin;
        String login, password;
        boolean errorOnCallResolver;
        boolean finished = false;

        void log(String message) { BaseListView.Log.d(logTag, message); }
        /**
         * Reads the app's own preferences file; a missing key yields an empty string, which
         * doInBackground treats as credentials not saved.
         */
        String getPref(Context context, String key) {
            SharedPreferences sp = context.getSharedPreferences("by.cysavik.client", Context.MODE_PRIVATE);
            return sp.getString(key, "");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            log("Start");
            login = getPref(context, prefKeyLogin);
            password = getPref(context, prefKeyPass);

            log("login: " + login);
            log("password: " + (password.equals("") ? "" : "***"));

            needSaveLogin = false;
            // Both values must be non-empty; otherwise no network call is made and the widget asks
            // for saved credentials.
            if(!login.equals("") && !password.equals("")) {
                errorOnCallResolver = false;
                SOAPResolver soapResolver = new SOAPResolver();
                soapResolver.loginAndCheckBlocked(login, password);
                log("resolver status: " + soapResolver.status);
                if(soapResolver.status.equals("OK") && soapResolver.responseHash != null) {
                    // Built apart and published whole, so another task's onPostExecute never
                    // reads a half-built text.
                    String balance = "", lastSession = "";

                    // One period request per contract returned by the login call.
                    for(int i = 0; i < soapResolver.responseHash.size(); i ++) {
                        log("Iteration : " + i);
                        String
                                contractCenter = soapResolver.responseHash.get(i).get("ContractCenter"),
                                contractNumber = soapResolver.responseHash.get(i).get("ContractNumber"),
                                contractSubNumber = soapResolver.responseHash.get(i).get("ContractSubNumber");

                        if (contractSubNumber == null) contractSubNumber = "";
                        if(contractSubNumber.equals("anyType{}")) {
                            contractSubNumber = "";
                        }

                        log("center: " + contractCenter);
                        log("number: " + contractNumber);
                        log("subNumber: " + contractSubNumber);

                        Calendar currentDate = Calendar.getInstance();
                        int currentMonth = currentDate.get(Calendar.MONTH);
                        int currentYear = currentDate.get(Calendar.YEAR);

                        // Calendar.MONTH is zero-based, so 1 is added and zero-padded: MONTH 8
                        // gives "01.09." followed by the year, the first day of the current month.
                        String beginDate = "01." + String.format("%02d", currentMonth + 1) + "." + String.valueOf(currentYear);
                        SOAPResolver periodResolver = new SOAPResolver();
                        periodResolver.fetchContractPeriodStatus(
                                contractCenter,
                                contractNumber,
                                contractSubNumber,
                                beginDate
                        );

                        log("resolver status: " + periodResolver.status);
                        if(!periodResolver.status.equals("OK") || periodResolver.responseHash == null) {
                            // Stops at the first failing contract and reports the error with the
                            // last complete result.
                            errorOnCallResolver = true;
                            break;
                        }
                        // Overwritten on every contract, so the last contract's end date is the
                        // one shown.
                        lastSession = periodResolver.endDateText;
                        // Each contract adds its display name and HTML sum followed by a line
                        // break.
                        balance += soapResolver.responseHash.get(i).get("ContractDisplay") + " " + periodResolver.endSummaHtml + "<br>";
                        log("balance:" + balance);
                    }
                    if(!errorOnCallResolver) {
                        balanceText = balance;
                        lastSessionText = lastSession;
                    }
                }
                else {
                    // Reached when the login status is not "OK" or no contract list came back.
                    errorOnCallResolver = true;
                    log("errorOnCallResolver: " + errorOnCallResolver);
                }
            }
            else {
                needSaveLogin = true;
                log("needSavePasOrLog: " + needSaveLogin);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            log("onPostExecute");
            BalanceWidgetConfigureActivity.loadPref(context, widgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.balance_widget);
            boolean callAppWidgetUpdate = false;

            // Later blocks overwrite these texts: the error block replaces both, and the
            // login-needed block replaces the balance text.
            if(balanceText != null) {
                views.setTextViewText(R.id.textViewHUI, Html.fromHtml(lastSessionText));
                views.setTextViewText(R.id.appwidget_text, Html.fromHtml(balanceText));
                callAppWidgetUpdate = true;
            }

            if(errorOnCallResolver) {
                views.setTextViewText(R.id.textViewHUI, context.getString(R.string.appwidget_text));
                String text = "Нет связи с сервером. Изменения отображаются каждые 15 секунд.";
                if(balanceText != null) {
                    // The error text keeps the last successful result when one exists.
                    text += "<p>Последний успешный сеанс: <p>" + lastSessionText + "<p>" + balanceText;
                }
                views.setTextViewText(R.id.appwidget_text, Html.fromHtml(text));
                callAppWidgetUpdate = true;
            }

            if(needSaveLogin) {
                views.setTextViewText(R.id.appwidget_text, Html.fromHtml("Для работы виджета необходимо сохранить логин и пароль в приложении Автокарта. Изменения отображаются каждые 15 секунд."));
                callAppWidgetUpdate = true;
            }

            // The widget is left unchanged when none of the three cases set a text.
            if(callAppWidgetUpdate) {
                log("call updateAppWidget");
                appWidgetManager.updateAppWidget(widgetId, views);
            }

            finished = true;
        }
    }
}
