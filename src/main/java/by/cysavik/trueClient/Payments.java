/*
 * Lists payments for one contract over the current or previous month. onCreate needs centerArray
 * and responseHash from login, builds a center picker, a month picker, a list cell and a total
 * line, then starts a fetch. Each fetch reads the selected center's row in beforeThread, calls
 * fetchContractPayments on the worker, and in afterThread fills the list and total or retries.
 * retryCount is static and is reset to maxRetries before every user-started fetch.
 */
package by.cysavik.trueClient;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;

public class Payments extends BaseListView {
    CellItem paymentsListCell, totalCell;
    String centerCode, contractNumber, subContractNumber;
    String beginDate, endDate;

    static int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Проверка наличия списка центров.
        if (centerArray == null) {
            showMessageDialog("Не верный список центров, необходима повторная авторизация(ERC: 0x0FF8).", Toast.LENGTH_LONG, true);
            // Returning before initCells leaves the screen without cells.
            return;
        }
        if (responseHash == null) {
            showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x0FF9).", Toast.LENGTH_LONG, true);
            return;
        }

        // Устанавливаем заголовок.
        bSetTitle(R.string.title_payments);
        // Очистим массив для ListCells, которые возьмем из ListView для рабочего массива.
        initCells();
        // Первыми новыми идут интересующие нас центры.
        string2Cells(centerArray[0], centerArray, "Centers");
        // Кнопки для отображения Поступлений за этот и прошлый месяц
        string2Cells(monthes[0], monthes, "Monthes");

        int height = computeListHeight(0.4);

        // Starts with an empty map; rows are attached in afterThread.
        string2Cells0(new LinkedHashMap<>());
        paymentsListCell = getLastCell();
        paymentsListCell.setHeight(height);

        string2Cells("");
        totalCell = getLastCell();

        cells2List();

        // The first fetch covers the current month.
        beginDate = currStart;
        endDate = currEnd;

        retryCount = maxRetries;
        execThread();
    }

    @Override
    public void processList(int position) {
        if((cells.get(position).group == "Centers") && (cells.get(position).type != 4)) {
            retryCount = maxRetries;
            execThread();
        }
        if((cells.get(position).group == "Monthes") && (cells.get(position).type != 4)) {
            //Выбираем месяц
            if(cells.get(position).FineID() == 0 ) {
                beginDate = currStart;
                endDate = currEnd;
            } else {
                beginDate = lastStart;
                endDate = lastEnd;
            }
            Log.d("Payments", "beginDate: " + beginDate);
            Log.d("Payments", "endDate: " + endDate);
            retryCount = maxRetries;
            threadTask.cancel(false);
            execThread();
        }
    }

    @Override
    public void beforeThread() {
        enableProgress(true);

        // The selected index picks the matching row, because Login built the center labels in row
        // order: the second center gives id 1 and row 1.
        int id = cells.get(0).parent.FineID();
        Log.d("Payments", "id: " + id);
        centerCode = responseHash.get(id).get("ContractCenter");
        contractNumber = responseHash.get(id).get("ContractNumber");
        subContractNumber = responseHash.get(id).get("ContractSubNumber");
        if(subContractNumber == null) subContractNumber = "";
        // A missing sub-number, or the text anyType{}, is sent as an empty string.
        if(subContractNumber.equals("anyType{}")) subContractNumber = "";
    }

    @Override
    public void onThread(Void... voids) {
        soapResolver = new SOAPResolver();
        if(subContractNumber.equals("anyType{}")) subContractNumber = "";
        pendingText = soapResolver.fetchContractPayments(centerCode, contractNumber, subContractNumber, beginDate, endDate);
    }

    @Override
    public void afterThread(Void... voids) {
        enableProgress(false);
        // Cleared first so a failed attempt shows no stale rows or total.
        paymentsListCell.responseHashes = null;
        totalCell.title = "";

        if (soapResolver.responseHash != null) {
            // Если все получили, меняем хэш на пришедший
            paymentsListCell.responseHashes = soapResolver.responseHash;
            // Обновим надпись общей суммы.
            totalCell.title = String.format(Locale.US, "Всего: %.2f", soapResolver.totalSumma);
            totalCell.label.setText(totalCell.title);
            totalCell.label.setTypeface(null, Typeface.BOLD);
        } else {
            // Не дождались
            if (retryCount-- > 0) {
                execThread();
            } else {
            showMessageDialog("Приложение не получает ответов от сервера(ERC: 0x3FE5).", Toast.LENGTH_LONG, true);
            }
        }
        paymentsListCell.layout = null;
        adapter.notifyDataSetChanged();
    }
}
