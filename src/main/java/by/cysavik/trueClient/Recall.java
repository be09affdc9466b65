/*
 * Builds a list of a prompt row, the message cell and a Send row. A Send tap posts the typed text
 * through HttpInvoke and swaps the progress indicator for a translated thanks or network-error
 * dialog.
 */
package by.cysavik.trueClient;

import android.os.Bundle;
import android.widget.Toast;

import by.cysavik.trueClient.ApiCardCenter.HttpApiBuilder;
import by.cysavik.trueClient.ApiCardCenter.HttpInvoke;

/**
 * Feedback screen: the message goes to the support API, and the answer is shown in a dialog.
 */
public class Recall extends BaseListView {

    CellItem messageCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bSetTitle(R.string.title_recall);
        initCells();
        string2Cells("Enter your message", 2);
        // Taken right after the prompt row is added and before any further rows, so it is the cell
        // whose input Send later reads.
        messageCell = getLastCell();
        fillDown();
        string2Cells("Send", 1);
        cells2List();
    }

    @Override
    public void processList(int position) {
        // Taps on any row but Send are ignored, and the progress indicator is switched off in the
        // callback whether or not the call succeeded.
        if (!cells.get(position).title.equals("Send")) return;
        enableProgress(true);
        // HttpInvoke answers on an OkHttp worker thread, so the dialog is shown on the UI thread.
        HttpInvoke.go(HttpApiBuilder.MobileSupportMessage(messageCell.input.getText().toString()),
                (done, result) -> runOnUiThread(() -> {
                    enableProgress(false);
                    showMessageDialog(RussianText.translate(done ? "Thank for review" : "Network Error"), Toast.LENGTH_LONG, false);
                }));
    }
}
