/*
 * Shows the cards of one contract and lets the user pick a card to edit. The contract is chosen
 * from a centers dropdown in cell 0, and the card rows go into the search-filtered cell 1.
 * Background work runs in two stages selected by `stage`. Before either stage, beforeThread reads
 * center, number and sub-number from responseHash for the selected center. Stage 0 fetches the
 * contract's cards into phoneCell, retrying on an empty reply. Stage 1 runs after a card row is
 * tapped: it fetches the contract's mobile phones, keeps the flagged ones in the static `phones`
 * array, and starts EditCard.
 */
package by.cysavik.trueClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.LinkedHashMap;
import java.util.Objects;

public class CardList extends BaseListView {

    /**
     * Resolver for the stage 1 phone request; postProcessPhones reads its responseHash.
     */
    SOAPResolver resolver;
    /**
     * Contract fields written by beforeThread on the UI thread and read by onThread on the worker
     * thread.
     */
    public static String center;
    public static String number;
    public static String subNumber;
    public static int centerID;
    public static String currNumber;
    public static String currSubNumber;
    public static String currCenter;
    /**
     * Receives the text returned by the stage 1 phone request.
     */
    String cardInfo;
    /**
     * Selects the work: 0 fetches the card list, 1 fetches phones for the card in selectedCard;
     * both onThread and afterThread branch on it.
     */
    int stage;
    /**
     * Cell 1 of the list; it holds the card response hashes and the current search query.
     */
    CellItem phoneCell;
    /**
     * Static retry budget for stage 0; it is reset to maxRetries on create and on every center
     * change.
     */
    static int retriesLeft;
    Intent cardIntent;
    int listHeight;

    /**
     * Raw response row of the last tapped card, set just before stage 1 starts.
     */
    static LinkedHashMap<String,String> selectedCard;
    /**
     * Phone numbers passed to EditCard; sized exactly to the number of flagged phones.
     */
    public static String[] phones;

    public CardList() {
        super();
        stage = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardIntent = new Intent(this, EditCard.class);
        // Both arrays come from the base class after login; without them the screen is not built
        // and no fetch starts.
        if (centerArray == null) {
            showMessageDialog("Не верный список центров, необходима повторная авторизация(ERC: 0x0FF2).", Toast.LENGTH_LONG, true);
            return;
        }
        else
        if (responseHash == null) {
            showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x0FF3).", Toast.LENGTH_LONG, true);
            return;
        }
        bSetTitle(R.string.title_cardList);
        initCells();
        // The centers dropdown becomes cell 0, titled with the first center, and the empty-map
        // cell becomes cell 1, which is then taken as phoneCell.
        string2Cells(centerArray[0], centerArray, "Centers");
        string2Cells0(new LinkedHashMap<>());
        phoneCell = cells.get(1);
        phoneCell.layoutMode = 1;
        // Display height minus 162, e.g. 800 gives a list height of 638; the value is also kept in
        // listHeight.
        phoneCell.setHeight((listHeight = (getDispHeightInPP() - 162)));
        cells2List();
        ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar, null);
        ab.setCustomView(v);
        // Resets the retry budget before the first card fetch.
        retriesLeft = maxRetries;
        stage = 0;
        execThread();

        ((EditText) findViewById(R.id.search_query)).setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Shift plus the editor action returns false so the default handling applies; any
                // other action runs the search and consumes the event.
                if (null != event && event.isShiftPressed()) {
                    return false;
                } else {
                    search(v);
                }
                return true;
            }
        });
    }

    @Override
    public void onThread(Void... params) {
    // Runs off the UI thread. Stage 0 sends center, number and sub-number; stage 1 sends only
    // center and number.
    if (stage == 0) {
        soapResolver = new SOAPResolver();
        // The placeholder text "anyType{}" is treated as an empty sub-number.
        if (subNumber.equals("anyType{}")) {
            subNumber = "";
        }
        pendingText = soapResolver.fetchContractCards(center, number, subNumber);
    }
    else {
        resolver = new SOAPResolver();
        if (subNumber.equals("anyType{}")) {
            subNumber = "";
        }
        cardInfo = resolver.fetchContractMobilePhones(center, number);
    }
    }

    @Override
    public void processList(int positionInList) {
        // Only picking an option in the centers group (not its type 4 header) restarts stage 0;
        // the running task is cancelled without interrupting it, and retries are reset.
        if (cells.get(positionInList).group == "Centers" && cells.get(positionInList).type != 4) {
            retriesLeft = maxRetries;
            threadTask.cancel(false);
            stage = 0;
            execThread();
        }
    }

    @Override
    public void processSuperHash(int inCellsID) {
        // Handles a tap on a card row. Rows with CardType "3" are ignored, and only condition
        // numbers 2, 3, 5, 9 and 10 start the phone request.
        Log.d("CardList", "processList respHashValue by inCellsID: " + soapResolver.responseHashRaw.get(inCellsID));
        if (soapResolver.responseHashRaw.get(inCellsID).get("CardType").equals("3")) {
            return;
        }
        if (soapResolver.responseHashRaw.get(inCellsID).get("CardConditionNumber").equals("2") ||
                soapResolver.responseHashRaw.get(inCellsID).get("CardConditionNumber").equals("3") ||
                soapResolver.responseHashRaw.get(inCellsID).get("CardConditionNumber").equals("9") ||
                soapResolver.responseHashRaw.get(inCellsID).get("CardConditionNumber").equals("10") ||
                soapResolver.responseHashRaw.get(inCellsID).get("CardConditionNumber").equals("5")) {
            selectedCard = soapResolver.responseHashRaw.get(inCellsID);
            stage = 1;
            execThread();
        }
    }

    @Override
    public void beforeThread() {
        enableProgress(true);
        // FineID returns the selected center's index, e.g. 2 for the third option, and that index
        // keys the contract row in responseHash.
        int id = cells.get(0).parent.FineID();
        Log.d("Balance", "id: " + id);
        center = responseHash.get(id).get("ContractCenter");
        number = responseHash.get(id).get("ContractNumber");
        subNumber = responseHash.get(id).get("ContractSubNumber");
        // A missing or placeholder sub-number becomes "".
        if (subNumber == null) {
            subNumber = "";
        }
        if (subNumber.equals("anyType{}")) {
            subNumber = "";
        }
    }

    /**
     * Uses two passes over the phone rows: the first counts rows whose flags have bit 0x1000 set,
     * and the second copies their numbers into an array of exactly that size, in server order. For
     * example, flags "4097" pass because 4097 & 0x1000 = 0x1000, while "1" fails.
     */
    void postProcessPhones() {

        int count = 0;
        // With no rows, a dialog is shown and EditCard is not started.
        if (resolver.responseHash == null || resolver.responseHash.size() < 1) {
            showMessageDialog("Не удалось получить список телефонов(ERC: 0x644F).", Toast.LENGTH_LONG, false);
            return;
        }
        Log.d("CardList", "postProcessGetPhones: " + resolver.responseHash);
        for (int i = 0; i < resolver.responseHash.size(); i++) {
            Log.d("CardList", "postProcessGetPhones flag: " + resolver.responseHash.get(i).get("MobilePhoneFlags"));
            if ((Integer.parseInt(resolver.responseHash.get(i).get("MobilePhoneFlags")) & 0x1000) == 0x1000) {
                count++;
            }
        }
        // If no phone has the flag bit, EditCard is not started.
        if (count < 1) {
            showMessageDialog("Не удалось получить список телефонов. Возможно у вас нет разрешение на данную операцию(ERC: 0x8AB1).", Toast.LENGTH_LONG, true);
            return;
        }
        phones = new String[count];
        int j = 0;
        for (int i = 0; i < resolver.responseHash.size(); i++) {
            if ((Integer.parseInt(resolver.responseHash.get(i).get("MobilePhoneFlags")) & 0x1000) == 0x1000) {
                phones[j++] = resolver.responseHash.get(i).get("MobilePhoneNumber");
            }
        }

        // EditCard gets this activity as parent before it starts.
        EditCard.parent = this;
        startActivity(cardIntent);
    }

    @Override
    public void afterThread(Void... params) {
        enableProgress(false);

        if (stage == 0) {
            // Clears the old hashes first so a failed fetch leaves the cell empty. A null reply
            // retries while the budget lasts: with maxRetries 3 the checks see 3, 2 and 1 and
            // retry each time, then 0 shows the message.
            phoneCell.responseHashes = null;
            if (soapResolver.responseHash != null) {
                phoneCell.responseHashes = soapResolver.responseHash;
                Log.d("CardList", "afterThread responseDump: " + soapResolver.responseDump);
                Log.d("CardList", "afterThread: " + soapResolver.responseHash.get(0));
            } else {
                if ((retriesLeft--) > 0) {
                    execThread();
                } else
                    showMessageDialog("Приложение не получает ответов от сервера(ERC: 0x3FE7).", Toast.LENGTH_LONG, true);
            }

            // The cell layout is dropped and the search box and query are cleared before the
            // adapter is notified.
            phoneCell.layout = null;
            phoneCell.setSearchQ("");
            ((EditText)(findViewById(R.id.search_query))).setText("");
            adapter.notifyDataSetChanged();
        }
        else {
            postProcessPhones();
        }
    }
    
    /**
     * Copies the search box text into phoneCell (stored lowercased) and drops its layout before
     * notifying the adapter, the same way afterThread does.
     */
    public void search(View view) {
        String sq = ((EditText)findViewById(R.id.search_query)).getText().toString();
        if (phoneCell != null) {
            phoneCell.setSearchQ(sq);
            phoneCell.layout = null;
            adapter.notifyDataSetChanged();
        }
    }
}
