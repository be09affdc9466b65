/*
 * Shows one contract's period status as a list screen. onCreate builds cells for a center
 * selector, a month selector, an empty result cell and a support-info block, then starts a
 * background fetch. The base class's thread hooks cooperate through the fields here: beforeThread
 * reads the selected center's contract fields from responseHash, onThread makes the SOAP call, and
 * afterThread puts the first response row into the result cell or retries. Picking a center or
 * month in processList resets the retry budget, cancels the running task and fetches again, and
 * tapping the phone cell opens the dialer.
 */
package by.cysavik.trueClient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class Balance extends BaseListView {
    /**
     * Static, so it is shared by every instance of this screen; it is reset to maxRetries before
     * each fetch the user starts and decremented by each failed response in afterThread.
     */
    static int retryCount;

    /**
     * beforeThread fills the three contract fields from the selected center's entry in
     * responseHash, and onThread reads them; beginDate starts as currStart and is switched by the
     * month selection.
     */
    String
            contractCenter,
            contractNumber,
            contractSubNumber,
            beginDate;

    /**
     * Display height in the base class's units minus 216, so a display of 1000 gives a result cell
     * 784 high.
     */
    int cellHeight;

    /**
     * Taken as cells.get(2), so it is the cell whose data afterThread replaces after each fetch.
     */
    CellItem resultCell;

    String
            infoTextFirst = "Информацию о текущем статусе бортового устройства Вы можете получить, " +
                    "позвонив на Инфолинию BelToll по телефону",
            infoTextSecond = "или обратившись в пункт обслуживания BelToll.",
            supportPhone = "+375172798798";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both checks stop before any cell is built, so the screen stays empty behind the dialog.
        if(centerArray == null) {
            showMessageDialog("Не верный список центров, необходима повторная авторизация(ERC: 0x0FF0).",
                    Toast.LENGTH_LONG, true);
            return;
        }

        if(responseHash == null) {
            showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x0FF1).",
                    Toast.LENGTH_LONG, true);
            return;
        }

        bSetTitle(R.string.title_balance);

        initCells();
        // resultCell is read as cells.get(2) below, so reordering these calls or inserting one
        // before them changes which cell receives the fetch result.
        string2Cells(centerArray[0], centerArray, "Centers");
        string2Cells(monthes[0], monthes, "Monthes");
        string2Cells(new LinkedHashMap<String, String>());

        string2Cells(infoTextFirst);
        // processList matches this cell by its title to open the dialer.
        string2Cells(supportPhone, 1);
        string2Cells(infoTextSecond);
        // Fixed before cells2List so the list is built with the result cell's height already set.
        resultCell = cells.get(2);
        resultCell.setHeight((cellHeight = getDispHeightInPP() - 216));
        cells2List();

        beginDate = currStart;

        // The budget must be set before execThread, because afterThread decrements it on each
        // failed response.
        retryCount = maxRetries;
        execThread();
    }

    @Override
    public void onThread(Void... params) {
        soapResolver = new SOAPResolver();

        // The literal "anyType{}" for an empty sub-number is sent as an empty string instead.
        if(contractSubNumber.equals("anyType{}")) {
            contractSubNumber = "";
        }
        // afterThread reads soapResolver.responseHash rather than this returned text.
        pendingText = soapResolver.fetchContractPeriodStatus(
                contractCenter, contractNumber,
                contractSubNumber, beginDate
        );
    }

    @Override
    public void beforeThread() {
        enableProgress(true);

        // The first cell's parent FineID is the key used to look up the selected center's contract
        // in responseHash.
        int id = cells.get(0).parent.FineID();
        Log.d("Balance", "id: " + id);

        if(responseHash == null) {
            showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x4F32).",
                    Toast.LENGTH_LONG, true);
            return;
        }

        if(responseHash.get(id) == null) {
            showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x4F22).",
                    Toast.LENGTH_LONG, true);
            return;
        }

        contractCenter = responseHash.get(id).get("ContractCenter");
        contractNumber = responseHash.get(id).get("ContractNumber");

        contractSubNumber = responseHash.get(id).get("ContractSubNumber");
        // A missing sub-number becomes empty so the equals check below cannot throw.
        if (contractSubNumber == null) contractSubNumber = "";
        if(contractSubNumber.equals("anyType{}")) {
            contractSubNumber = "";
        }
    }

    @Override
    public void afterThread(Void... result) {
        enableProgress(false);
        // Cleared first so a failed response leaves no stale data; on success only the first
        // response row is shown.
        resultCell.data = null;
        if(soapResolver.responseHash != null) {
            resultCell.data = soapResolver.responseHash.get(0);
        }
        else {
            // Повтор попытки вызова потока
            if (retryCount-- > 0) {
                // Post-decrement compares the old value: with a budget of 3, failures re-run the
                // fetch at 3, 2 and 1, and the fourth failure, at 0, shows the message, so one
                // fetch makes at most four calls.
                execThread();
            }
            else {
                showMessageDialog("Приложение не получает ответов от сервера(ERC: 0x3FE9).", Toast.LENGTH_LONG, true);
            }
        }

        resultCell.layout = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void processList(int id) {
        // Not exclusive with the group checks below, so one tap can match more than one branch.
        if(cells.get(id).title.equals(supportPhone)) {
            dialPhone(supportPhone);
        }

        if(cells.get(id).group == "Centers") {
            // Cells of type 4 in either group never start a fetch.
            if (cells.get(id).type != 4) {
                retryCount = maxRetries;
                // The running task is cancelled without interruption and a new fetch starts with a
                // fresh retry budget.
                BaseListView.threadTask.cancel(false);
                execThread();
            }
        }

        if(cells.get(id).group == "Monthes")
        {
            if(cells.get(id).type != 4) {

                // Option 0 selects currStart and any other option selects lastStart; the next
                // beforeThread and onThread use the new date.
                if(cells.get(id).FineID() == 0) {
                    beginDate = currStart;
                }
                else {
                    beginDate = lastStart;
                }

                Log.d("Balance", "beginDate: " + beginDate);
                retryCount = maxRetries;
                BaseListView.threadTask.cancel(false);
                execThread();
            }
        }
    }

    void dialPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in and places no call; if no
        // app handles it, the exception is printed and the tap does nothing.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        try {
            startActivity(callIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
