/*
 * Base screen that shows a list of CellItem rows in a ListView through ItemAdapter, with the list
 * held in the shared `cells` field. The expected order is onCreate, then initCells, then
 * string2Cells calls, then cells2List. Row taps go through a pre/process/post pipeline that
 * expands or collapses dropdown rows by inserting or removing a parent cell's children in `cells`
 * and calling notifyDataSetChanged. Session data (centers, response hash, login result) is saved
 * as one JSON string in SharedPreferences on every startActivity and read back in onCreate.
 * Background work runs through an AsyncTask that calls hook methods (beforeThread, onThread,
 * afterThread), which are empty here.
 */
package by.cysavik.trueClient;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseListView extends AppCompatActivity {

    public static final int maxRetries = 3;

    public static String AndroidID = "None";

    static ThreadExtension threadTask;
    /**
     * Screen size in pixels (PX_) and in dp (PP_); static and refilled by initPXPP in every
     * onCreate.
     */
    public static int PX_HEIGHT, PX_WIDTH, PP_HEIGHT, PP_WIDTH;
    public static String Lang;
    /**
     * Russian month names indexed by Calendar.MONTH, so index 0 is January.
     */
    public static String[] monthStr=new String[] {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
            "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    /**
     * Set in onCreate: [0] is the current month name, [1] the previous month name.
     */
    public static String[] monthes;
    /**
     * Dates are dd.MM.yyyy strings; currStart..currEnd spans the current month and
     * lastStart..lastEnd the previous one, each end being the 1st of the following month.
     */
    public String currDate, currStart, currEnd, lastStart, lastEnd;
    /**
     * When true, the up arrow is not shown, the back animation is skipped and a right swipe does
     * not close the screen.
     */
    boolean isRootScreen = false;
    /**
     * These four fields together with loginResponse are saved only when all are non-null, in
     * startActivity, and restored in onCreate.
     */
    HashMap<Integer,HashMap<String,String>> responseHash = null;
    List <String> centerList = null;
    String[] centerArray = null;
    int currMonth, lastMonth;

    /**
     * In dp; used as the list divider height and added per row and around the list in the height
     * calculations.
     */
    final int layoutMargin = 6;

    LinearLayout layoutContainer;
    ListView listView;
    ProgressBar progressBar;

    ItemAdapter adapter;

    List<CellItem> cells;
    SOAPResolver soapResolver;

    String pendingText;
    SOAPResolver.LoginResult loginResponse;
    ImageView imageView;

    int getActionBarSizePix() {                                           // получаем размер actionbar
        TypedValue tv = new TypedValue();
        // Returns 0 when the theme does not define actionBarSize; otherwise the value converted to
        // pixels for the current display.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return (TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics()));
        }
        return 0;
    }

    public int convertDip2Pix(final int dip){
        final float scale = getResources().getDisplayMetrics().density; // значение, представляющее соотношение пиксела и пиксела, не зависящего от плотности, на экране:
        // Example: density 1.5 and dip 7 give 10.5 + 0.5 = 11.0, so 11 px.
        return (int)((dip * scale) + 0.5f) ;                                     // 0,5f в конце добавлено для округления
    }

    public int convertPix2Dip(final int px){
        final float scale = getResources().getDisplayMetrics().density; // значение, представляющее соотношение пиксела и пиксела, не зависящего от плотности, на экране:
        // Subtracts 0.5 and then truncates, so the result tends to round down. Example: 1920 px at
        // density 3 gives 1919.5 / 3 = 639.8, so 639 dp.
        return (int)((px-0.5f)/ scale ) ;
    }

    public int getStatusBarHeightPix(){
        int result = 0;
        // getIdentifier returns 0 when the system dimen is not found, and then the height stays 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return  result;
    }

    public void initPXPP () {  // размеры экрана в пикселях и dp
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        PX_HEIGHT = size.y;
        PX_WIDTH = size.x;
        PP_HEIGHT = convertPix2Dip(PX_HEIGHT);
        PP_WIDTH =  convertPix2Dip(PX_WIDTH);
    }

    public int getDispHeightInPP() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        Log.d("","Screen height in pixels = " + height);
        return convertPix2Dip(height) ;
    }

    /**
     * Returns the dp height left for a filler row: display height minus status and action bars,
     * the rows already in `cells` and `num` reserved 60 dp blocks. Example: 640 dp display, 80 dp
     * of bars, two 50 dp rows giving (50+6)*2 = 112, num 1: 640 - (80 + 6 + 112 + 60) - 6 = 376.
     * Negative results are clamped to 0. `cells` must already be initialized.
     */
    int computeListHeight(double num) {
        int reservedSizePP = (int)(60*num);
        int dispHeightPP = getDispHeightInPP();
        int statusBarHeightPX = getStatusBarHeightPix();
        int actionBarHeightPX = getActionBarSizePix();
        int usedHeightPP = getUsedHeightPP();

        // The two bar heights are added in pixels and converted to dp once, so there is a single
        // rounding step.
        int resultSizePP = dispHeightPP - (convertPix2Dip(statusBarHeightPX+actionBarHeightPX) +layoutMargin +usedHeightPP +reservedSizePP) - layoutMargin;
        Log.d("","dispHeightPP " + dispHeightPP);
        Log.d("","rezervedSizePPt " + reservedSizePP);
        Log.d("","statusBarHeightPP " + convertPix2Dip(statusBarHeightPX));
        Log.d("","actionBarHeightPP " + convertPix2Dip(actionBarHeightPX));
        Log.d("","layoutMarginPP " + layoutMargin);
        Log.d("","usedHeightPP " + usedHeightPP);
        Log.d("","resultSizePP " + resultSizePP);

        if (resultSizePP <0) resultSizePP=0;

        return resultSizePP;
    }

    int getUsedHeightPP(){
        int sumHeightPP = 0;
        for (CellItem cell:cells) {
            // Treats each cell.height as dp and adds one layoutMargin per row for the divider.
            sumHeightPP += cell.height + layoutMargin;
        }
        return sumHeightPP;
    }

    public void saveStr(String keyName, String value) {
        // saveStr and getStr use the same private preferences file; apply() writes in the
        // background and does not report failure.
        SharedPreferences preferences = getSharedPreferences("by.cysavik.client", MODE_PRIVATE);
        preferences.edit().putString(keyName, value).apply();
    }

    public String getStr(String keyName) {
        SharedPreferences preferences = getSharedPreferences("by.cysavik.client", MODE_PRIVATE);
        // A missing key yields the default "" rather than null.
        return preferences.getString(keyName, "");
    }

    public void string2Cells(String string) {
        // Rows added without a type get type 9.
        cells.add(new CellItem(string, 9));
    }
    public void string2Cells(String string, int type) {
        cells.add(new CellItem(string, type));
    }
    public void string2Cells(String string, int type, boolean select) {
        cells.add(new CellItem(string, type));
        // Sets the flag on the cell that was just appended.
        cells.get(cells.size()-1).selected = select;
    }
    public void string2Cells(String name, String[] list, String selectString) {
        cells.add(new CellItem(name, list, selectString));
    }

    public void string2Cells(LinkedHashMap<String,String> name) {
        cells.add(new CellItem(5,name));
    }

    public void string2Cells0(LinkedHashMap<Integer,LinkedHashMap<String,String>> name) {
        cells.add(new CellItem(name));
    }

    public void cells2List() {
        // The adapter receives the same list object, so later inserts and removals in `cells` show
        // up once notifyDataSetChanged is called.
        adapter= new ItemAdapter(this, cells);
        adapter.listener = this;
        listView.setAdapter(adapter);
        listView.requestFocus();
    }

    /**
     * The filler height is computed before the filler row is added, so the row does not count its
     * own height.
     */
    public void fillDown() {
        int height = computeListHeight(1.0);
        cells.add(new CellItem("FillDownd", 0));
        getLastCell().setHeight(height);
    }

    CellItem getLastCell(){
        // Returns null for an empty list rather than throwing.
        if (cells.size() < 1) return null;
        return cells.get(cells.size()-1);
    }

    /**
     * An AsyncTask instance can execute only once, so every call creates a new task and keeps it
     * in the static threadTask.
     */
    public void execThread(){
        threadTask = new ThreadExtension();
        threadTask.activity = this;
        threadTask.execute(null,null,null);
    }

    public void bSetTitle(int titleId){
        // The title is set only when an action bar exists, but the up arrow line calls
        // getSupportActionBar() again without that check.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(titleId);
        if (!isRootScreen) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Ignores positions outside `cells`. It blinks the row from half to full opacity over 100 ms
     * and then runs pre, process and post in that order: preProcessList copies the chosen title
     * into the parent before postProcessList expands or collapses the list.
     */
    public void fItemClickListener(View view, int i, long l) {
        Log.d("BaseListView", "setOnItemClickListener id -> " + l);
        if (i>=cells.size()) return;
        if (i<0) return;

        Animation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(100); //You can manage the time of the blink with this parameter
        view.startAnimation(anim);

        preProcessList(i);
        processList(i);
        postProcessList(i);
    }

    public void fItemClickListener4SuperHash(int i) {
        // Forwards to processSuperHash, which does nothing in this class.
        processSuperHash(i);
    }

    public void initCells() {
        cells = new ArrayList<>();
    }

    public void processList(int i) {
        if (i>=cells.size()) return;
        if (i<0) return;
        // By default this only logs the tapped title.
        Log.d("BaseListView", cells.get(i).title+ " - Clicked!");
    }

    public void preProcessList(int i) {
        if (i>=cells.size()) return;
        if (i<0) return;
        int type = cells.get(i).type;
        // Type 4 with an expanded parent, or type 16388, means a choice was made: the parent takes
        // the tapped row's title before the list changes.
        if(type==4 && cells.get(i).parent.expanded) prehideList(i);
        if (type==16388) prehideList(i);
    }

    public void postProcessList(int i) {
        if (i>=cells.size()) return;
        if (i<0) return;
        int type = cells.get(i).type;
        // Type 4 toggles: a collapsed parent gets its children inserted after row i, and an
        // expanded one gets them removed.
        if(type==4) {
            if (!cells.get(i).parent.expanded) dropList(i);
            else hideList(i);
        }
        if (type==16388) {
            hideList(i);
        }
    }

    public void prehideList(int i) {
        if (i>=cells.size()) return;
        if (i<0) return;
        CellItem mainCell = cells.get(i).parent;
        // The parent label is updated at once so the row shows the choice before the list redraws.
        mainCell.title = cells.get(i).title;
        mainCell.label.setText(mainCell.title);
        // Assumes the children sit directly after the parent at baseId. Example: baseId 3 and a
        // tap on i = 5 give position 1, the second child.
        mainCell.position = i - mainCell.baseId - 1;
    }

    public void hideList(int i) {
        if (i>=cells.size()) return;
        if (i<0) return;
        CellItem mainCell = cells.get(i).parent;
        Log.d("BaseListView","hideList by cellID: "+i);
        Log.d("BaseListView","mainCell.id: "+mainCell.baseId);
        mainCell.title = cells.get(i).title;
        mainCell.label.setText(mainCell.title);
        mainCell.position = i - mainCell.baseId - 1;
        // Removes children by object rather than by index, so index shifts during removal do not
        // affect which rows go.
        for (int j = 0; j <mainCell.children.size(); j++){
            cells.remove(mainCell.children.get(j));
        }
        // Adapter animation settings are set before notifyDataSetChanged so that the redraw uses
        // them; mask 16388 and no highlight are used for collapsing.
        adapter.animateNewItems = true;
        adapter.highlightEnabled = false;
        adapter.lastPosition = mainCell.baseId;
        adapter.animationMask = 16388;
        mainCell.expanded = false;
        adapter.notifyDataSetChanged();
    }

    public void processSuperHash (int i) {
    }

    public void dropList(int i) {
        if (i>=cells.size()) return;
        if (i<0) return;
        CellItem mainCell = cells.get(i).parent;
        for (int j = 0; j <mainCell.children.size(); j++){
            // Inserting at i+j+1 keeps the children in their original order directly after the
            // tapped row.
            cells.add(i+j+1,mainCell.children.get(j));
        }
        adapter.animateNewItems = true;
        adapter.highlightEnabled = true;
        adapter.lastPosition = mainCell.baseId;
        // Expanding uses mask 16384 with highlight enabled, in contrast to hideList.
        adapter.animationMask = 16384;
        adapter.notifyDataSetChanged();
        mainCell.expanded = true;
    }

    @Override
    public void startActivity(Intent intent) {
        // Saves only when all four values are present; otherwise the previously saved string stays
        // as it is.
        if (centerArray != null && centerList != null && responseHash != null && loginResponse != null) {
            JSONObject jsonPrepare = new JSONObject();

            try {
                Gson gson = new Gson();
                // Each value is a Gson JSON string stored as a string inside the outer JSONObject;
                // onCreate parses it in the same two steps.
                jsonPrepare.put("centersRI", gson.toJson(centerArray));
                jsonPrepare.put("centersI", gson.toJson(centerList));
                jsonPrepare.put("responseHashI", gson.toJson(responseHash));
                jsonPrepare.put("loginRezultI", gson.toJson(loginResponse));

                saveStr("centersRI+centersI+responseHashI", jsonPrepare.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // overridePendingTransition must follow startActivity directly, so animateForward comes
        // after super.startActivity.
        super.startActivity(intent);
        animateForward();
    }

    public void sleep(int time){
        // Blocks the calling thread; an interrupt is only printed and the method returns early.
        try{  Thread.sleep(time);                      } catch(InterruptedException e) {e.printStackTrace();  }
    }

    /**
     * Non-cancelable dialog with a single OK button; with finish set, OK calls onBackPressed,
     * which closes this screen.
     */
    public void showMessageDialog(String message, final int dialog, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (finish) onBackPressed();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void finish() {
        super.finish();
    }

//---------------------- service and tools ---------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow behaves the same as the back button, including its animation.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void animateBack() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    protected void animateForward() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The root screen closes without the slide animation.
        if (!isRootScreen) animateBack();
    }

    //--------------------------- базовые функции------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Lang = Locale.getDefault().getLanguage();
        initPXPP();

        Calendar calendar = Calendar.getInstance();
        currMonth = calendar.get(Calendar.MONTH);
        // lastMonth and nextMonth can leave the 0..11 range here and are wrapped below, moving the
        // year too.
        lastMonth = calendar.get(Calendar.MONTH)-1;
        int nextMonth = calendar.get(Calendar.MONTH)+1;

        int currYear = calendar.get(Calendar.YEAR);
        int lastYear = calendar.get(Calendar.YEAR);
        int nextYear = calendar.get(Calendar.YEAR);

        // Example for January: currMonth 0, lastMonth -1 becomes 11 and lastYear becomes Y-1, so
        // lastStart is "01.12.(Y-1)", currStart "01.01.Y" and currEnd "01.02.Y". In December,
        // nextMonth 12 becomes 0 and currEnd is "01.01.(Y+1)".
        if (lastMonth<0) { lastMonth=11; lastYear -=1;}
        if (nextMonth>=12) { nextMonth=0; nextYear +=1;}

        currStart = "01."+String.format("%02d", currMonth+1)+"."+ String.valueOf(currYear);
        currEnd = "01."+String.format("%02d", nextMonth+1)+"."+ String.valueOf(nextYear);
        lastStart = "01."+String.format("%02d", lastMonth+1)+"."+ String.valueOf(lastYear);
        lastEnd =  currStart;
        monthes = new String[2];
        monthes [0] = monthStr[currMonth];
        // Uses the wrapped lastMonth, so in January this is December.
        monthes [1] = monthStr[lastMonth];
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        currDate = format.format(date);

        setContentView(R.layout.base_list_view);

        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar);
        layoutContainer = findViewById(R.id.layout);
        listView = findViewById(R.id.list);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // layoutMargin is in dp and the divider height takes pixels, hence the conversion.
        listView.setDividerHeight(convertDip2Pix(layoutMargin));
        listView.setItemsCanFocus(false);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        listView.setSelector(android.R.color.transparent);                              // This prevents listview from adding it's own highlight:
        listView.setOnItemClickListener((parent, view, position, id) -> {
            fItemClickListener(view, position, id);
        });

        // Swipes on the image: right goes back unless this is the root screen, bottom reruns the
        // background task, and top and left only log.
        imageView.setOnTouchListener(new OnSwipeTouchListener(BaseListView.this) {
            public void onSwipeTop() {
                Log.d("", "Swipte top");
            }
            public void onSwipeRight() {
                Log.d("", "Swipte right");
                if (!isRootScreen) onBackPressed();
            }
            public void onSwipeLeft() {
                Log.d("", "Swipte left");
            }
            public void onSwipeBottom() {
                Log.d("", "Swipte bottom");
                execThread();
            }

        });

        try {
            // When nothing has been saved, the "" default is not valid JSON; the JSONException is
            // caught and all restored fields stay null.
            String prefSaved = getStr("centersRI+centersI+responseHashI");
            if (prefSaved != null) {
                Gson gson = new Gson();
                JSONObject savedJson = new JSONObject(prefSaved);
                centerArray = gson.fromJson(savedJson.get("centersRI").toString(), new TypeToken<String[]>() {}.getType());
                centerList = gson.fromJson(savedJson.get("centersI").toString(), new TypeToken<List<String>>() {}.getType());
                String responseHashJson = savedJson.get("responseHashI").toString();
                // Skips an empty map, which Gson writes as "{}", so responseHash stays null in
                // that case.
                if (responseHashJson.length() > 2)
                    responseHash = gson.fromJson(responseHashJson, new TypeToken<HashMap<Integer, HashMap<String, String>>>() {}.getType());
                loginResponse = gson.fromJson(savedJson.get("loginRezultI").toString(), new TypeToken<SOAPResolver.LoginResult>() {}.getType());
            }
        } catch (JSONException | ClassCastException | JsonSyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces android.util.Log inside this class: it logs only when BuildConfig.DEBUG is set,
     * prefixes the tag with VERSION_NAME and turns a null msg into "null". The BuildConfig shown
     * has DEBUG false, so these calls print nothing.
     */
    public static class Log{
        public static void d(String tag, String msg){
            if (BuildConfig.DEBUG) android.util.Log.d(BuildConfig.VERSION_NAME+tag, msg+"");
        }
        public static void i(String tag, String msg){
            if (BuildConfig.DEBUG) android.util.Log.i(BuildConfig.VERSION_NAME+tag, msg+"");
        }
        public static void v(String tag, String msg){
            if (BuildConfig.DEBUG) android.util.Log.v(BuildConfig.VERSION_NAME+tag, msg+"");
        }
        public static void w(String tag, String msg){
            if (BuildConfig.DEBUG) android.util.Log.w(BuildConfig.VERSION_NAME+tag, msg+"");
        }
        public static void e(String tag, String msg){
            if (BuildConfig.DEBUG) android.util.Log.e(BuildConfig.VERSION_NAME+tag, msg+"");
        }
    }

    //----------------------Method to control Async tasks-----------------------------------------------------------
    public void onThread(Void ... params){
    }
    /**
     * afterThread, updateThread, cancelThread and beforeThread are empty defaults that
     * ThreadExtension calls at each stage of the task.
     */
    public void afterThread(Void ... params){
    }
    public void updateThread(Void ... params){
    }
    public void cancelThread(){
    }
    public void beforeThread(){
    }

    /**
     * beforeThread runs on the UI thread, onThread on a worker thread, and afterThread on the UI
     * thread after onThread returns. If the task is cancelled, AsyncTask calls onCancelled instead
     * of onPostExecute, so cancelThread replaces afterThread.
     */
    class ThreadExtension extends AsyncTask<Void, Void, Void> {
        /**
         * Must be set before execute(), as execThread does; otherwise every callback fails on
         * null.
         */
        BaseListView activity;

        @Override
        protected Void doInBackground(Void... params) {
            activity.onThread();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(() -> activity.afterThread());
        }
        @Override
        protected void onProgressUpdate(Void... result ){
            activity.updateThread();
        }
        @Override
        protected void onCancelled (){
            super.onCancelled();
            activity.cancelThread();
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread calls beforeThread at
            // once, before super.onPreExecute.
            runOnUiThread(() -> activity.beforeThread());
            super.onPreExecute();
        }
    }

    /**
     * Shows the progress bar in front of a black backLayout, or hides it and restores a white
     * background; backLayout is looked up again on every call.
     */
    public void enableProgress(boolean enabled) {
        View backLayout = findViewById(R.id.backLayout);
        if (enabled) {
            progressBar.setVisibility(View.VISIBLE);
            backLayout.setBackgroundColor(Color.BLACK);
            progressBar.bringToFront();
        }
        else {
            progressBar.setVisibility(View.GONE);
            backLayout.setBackgroundColor(Color.WHITE);
        }
    }

}
