/*
 * Root menu: five cells whose titles processList matches to open Login, RequestCard or Contacts,
 * open the registration page in a browser through ACTION_VIEW, or end the process. The splash
 * delay runs only once per process.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MainActivity extends BaseListView {
    Intent loginIntent, cardInfoIntent, contactsIntent;
    /**
     * Static, so only the first MainActivity created in a process waits; recreated activities skip
     * the delay.
     */
    static boolean splashShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootScreen = true;

        bSetTitle(R.string.title_main);

        // Некоторые манипуляции по отображению и скрытию заставки
        if(!splashShown) {
            sleep(10); // заставка берет время на загрузку...
            splashShown = true;
        }



        // Create Root list
        initCells();
        string2Cells("Login", 1);
        string2Cells("Information By Card", 1);
        string2Cells("Contacts", 1);
        string2Cells("Registration", 1);
        string2Cells("Exit", 1);
        cells2List();

        loginIntent = new Intent(this, Login.class);
        cardInfoIntent = new Intent(this, RequestCard.class);
        contactsIntent = new Intent(this, Contacts.class);


        getStr("DailyMessageChecked");
    }

    @Override
    public void processList(int position) {
        String title = cells.get(position).title;
        Intent toStart = null;
        // Case strings must equal the titles passed to string2Cells exactly, or the tap does
        // nothing.
        switch(title) {
            case "Login":
                toStart = loginIntent;
                break;
            case "Information By Card":
                toStart = cardInfoIntent;
                break;
            case "Contacts":
                toStart = contactsIntent;
                break;
            case "Registration":
                String URL = "https://portal.example/Account/Register?class=-reg%20btn%20btn-link";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                startActivity(i);
                break;
            case "Exit":
                // Exit kills the whole process rather than finishing the activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                break;
            default:
                break;
        }
        // Registration and Exit leave toStart null and return here.
        if(toStart == null)
            return;
        startActivity(toStart);
    }

}
