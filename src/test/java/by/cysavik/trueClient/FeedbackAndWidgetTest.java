/*
 * Drives the feedback screen and the balance widget against local HTTP services and checks what
 * reaches the user: dialog texts, widget text views, stored preferences and the update alarm. The
 * Screens helpers start or stop the service and open and tap screens. serviceThatOnlyLogsIn adds a
 * JDK HttpServer and points the client at it through the system property. Widget text is read
 * through Robolectric's widget manager after waiting for it to fill in.
 */
package by.cysavik.trueClient;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static by.cysavik.trueClient.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndWidgetTest {

    static final String LOGIN = "client", PASSWORD = "secret";

    @Test
    public void recallSendsTheMessageAndThanks() throws Exception {
        service();
        Recall recall = open(Recall.class);
        // The "&" must be escaped in the request body, and the log check shows it arrived intact.
        recall.messageCell.input.setText("Спасибо & удобно +375 #1");
        tap(recall, "Send");
        assertEquals("Спасибо, Ваш отзыв принят!", waitDialog());
        assertTrue(Screens.service.log().contains("support message: Спасибо & удобно +375 #1"));
    }

    @Test
    public void recallWithTheServiceDownShowsTheNetworkError() throws Exception {
        serviceDown();
        Recall recall = open(Recall.class);
        recall.messageCell.input.setText("test");
        tap(recall, "Send");
        // The dialog carries the translated network-error text.
        assertEquals("Не удалось установить соединение с сервером.", waitDialog());
    }

    static String widgetText(int id) throws InterruptedException {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Waits until the widget's view exists and its main text is non-empty; the result joins
        // both text views with "|".
        waitUntil(() -> manager.getViewFor(id) != null
                && ((TextView) manager.getViewFor(id).findViewById(R.id.appwidget_text)).getText().length() > 0);
        return ((TextView) manager.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString()
                + "|" + ((TextView) manager.getViewFor(id).findViewById(R.id.textViewHUI)).getText();
    }

    static int placeWidget() {
        // Each call adds a new widget instance and returns its id.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(BalanceWidget.class, R.layout.balance_widget);
    }

    static void saveLogin(String login, String password) {
        // commit writes synchronously, so the new credentials are stored before the next widget is
        // placed.
        RuntimeEnvironment.getApplication().getSharedPreferences("by.cysavik.client", Context.MODE_PRIVATE).edit()
                .putString("SavedLogin", login).putString("SavedPass", password).commit();
    }

    @Test
    public void widgetShowsEachContractsBalance() throws Exception {
        service();
        saveLogin(LOGIN, PASSWORD);
        String text = widgetText(placeWidget());
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        // One line per contract: "Договор", the number with "/sub" when there is one, and the
        // balance. The second view carries the date of the day the test runs.
        assertEquals("Договор 1001 1166.50\nДоговор 2002/1 58.00\n|Баланс на " + today, text);
        saveLogin("fleet", PASSWORD);                // its contract has no sub-number at all
        assertEquals("Договор 3003 20.00\n|Баланс на " + today, widgetText(placeWidget()));
    }

    /** A service that logs in with contract 1001 and answers every other operation with an error. */
    static void serviceThatOnlyLogsIn() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // The login request is recognised by its opening "<Login " element; every other
            // operation gets Status "Error" and no rows.
            boolean login = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("<Login ");
            // Unprefixed elements are enough because call's parser matches local names. The login
            // row has an empty ContractSubNumber.
            byte[] reply = ("<Envelope><Body><Response><Status>" + (login ? "OK" : "Error") + "</Status><Rows>"
                    + (login ? "<Row><ContractCenter>1</ContractCenter><ContractNumber>1001</ContractNumber><ContractSubNumber/></Row>" : "")
                    + "</Rows></Response></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        server.start();
        System.setProperty("trueClient.serviceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Test
    public void widgetAsksForCredentialsOrTellsOfNoConnection() throws Exception {
        saveLogin("", "");
        // Empty saved credentials give the prompt text.
        assertTrue(widgetText(placeWidget()).startsWith("Для работы виджета необходимо сохранить логин и пароль"));
        serviceDown();
        saveLogin(LOGIN, PASSWORD);
        assertTrue(widgetText(placeWidget()).startsWith("Нет связи с сервером."));
        service();
        // A successful update comes first, so the widget has balances from that service to keep.
        widgetText(placeWidget());
        serviceThatOnlyLogsIn();                     // the balance fetch fails after a good login
        String text = widgetText(placeWidget());
        // After a good login but a failed balance fetch, the no-connection text shows together
        // with the balances from the earlier update.
        assertTrue(text, text.startsWith("Нет связи с сервером.") && text.contains("Договор 2002/1 58.00"));
    }

    @Test
    public void widgetConfigurationLifecycleAndUpdateAlarm() {
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        BalanceWidgetConfigureActivity activity = open(BalanceWidgetConfigureActivity.class, configure);
        // The configure activity accepts at once, echoes widget id 7 and records that id in the
        // widget's preferences.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("by.cysavik.trueClient.BalanceWidget", 0).contains("appwidget_7"));

        BalanceWidget widget = new BalanceWidget();
        // Deleting the widget removes its stored entry.
        widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertFalse(app.getSharedPreferences("by.cysavik.trueClient.BalanceWidget", 0).contains("appwidget_7"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // Enabling schedules a repeating update every 15000 ms, and disabling cancels it.
        assertEquals(15000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
