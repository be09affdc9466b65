/*
 * Menu shown after a successful login. It checks that Login produced a center list, warns when
 * loginResponse reports blocked contracts, and lists eight cells whose titles processList maps to
 * activity intents built once in onCreate. Each tap reuses the same Intent object.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class PrivateOffice extends BaseListView {
    Intent informationIntent, balanceIntent, cardListIntent,
            paymentsIntent, regPaymentsIntent, realizationsIntent,
            invoiceIntent, recallIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Проверка наличия списка центров.
        if (Login.centersR == null) {
            showMessageDialog("Не удалось получить список центров(ERC: 0x4F01).", Toast.LENGTH_LONG, true);
            return;
        }

        // Устанавливаем заголовок.
        bSetTitle(R.string.title_office);

        // Проверяем на блокировку
        if(loginResponse != null) {
            if (loginResponse.blocked) {
                showMessageDialog("Внимание, обнаружены заблокированные договора. Убедительная просьба проверить статус своих бортовых устройств перед поездкой!", Toast.LENGTH_LONG, false);
            }
        } else {
            Log.d(getTitle().toString(),  "loginRezult null");
        }

        // Создаем ячейки строк лейаута.
        initCells();

        string2Cells("Information", 1, true);
        string2Cells("Balance", 1, true);
        string2Cells("Card List", 1, true);
        string2Cells("Payments", 1, true);
        string2Cells("Register Payments", 1, true);
        string2Cells("Realizations", 1, true);
        string2Cells("Invoice", 1, true);
        string2Cells("Recall", 1, true);
        cells2List();

        // Each target gets its own Intent, created once per activity and reused for every tap.
        informationIntent = new Intent(this, Information.class);
        balanceIntent = new Intent(this, Balance.class);
        cardListIntent = new Intent(this, CardList.class);
        paymentsIntent = new Intent(this, Payments.class);
        regPaymentsIntent = new Intent(this, RegPayments.class);
        realizationsIntent = new Intent(this, Realizations.class);
        invoiceIntent = new Intent(this, Invoice.class);
        recallIntent = new Intent(this, Recall.class);
    }
    @Override
    public void processList(int position) {
        Intent toStart = null;
        // No default branch: a title that matches no case leaves toStart null, and the tap is
        // ignored.
        switch (cells.get(position).title) {
            case "Information":
                toStart = informationIntent;
                break;
            case "Balance":
                toStart = balanceIntent;
                break;
            case "Card List":
                toStart = cardListIntent;
                break;
            case "Payments":
                toStart = paymentsIntent;
                break;
            case "Register Payments":
                toStart = regPaymentsIntent;
                break;
            case "Realizations":
                toStart = realizationsIntent;
                break;
            case "Invoice":
                toStart = invoiceIntent;
                break;
            case "Recall":
                toStart = recallIntent;
                break;
        }
        if(toStart == null)
            return;
        startActivity(toStart);
    }
}
