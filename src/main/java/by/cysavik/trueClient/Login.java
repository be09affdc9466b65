/*
 * Builds the sign-in screen as a list of cells and signs the user in on a worker thread through
 * the BaseListView hooks. beforeThread saves the remember choices and copies both inputs into
 * static fields. onThread calls SOAPResolver.loginAndCheckBlocked, and afterThread turns the
 * returned rows into center labels. The static centers, centersR and loginResult, plus the
 * inherited centerArray, centerList and responseHash, carry the result to PrivateOffice and the
 * screens it opens. Cells are addressed by position, so indexes 0 to 3 depend on the order of the
 * string2Cells calls in onCreate.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Login extends BaseListView {
    public static List<String> centers = new ArrayList<String>();

    public static String[] centersR;
    Intent privateOfficeIntent;
    CellItem statusCell;
    public static String login, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bSetTitle(R.string.title_login);
        // Создаем ячейки строк лейаута.
        initCells();
        // Делаю лейблы.
        string2Cells("Enter your Login", 2);
        string2Cells("Save Login", 3);
        string2Cells("Enter your Password", 2);
        cells.get(2).hasInput = true;
        string2Cells("Save Password", 3);
        string2Cells("");
        // Kept so afterThread can write the server message into it or clear it; it stays hidden
        // until then.
        statusCell = getLastCell();
        statusCell.hidden = true;
        fillDown();
        string2Cells("Enter", 1);
        cells2List();
        // Restores saved credentials into cells 0 and 2 and sets the switches in cells 1 and 3 to
        // match.
        getEdits();
        privateOfficeIntent = new Intent(this, PrivateOffice.class);
    }
    public static SOAPResolver loginResult;

    /**
     * A non-empty stored value both fills the input and turns its switch on; an empty one only
     * turns the switch off.
     */
    public void getEdits() {
        if(!"".equals(getStr("SavedLogin"))) {
            cells.get(0).input.setText(getStr("SavedLogin"));
            cells.get(1).switchView.setChecked(true);
        } else {
            cells.get(1).switchView.setChecked(false);
        }
        if(!"".equals(getStr("SavedPass"))) {
            cells.get(2).input.setText(getStr("SavedPass"));
            cells.get(3).switchView.setChecked(true);
        } else {
            cells.get(3).switchView.setChecked(false);
        }

    }
    /**
     * Writes an empty value when a switch is off, which getEdits reads back as nothing saved.
     */
    public void saveEdits() {
        if(cells.get(1).switchView.isChecked())
            saveStr("SavedLogin", cells.get(0).input.getText().toString());
        else
            saveStr("SavedLogin", "");
        if(cells.get(3).switchView.isChecked())
            saveStr("SavedPass", cells.get(2).input.getText().toString());
        else
            saveStr("SavedPass", "");
    }

    @Override
    public void processList(int position) {
        switch (cells.get(position).title) {
            case "Enter":
                execThread();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeThread() {
        saveEdits();
        enableProgress(true);
        // The inputs are read here on the UI thread, so onThread only uses the copied strings.
        login = cells.get(0).input.getText().toString();
        password = cells.get(2).input.getText().toString();
    }

    @Override
    public void onThread(Void... voids) {
        // Create new SOAP object and Login
        soapResolver = new SOAPResolver();
        loginResponse = soapResolver.loginAndCheckBlocked(login, password);
    }

    @Override
    public void afterThread(Void... voids) {
        enableProgress(false);
        if (soapResolver.status.equals("OK")) {
            loginResult = new SOAPResolver(soapResolver);
            centers.clear();
            for (int i = 0; i < loginResult.responseHash.size(); i++) {
                // Label i comes from row i, so a center's position matches its row index in
                // responseHash, which Payments uses to look up the selected contract.
                centers.add(loginResult.responseHash.get(i).get("ContractFullName") + '\n' +
                        loginResult.responseHash.get(i).get("ContractDisplay"));
            }
            if(centers.size() < 1) {
                showMessageDialog("Не удалось получить список центров(ERC: 0x4F00).", Toast.LENGTH_LONG, false);
            } else if(loginResult == null) {
                showMessageDialog("Не удалось получить список центров(ERC: 0x4F10).", Toast.LENGTH_LONG, false);
            } else {
                centersR = new String[centers.size()];
                centers.toArray(centersR);
                statusCell.title = "";
                statusCell.label.setText(RussianText.translate(statusCell.title));
                centerArray = centersR;
                centerList = centers;
                getIntent().putExtra("CONVERTATION", loginResult.responseHash);
                responseHash = (HashMap)getIntent().getSerializableExtra("CONVERTATION");
                startActivity(privateOfficeIntent);
                // Returning skips the final label update, leaving the status cell cleared.
                return;
            }
            statusCell.title = "";
        } else {
            // On failure the server text from loginResponse is shown, passed through
            // RussianText.translate.
            statusCell.title = loginResponse.text;
        }
        statusCell.label.setText(RussianText.translate(statusCell.title));
    }
}
