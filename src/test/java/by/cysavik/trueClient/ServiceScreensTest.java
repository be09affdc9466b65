/*
 * Runs each card-center screen end to end under Robolectric against the service that startService
 * brings up once for the class, using Screens to open, tap, wait and read dialogs. Most tests go
 * login → PrivateOffice → tapped office row → target screen (office), then switch the Centers and
 * Monthes selectors (choose) and compare what the screen holds after each reply. Flows that need
 * an SMS confirmation read the code from the service's log (smsCode). Sums and their НДС keep a
 * one-in-six ratio throughout, e.g. 222.00 and 37.00.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static by.cysavik.trueClient.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Every screen that talks to the card center, against the service stand-in (data.txt). */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

    static final String LOGIN = "client", PASSWORD = "secret";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @BeforeClass
    public static void startService() throws Exception {
        // Starts the service only if Screens has none yet, and sets the URL property that the
        // screens read.
        service();
    }

    static Login login(String password) throws Exception {
        // Cells 0, 1 and 2 are the login field, a switch and the password field; with the switch
        // on, the next Login screen refills the login.
        Login login = open(Login.class);
        login.cells.get(0).input.setText(LOGIN);
        login.cells.get(1).switchView.setChecked(true);
        login.cells.get(2).input.setText(password);
        tap(login, "Enter");
        // Waits for the login request, so callers can read the status or follow into
        // PrivateOffice.
        settle(login);
        return login;
    }

    /** Logs in, taps the office row and waits for the screen's first reply. */
    static <T extends BaseListView> T office(String row, Class<T> type) throws Exception {
        // follow fails unless the login succeeded and started PrivateOffice.
        PrivateOffice office = follow(login(PASSWORD), PrivateOffice.class);
        tap(office, row);
        T screen = follow(office, type);
        settle(screen);
        return screen;
    }

    /** Opens a selector and picks one of its options, as a user taps them. */
    static void choose(BaseListView screen, String group, int option) throws Exception {
        int i = 0;
        while (screen.cells.get(i).type != 4 || !group.equals(screen.cells.get(i).group)) i++;
        // Draws the selector row first, so tap receives its real layout rather than an empty View.
        screen.adapter.getView(i, null, screen.listView);
        tap(screen, i);
        // Options are the rows right after the selector: with the selector at i, choose(info,
        // "Centers", 1) taps row i + 2.
        tap(screen, i + 1 + option);
        settle(screen);
    }

    static String smsCode() {
        String code = null;
        // Scans the whole log and keeps the last match, so after several SMS messages the newest
        // code wins; a code has at least four digits.
        for (String line : service.log()) {
            Matcher m = Pattern.compile("SMS to \\d+: code (\\d{4,})").matcher(line);
            if (m.find()) code = m.group(1);
        }
        assertNotNull("no SMS code in the service log", code);
        return code;
    }

    static String lastDayOfLastMonth() {
        // The first day of this month minus one day, so in March it is the last day of February,
        // leap year or not.
        return DAY.format(LocalDate.now().withDayOfMonth(1).minusDays(1));
    }

    //--------------------------- login ---------------------------

    @Test
    public void loginOpensOfficeWithBothContractsAndBlockedWarning() throws Exception {
        PrivateOffice office = follow(login(PASSWORD), PrivateOffice.class);
        // One entry per contract in login order; index 1 of responseHash is the same contract, and
        // its ContractNumber lacks the "/1" shown in the display text.
        assertArrayEquals(new String[]{"ООО \"Пример-Транс\"\nДоговор 1001", "ИП Образцов\nДоговор 2002/1"}, office.centerArray);
        assertEquals("2002", office.responseHash.get(1).get("ContractNumber"));
        // dialog() is passed as the message so that a failure prints the text actually shown.
        assertTrue(dialog(), dialog().startsWith("Внимание, обнаружены заблокированные договора"));
    }

    @Test
    public void loginRefusalsShowTheirTextAndSavedLoginRefills() throws Exception {
        // A refused login stays on the Login screen and puts the service's text into statusCell.
        assertEquals("Неверный логин или пароль.", login("wrong").statusCell.label.getText().toString());
        serviceDown();
        try {
            assertEquals("Не удалось установить соединение с сервером.",
                    login(PASSWORD).statusCell.label.getText().toString());
        } finally {
            // Runs even if the assertion fails, so later tests in the class still reach the
            // service.
            service();
        }
        // The login from the earlier attempts comes back with the switch on; the password is not
        // kept.
        Login again = open(Login.class);
        assertEquals(LOGIN, again.cells.get(0).input.getText().toString());
        assertTrue(again.cells.get(1).switchView.isChecked());
        assertEquals("", again.cells.get(2).input.getText().toString());
    }

    //--------------------------- contract screens ---------------------------

    @Test
    public void informationShowsTheChosenContract() throws Exception {
        Information info = office("Information", Information.class);
        assertEquals("190000001", info.detailCell.data.get("ContractUnn"));
        // The detail holds contract data only: the blocked flag and the login-side keys are left
        // out.
        assertFalse(info.detailCell.data.containsKey("KapschContractBlocked"));
        for (String loginField : new String[]{"ContractCenter", "ContractNumber", "ContractSubNumber", "ContractFullName", "ContractDisplay"})
            assertFalse(loginField, info.detailCell.data.containsKey(loginField));
        // Choosing center 1 reloads the detail for the second contract.
        choose(info, "Centers", 1);
        assertEquals("290000002", info.detailCell.data.get("ContractUnn"));
        // An empty field arrives as the text "anyType{}", not as an empty string.
        assertEquals("anyType{}", info.detailCell.data.get("ContractOkpo"));
    }

    @Test
    public void balanceShowsThePeriodStatusOfCenterAndMonth() throws Exception {
        Balance balance = office("Balance", Balance.class);
        // Each value is a date and an amount joined by a space.
        assertEquals(balance.currStart + " 938.00", balance.resultCell.data.get("PeriodStatusBeginDate"));
        tap(balance, balance.supportPhone);
        // supportPhone is a row title; tapping it starts a dial intent with a tel: URI.
        assertEquals("tel:+375172798798", shadowOf(balance).getNextStartedActivity().getDataString());
        choose(balance, "Monthes", 1);
        LinkedHashMap<String, String> status = balance.resultCell.data;
        // Worked check for month 1: opening 500.00 + credit 650.00 − debet 212.00 = 938.00, which
        // is both the balance on the month's last day and the current month's opening above.
        assertEquals(balance.lastStart + " 500.00", status.get("PeriodStatusBeginDate"));
        assertEquals("650.00", status.get("PeriodStatusCredit"));
        assertEquals("212.00", status.get("PeriodStatusDebet"));
        assertEquals("35.33", status.get("PeriodStatusNDSSumma"));
        assertEquals(lastDayOfLastMonth() + " 938.00", status.get("PeriodStatusEndDate"));
        // The month choice stays on 1 when the center changes, because the end date is still the
        // last day of last month.
        choose(balance, "Centers", 1);
        assertEquals(lastDayOfLastMonth() + " 62.00", balance.resultCell.data.get("PeriodStatusEndDate"));
        choose(balance, "Monthes", 0);
        status = balance.resultCell.data;
        // Center 1's closing balance for last month, 62.00, is its opening balance for this month.
        assertEquals(balance.currStart + " 62.00", status.get("PeriodStatusBeginDate"));
        assertEquals("84.00", status.get("PeriodStatusDebet"));
        // The current month runs only up to currDate.
        assertEquals(balance.currDate + " 58.00", status.get("PeriodStatusEndDate"));
    }

    @Test
    public void paymentsShowTheMonthsPaymentsAndTotal() throws Exception {
        Payments payments = office("Payments", Payments.class);
        assertEquals("101", payments.soapResolver.responseHashRaw.get(0).get("PaymentNumber"));
        assertEquals("102", payments.soapResolver.responseHashRaw.get(1).get("PaymentNumber"));
        choose(payments, "Monthes", 1);
        assertEquals(2, payments.paymentsListCell.responseHashes.size());
        // List values carry a "RIGHT@" prefix; the total line shows the bare sum.
        assertEquals("RIGHT@400.00", payments.paymentsListCell.responseHashes.get(0).get("PaymentSumma"));
        // 650.00 matches Balance's credit for the same center and month.
        assertEquals("Всего: 650.00", payments.totalCell.title);
        choose(payments, "Centers", 1);
        assertEquals("190", payments.paymentsListCell.responseHashes.get(0).get("PaymentNumber"));
        assertEquals("Всего: 60.00", payments.totalCell.title);
    }

    @Test
    public void realizationsShowRowsTotalsAndOpenTheMapOfALinkedObject() throws Exception {
        Realizations realizations = office("Realizations", Realizations.class);
        assertEquals(3, realizations.dataCell.responseHashes.size());
        // These are the same totals that Invoice shows for month 0.
        assertEquals("Всего: 222.00 НДС: 37.00", realizations.totalCell.title);

        realizations.fItemClickListener4SuperHash(2);            // АЗС №3 has no map link
        assertNull(shadowOf(realizations).getNextStartedActivity());
        // Row 0 has a map link: after the tap, getStr gives the object's title and coordinates,
        // and follow consumes the MapActivity start.
        realizations.fItemClickListener4SuperHash(0);
        follow(realizations, MapActivity.class);
        assertEquals("АЗС №12, г. Минск, ул. Примерная 1", realizations.getStr("Title4Map"));
        // Parsed and compared within 1e-9, so the number of digits in the text doesn't matter.
        assertEquals(53.9021, Double.parseDouble(realizations.getStr("Lat4Map")), 1e-9);

        choose(realizations, "Monthes", 1);
        // The same 212.00 and 35.33 as Balance's debet and НДС for month 1.
        assertEquals("Всего: 212.00 НДС: 35.33", realizations.totalCell.title);
        choose(realizations, "Centers", 1);
        assertEquals(1, realizations.dataCell.responseHashes.size());
        // Month 1 stays chosen, and center 1 has a single row there.
        assertEquals("Всего: 48.00 НДС: 8.00", realizations.totalCell.title);
    }

    @Test
    public void invoiceShowsTheFirstContractsInvoicesByMonth() throws Exception {
        Invoice invoice = office("Invoice", Invoice.class);
        // The first contract has one invoice this month, and its total equals the month-0 total in
        // Realizations.
        assertEquals(1, invoice.listCell.responseHashes.size());
        assertEquals("Всего: 222.00 НДС: 37.00", invoice.totalCell.title);
        choose(invoice, "Monthes", 1);
        assertEquals(2, invoice.listCell.responseHashes.size());
        assertEquals("Not reexposed", invoice.listCell.responseHashes.get(0).get("InvoiceRENumber"));
        assertEquals("Всего: 332.00 НДС: 55.33", invoice.totalCell.title);
    }

    //--------------------------- cards ---------------------------

    @Test
    public void cardListFiltersBySearchAndOpensEditableCards() throws Exception {
        CardList cards = office("Card List", CardList.class);
        // Seven cards, in phoneCell's order; the loop taps each one by index.
        assertEquals(7, cards.phoneCell.responseHashes.size());
        for (int i = 0; i < 7; i++) {                // conditions 2, 3, 5, 9, 10 open EditCard; CardType 3 and condition 1 don't
            cards.fItemClickListener4SuperHash(i);
            // A tap may start a request, so settle before checking; getNextStartedActivity removes
            // what it returns, so each pass sees only its own start.
            settle(cards);
            Intent next = shadowOf(cards).getNextStartedActivity();
            // Indexes 0 to 4 must start EditCard; 5 and 6 must not.
            assertEquals("card " + i, i < 5, next != null && next.getComponent().getClassName().equals(EditCard.class.getName()));
        }
        assertArrayEquals(new String[]{"375291000001"}, CardList.phones);   // flag 0x1000 only

        EditText search = cards.findViewById(R.id.search_query);
        search.setText("Сидоров");
        // The filter runs on the editor's search action, not while the text changes.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Draws row 1 before reading phoneCell's inner list, which then holds only the matching
        // card.
        cards.adapter.getView(1, null, cards.listView);
        assertEquals(1, cards.phoneCell.listView.getAdapter().getCount());
        assertEquals("7000003", ((CellItem) cards.phoneCell.listView.getAdapter().getItem(0)).data.get("CardNumber"));
    }

    @Test
    public void editCardConfirmedWithTheSmsCodeChangesTheCard() throws Exception {
        CardList cards = office("Card List", CardList.class);
        cards.fItemClickListener4SuperHash(1);       // 7000002, condition 3, no name yet
        settle(cards);
        EditCard edit = follow(cards, EditCard.class);
        edit.cells.get(1).input.setText("Петров П.П.");
        tap(edit, "Edit");
        // Waits for the Edit request before the confirm field is used.
        settle(edit);
        // A wrong code leaves the screen open with a refusal dialog, so a second Confirm can
        // follow.
        edit.confirmCell.input.setText("0000");
        tap(edit, "Confirm");
        settle(edit);
        assertEquals("Не верный СМС код. Попробуйте еще раз(ERC: 0xFFFF2).", dialog());

        // The real code, taken from the latest SMS line in the service log.
        edit.confirmCell.input.setText(smsCode());
        tap(edit, "Confirm");
        settle(edit);
        assertEquals("Карта успешно отредактирована!", dialog());
        // After success the card list reloads; this waits for that task.
        settle(cards);
        // Both the raw reply and the list's copy of row 1 show the new name.
        assertEquals("Петров П.П.", cards.soapResolver.responseHashRaw.get(1).get("CardBinding"));
        assertEquals("Петров П.П.", cards.phoneCell.responseHashes.get(1).get("CardBinding"));
    }

    //--------------------------- payment registration ---------------------------

    @Test
    public void regPaymentsRegistersWithTheSmsCodeAndRefusesDuplicatesAndBadSums() throws Exception {
        RegPayments reg = office("Register Payments", RegPayments.class);
        // Set from the screen's first reply, before any row is tapped.
        assertEquals("375291000002", RegPayments.phone);                 // the only phone with flag 0x2000
        assertEquals("BYN", RegPayments.ISOName);
        // Draws row 3 so that its input exists and carries the currency hint.
        reg.adapter.getView(3, null, reg.listView);
        assertEquals("Введите сумму(BYN)", reg.cells.get(3).input.getHint().toString());

        reg.cells.get(2).input.setText("777");
        reg.cells.get(3).input.setText("12,5 руб");
        tap(reg, "Register");
        // Text with letters and a comma fails the screen's own check, so the dialog is there
        // without waiting.
        assertEquals("Проверьте корректность введенных данных.", dialog());
        // "0" passes that check, but the service refuses it, hence the settle.
        reg.cells.get(3).input.setText("0");
        tap(reg, "Register");
        settle(reg);
        assertEquals("Неверные данные платежа.", dialog());

        reg.cells.get(3).input.setText("25.50");
        tap(reg, "Register");
        settle(reg);
        // A valid sum opens ConfPayments, which shows it with two decimals.
        ConfPayments confirm = follow(reg, ConfPayments.class);
        assertEquals("Сумма(BYN): 25.50", confirm.cells.get(3).title);
        // Row 5 takes the SMS code.
        confirm.cells.get(5).input.setText(smsCode());
        tap(confirm, "Confirm");
        settle(confirm);
        assertEquals("Платеж успешно зарегистрирован!", dialog());

        // reg's fields still hold 777 and 25.50, so the same payment is sent again and refused.
        tap(reg, "Register");
        settle(reg);
        assertEquals("Платеж уже есть в базе!", dialog());
        // The log line shows the number, the date, contract 1001 and the sum.
        assertTrue(String.join("\n", service.log()).contains("payment 777 of " + reg.currDate + " added to contract 1001: 25.50"));
    }

    //--------------------------- information by card ---------------------------

    @Test
    public void requestCardOpensSingleCardWithSummaryRealisationsAndTotals() throws Exception {
        // No login is needed: the request screen opens straight from MainActivity.
        MainActivity main = open(MainActivity.class);
        tap(main, "Information By Card");
        RequestCard request = follow(main, RequestCard.class);
        // These checks run before any request, empty contract first and then empty card, and each
        // answers at once with a dialog.
        tap(request, "Get");
        assertEquals("Введите номер договора.", dialog());
        request.cells.get(0).input.setText("1001");
        tap(request, "Get");
        assertEquals("Введите номер карты.", dialog());
        // An unknown card is reported in messageCell, not in a dialog.
        request.cells.get(2).input.setText("7999999");
        tap(request, "Get");
        settle(request);
        assertEquals("Карта 7999999 не найдена.", request.messageCell.label.getText().toString());

        request.cells.get(2).input.setText("7000001");
        tap(request, "Get");
        settle(request);
        SingleCard card = follow(request, SingleCard.class);
        // SingleCard sends its own request, so wait again.
        settle(card);
        // Row 1 holds the card's summary, a map of eight fields.
        LinkedHashMap<String, String> summary = card.cells.get(1).data;
        assertEquals(8, summary.size());
        assertEquals("Иванов И.И.", summary.get("CardBinding"));
        assertEquals("Обслуживание", summary.get("CardConditionsName"));
        assertEquals(2, card.summaryCell.responseHashes.size());
        // The first key of each realization row is its heading, which names the object.
        assertTrue(card.summaryCell.responseHashes.get(0).keySet().iterator().next().startsWith("Объект: АЗС №12"));
        assertEquals("Всего: 150.00 НДС: 25.00", card.totalCell.title);
        card.fItemClickListener4SuperHash(1);                    // АЗС №3 has no map link
        assertNull(shadowOf(card).getNextStartedActivity());
        card.fItemClickListener4SuperHash(0);
        follow(card, MapActivity.class);
        // Compared as text, unlike Lat4Map in the Realizations test.
        assertEquals("27.5618", card.getStr("Long4Map"));
        // Month 1 leaves one row, 147.00 with 24.50 НДС.
        choose(card, "Monthes", 1);
        assertEquals(1, card.summaryCell.responseHashes.size());
        assertEquals("Всего: 147.00 НДС: 24.50", card.totalCell.title);
    }
}
