/*
 * Builds an Android list adapter whose rows are views that each CellItem owns and keeps, chosen by
 * the item's integer type code. The constructor pre-creates the child widgets each type needs.
 * getView then lazily assembles the row layout through initLayout and its per-type builders,
 * reusing it on later calls except for type 7, which is rebuilt every time. Touches on interactive
 * rows dim the row and report a release inside its bounds to the BaseListView held in listener.
 * Rows whose type shares a bit with animationMask can fade in when animateNewItems is set.
 */
package by.cysavik.trueClient;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every row's view inside its CellItem, so getView returns the same view for the same item
 * rather than recycling convertView.
 */
public class ItemAdapter extends ArrayAdapter<CellItem>{

    Context context;
    /**
     * Backing list, also passed to the ArrayAdapter superclass; getItem, isEnabled and getView
     * index into it directly.
     */
    List<CellItem> items;
    /**
     * Receives row clicks from the touch listeners and from the item-click listeners on nested
     * ListViews; this class never assigns it.
     */
    BaseListView listener;
    int lastPosition;
    /**
     * Bit mask tested against each item's type in getView, so one mask bit can cover several type
     * codes.
     */
    int animationMask;
    boolean animateNewItems;
    boolean highlightEnabled;
    /**
     * Only creates the bare child widgets each type needs; text, sizes and backgrounds are applied
     * later by initLayout. Types not listed here get no widgets up front.
     */
    ItemAdapter (Context context, List<CellItem> items) {
        super(context, 0, items);
        this.items = items;
        this.context = context;

        for (CellItem cell: items) {
            switch (cell.type) {

                case 2:
                    createTextEdit(cell);
                    break;

                case 1:
                    cell.label = new TextView(context);
                    cell.icon = new ImageView(context);
                    break;

                case 0:
                case 9:
                    cell.label = new TextView(context);
                    break;

                case 3:
                    cell.switchView = new SwitchCompat(context);
                    cell.switchView.setFocusable(false);
                    break;

                case 4:
                    cell.label = new TextView(context);
                    // Each child of a type-4 cell gets its own label, which a drop-down builder
                    // such as initLayout4DropCells expects to exist already.
                    for (int j = 0; j < cell.children.size(); j++) {
                        cell.children.get(j).label = new TextView(context);
                    }
                    break;

                case 5:
                    cell.listView = new ListView(context);
                    break;

                case 6:
                    cell.titleView = new TextView(context);
                    cell.valueView = new TextView(context);
                    break;

                case 7:

                    cell.listView = new ListView(context);
                    // In layout mode 1, a tap on a nested list entry is forwarded with the nested
                    // position and id.
                    if (cell.layoutMode == 1) {
                        cell.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                listener.fItemClickListener(view, position, id);
                            }
                        });
                    }

                    break;
            }

        }
        // Tells the list to redraw now that every cell has its widgets.
        notifyDataSetChanged();
    }

    /**
     * Each later check replaces the whole input type rather than adding flags, so the last
     * matching flag wins: checkable (decimal number) beats clickable (integer), which beats
     * hasInput (password), which beats plain text.
     */
    private void createTextEdit(CellItem cell) {
        cell.input = new EditText(context);
        cell.input.setFocusable(true);
        cell.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (cell.hasInput)
            cell.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (cell.clickable)
            cell.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (cell.checkable)
            cell.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // When the field gains focus by any route, it asks again for focus in touch mode so it
        // keeps focus after a tap inside the list.
        cell.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    cell.input.requestFocusFromTouch();
                }
            }
        });
    }
    /**
     * Resolves a color resource to an ARGB int with no theme.
     */
    private int gColor(int colorId){return ResourcesCompat.getColor(context.getResources(), colorId, null);}
    /**
     * Builds a drawable resource name by dropping spaces, turning '+' into 'p' and lowercasing,
     * e.g. "Foo Bar+" becomes "foobarp". Returns 0 when no drawable has that name, and callers
     * check for 0 before adding the icon.
     */
    private int getCellIdentifierFromName(String name) {
        String bgWordName = name.replace(" " , "").replace("+", "p").toLowerCase();
        return context.getResources().getIdentifier(bgWordName, "drawable", context.getPackageName());
    }

    /**
     * Always replaces cell.layout with a new empty LinearLayout before the type-specific builder
     * fills it; a type with no case here, or a builder that returns early, leaves that layout
     * empty.
     */
    private void initLayout(CellItem cell) {
        cell.layout =  new LinearLayout(context);

        switch (cell.type){
            case 0:
                initLayout4VoidCell(cell);
                break;

            case 1:
                initLayout4ImgTextCell(cell);
                break;

            case 9:
                initLayout4TextViewCell(cell);
                break;

            case 2:
                initLayout4TextEditCell(cell);
                break;

            case 3:
                initLayout4SwitchCell(cell);
                break;

            case 4:
                initLayout4MainDropCell(cell);
                break;

            // 16388 equals 16384 + 4, so bit 4 is shared with the main drop-down type 4 when
            // matched against animationMask.
            case 16388:
                initLayout4DropCells(cell);
                break;
            case 5:
                initLayout4HashView(cell);
                break;
            case 10:
                initLayout4HashViewFixed(cell);
                break;
            case 6:
                initLayout4Cell4HashView(cell);
                break;
            case 8:
                initLayout4SuperCellHashView(cell);
                break;
            case 7:
                initLayout4SuperHashView(cell);
                break;
        }
    }

    /**
     * Switch track width is 1.5 times the cell height, e.g. height 40 gives a 60dp minimum.
     */
    private void initLayout4SwitchCell(CellItem cell) {
        cell.switchView.setText(RussianText.translate(cell.title));
        cell.switchView.setSwitchMinWidth(dpToPx(cell.height*1.5));
        cell.switchView.setMinHeight(dpToPx(cell.height));

        cell.layout.addView(cell.switchView);
        // Layout params only exist once the view is added, which is why every builder calls
        // addView before touching getLayoutParams.
        cell.switchView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        cell.switchView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Builds one key/value row at a fixed height of 27 * 0.8 = 21.6dp. A value of "NULL" means a
     * key-only row whose title wraps its text and gets no colon.
     */
    private void initLayout4Cell4HashViewFixed(CellItem cell) {
        cell.layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lay = new LinearLayout(context);
        lay.setOrientation(LinearLayout.HORIZONTAL);

        cell.titleView.setText(RussianText.translate(cell.keyText));
        cell.titleView.setGravity(Gravity.LEFT);
        cell.titleView.setTextSize(14);
        cell.valueView.setTextSize(14);
        lay.addView(cell.titleView);
        // The title text set above is overwritten below with this string, parsed as HTML and with
        // a colon when a value follows.
        String delimiter = RussianText.translate(cell.keyText);

        if (!cell.valueText.equals("NULL")) {
            delimiter += ":";
            // The title takes half the screen width minus 16dp, leaving the other half for the
            // value.
            cell.titleView.getLayoutParams().width = BaseListView.PX_WIDTH / 2 - dpToPx(16);
        }
        else cell.titleView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        cell.titleView.getLayoutParams().height =  dpToPx(27 * 0.8);

        cell.titleView.setText(Html.fromHtml(delimiter));

        if (!cell.valueText.equals("NULL")) {
            cell.valueView.setText(Html.fromHtml(RussianText.translate(cell.valueText)));
            cell.valueView.setGravity(Gravity.LEFT);
            lay.addView(cell.valueView);
            cell.valueView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cell.valueView.getLayoutParams().height = dpToPx(27 * 0.8);
        }
        cell.layout.addView(lay);
        lay.getLayoutParams().height = dpToPx(27 * 0.8);
    }

    /**
     * Same row as the fixed variant, except that title, value and row all wrap their content
     * height.
     */
    private void initLayout4Cell4HashView(CellItem cell) {
        cell.layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lay = new LinearLayout(context);
        lay.setOrientation(LinearLayout.HORIZONTAL);

        cell.titleView.setText(RussianText.translate(cell.keyText));
        cell.titleView.setGravity(Gravity.LEFT);
        cell.titleView.setTextSize(14);
        cell.valueView.setTextSize(14);
        lay.addView(cell.titleView);
        String delimiter = RussianText.translate(cell.keyText);
        if (!cell.valueText.equals("NULL")) {
            delimiter += ":";
            cell.titleView.getLayoutParams().width = BaseListView.PX_WIDTH / 2 - dpToPx(16);
        }
        else cell.titleView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        cell.titleView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cell.titleView.setText(Html.fromHtml(delimiter));

        if (!cell.valueText.equals("NULL")) {
            cell.valueView.setText(Html.fromHtml(RussianText.translate(cell.valueText)));
            cell.valueView.setGravity(Gravity.LEFT);
            lay.addView(cell.valueView);
            cell.valueView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cell.valueView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        cell.layout.addView(lay);
        lay.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Expands cell.data into one fixed-height row per key, in the map's key-set iteration order,
     * stacked vertically. With null data the layout stays empty; with an empty map only the
     * background is set.
     */
    private void initLayout4HashViewFixed(CellItem cell) {
        if (cell.data == null) return;

        int countRows = cell.data.size();
        String[] keys = new String[countRows];
        cell.data.keySet().toArray(keys);
        List<CellItem> rows = new ArrayList<>();

        for (int i = 0; i < countRows; i++) {
            String key = keys[i];
            // Each row is a throwaway CellItem built from the key and its value, holding its own
            // layout and two text views. Only its layout is kept, inside the parent.
            rows.add(new CellItem(key, cell.data.get(key)));
            rows.get(rows.size() - 1).layout = new LinearLayout(context);
            rows.get(rows.size() - 1).titleView = new TextView(context);
            rows.get(rows.size() - 1).valueView = new TextView(context);
            initLayout4Cell4HashViewFixed(rows.get(rows.size() - 1));
            cell.layout.addView(rows.get(rows.size() - 1).layout);
        }
        cell.layout.setOrientation(LinearLayout.VERTICAL);
        // Rounded 8dp corners, compared with 2dp for the wrapping variant below.
        GradientDrawable grad = createSolidBackground(8, R.color.colorLightAlpha);
        cell.layout.setBackground(grad);
    }
    /**
     * Same expansion as initLayout4HashViewFixed, but uses wrap-content rows and smaller corners.
     */
    private void initLayout4HashView(CellItem cell) {
        if (cell.data == null ) return;
        int countRows = cell.data.size();
        String[] keys = new String[countRows];
        cell.data.keySet().toArray(keys);
        List<CellItem> rows = new ArrayList<>();
        int layHeight = 0;
        for (int i = 0; i < countRows; i++) {
            String key = keys[i];
            rows.add(new CellItem(key, cell.data.get(key)));
            rows.get(rows.size() - 1).layout = new LinearLayout(context);
            rows.get(rows.size() - 1).titleView = new TextView(context);
            rows.get(rows.size() - 1).valueView = new TextView(context);
            initLayout4Cell4HashView(rows.get(rows.size() - 1));
            cell.layout.addView(rows.get(rows.size() - 1).layout);
            // Adds the layout-params height of each row, which is the WRAP_CONTENT constant here;
            // the sum only feeds the debug log below.
            layHeight += rows.get(rows.size() - 1).layout.getLayoutParams().height;
        }
        cell.layout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable grad = createSolidBackground(2, R.color.colorLightAlpha);
        cell.layout.setBackground(grad);
        BaseListView.Log.d("","Req height for cell = " + cell.height + " and cell have size = " + layHeight);
    }

    /**
     * Builds a drop-down child row: a centered title plus an up-chevron pinned to the right. The
     * label must already exist, as the constructor creates it for children of type-4 cells.
     */
    private void initLayout4DropCells(CellItem drop) {
        drop.label.setText(drop.title);
        drop.label.setGravity(Gravity.CENTER);
        drop.label.setHeight( dpToPx(drop.getHeight()));
        drop.layout.addView(drop.label);

        // Leaves room for the icon, e.g. a 1080px screen and a 40dp height at density 3 gives 1080
        // - 120 * 1.2 = 936px.
        drop.label.getLayoutParams().width = (int) (BaseListView.PX_WIDTH - dpToPx(drop.getHeight())*1.2);

        drop.icon = new ImageView(context);
        drop.icon.setMaxHeight( dpToPx(drop.getHeight()/2));
        drop.icon.setMinimumHeight( dpToPx(drop.getHeight()/2));
        drop.icon.setAdjustViewBounds(true);
        int icoId = getCellIdentifierFromName("double_chevron_up");
        drop.icon.setImageResource(icoId);
        // Resource id 0 means no drawable was found, so the icon is left out of the row.
        if (icoId != 0){
            drop.layout.addView(drop.icon);
            LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            drop.icon.setLayoutParams(params);
        }

        GradientDrawable grad = createGradientTlBr(8, R.color.colorPrimaryDarkAlpha3, R.color.colorPrimaryDarkAlpha4);
        drop.layout.setBackground(grad);
        setTouchListener(drop);
    }

    /**
     * Same row as initLayout4DropCells, but with a down-chevron and the darker gradient that marks
     * the main drop-down header.
     */
    private void initLayout4MainDropCell(CellItem drop) {
        drop.label.setText(drop.title);
        drop.label.setGravity(Gravity.CENTER);
        drop.label.setHeight( dpToPx(drop.getHeight()));
        drop.layout.addView(drop.label);

        drop.label.getLayoutParams().width = (int) (BaseListView.PX_WIDTH - dpToPx(drop.getHeight())*1.2);

        drop.icon = new ImageView(context);
        drop.icon.setMaxHeight( dpToPx(drop.getHeight()/2));
        drop.icon.setMinimumHeight( dpToPx(drop.getHeight()/2));
        drop.icon.setAdjustViewBounds(true);
        int icoId = getCellIdentifierFromName("double_chevron_down");
        drop.icon.setImageResource(icoId);
        if (icoId != 0){
            drop.layout.addView(drop.icon);
            LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            drop.icon.setLayoutParams(params);
        }

        GradientDrawable grad = createGradientTlBr(8, R.color.colorPrimaryDark, R.color.colorPrimaryDarkAlpha);
        drop.layout.setBackground(grad);
        setTouchListener(drop);
    }

    /**
     * The title becomes the hint rather than the text, so the field starts empty. Height is set
     * both on the widget and on its layout params.
     */
    private void initLayout4TextEditCell(CellItem cell) {
        cell.input.setHint(RussianText.translate(cell.title));
        cell.input.setGravity(Gravity.CENTER);
        cell.input.setHeight(dpToPx(cell.getHeight()));
        cell.layout.addView(cell.input);
        cell.input.getLayoutParams().height = dpToPx(cell.height);
        cell.input.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        GradientDrawable grad = createSolidBackground(8, R.color.colorLightAlpha2);
        cell.layout.setBackground(grad);
    }

    /**
     * Only hidden cells get an explicit height; otherwise the label wraps its text.
     */
    private void initLayout4TextViewCell(CellItem cell) {
        cell.label.setText(RussianText.translate(cell.title));
        cell.layout.addView(cell.label);
        if (cell.hidden) {
            cell.label.getLayoutParams().height = dpToPx(cell.height);
        }
        if (cell.highlighted) cell.label.setTextColor(gColor(R.color.colorBlue));
    }

    /**
     * Spacer row: an empty label whose only purpose is its height.
     */
    private void initLayout4VoidCell(CellItem cell) {
        cell.label.setText("");
        cell.label.setGravity(Gravity.CENTER);
        cell.label.setHeight( dpToPx(cell.getHeight()));
        cell.layout.addView(cell.label);
    }

    /**
     * An icon row when a drawable matches the title. With no drawable it becomes a full-width
     * button with an accent gradient. Every branch ends by attaching the dim-and-click touch
     * listener.
     */
    private void initLayout4ImgTextCell(CellItem cell) {
        cell.icon.setMaxHeight(dpToPx(cell.getHeight()));
        cell.icon.setMinimumHeight(dpToPx(cell.getHeight()));
        cell.icon.setAdjustViewBounds(true);
        int icoId = getCellIdentifierFromName(cell.title);
        cell.icon.setImageResource(icoId);
        if (icoId != 0) {
            cell.layout.addView(cell.icon);
            cell.icon.getLayoutParams().width = dpToPx(cell.getHeight());
            cell.icon.getLayoutParams().height = dpToPx(cell.getHeight());
        }

        cell.label.setText(RussianText.translate(cell.title));
        cell.label.setGravity(Gravity.CENTER);
        cell.label.setHeight(dpToPx(cell.getHeight()));
        cell.layout.addView(cell.label);

        GradientDrawable grad;

        // No icon found: the label fills the row, and the method returns early so none of the
        // selected/enabled styling below applies.
        if (icoId == 0) {
            cell.label.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            cell.label.setTextColor(gColor(R.color.colorWhite));
            grad = createGradientBlTr(8, R.color.colorAccentDark, R.color.colorAccent);
            cell.layout.setBackground(grad);
            setTouchListener(cell);
            return;
        }
        // Selected rows get a right-pinned chevron when that drawable exists; otherwise they fall
        // back to the enabled/disabled solid backgrounds below.
        if (cell.selected) {
            cell.label.setTextColor(gColor(R.color.colorWhite));
            ImageView chev = new ImageView(context);
            chev.setMaxHeight(dpToPx(cell.getHeight()/2));
            chev.setMinimumHeight(dpToPx(cell.getHeight()/2));
            chev.setAdjustViewBounds(true);
            int icoId2 = getCellIdentifierFromName("double_chevron");

            chev.setImageResource(icoId2);
            if (icoId2 != 0 && icoId != 0) {
                cell.layout.addView(chev);
                LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                chev.setLayoutParams(params);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) cell.label.getLayoutParams();
                // Reserves 2.4 heights for the left icon plus the right chevron, e.g. 1080 - 120 *
                // 2.4 = 792px at density 3 for a 40dp cell.
                params2.width = (int) (BaseListView.PX_WIDTH - dpToPx(cell.getHeight())*2.4);
                cell.label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                grad = createGradientBlTr(8, R.color.colorPrimaryDark, R.color.colorPrimaryDarkAlpha2);


                cell.layout.setBackground(grad);
                setTouchListener(cell);
                return;
            }
            if (cell.enabled) {
                cell.label.setTextColor(gColor(R.color.colorDark));
                cell.label.setGravity(Gravity.CENTER);

                grad = createSolidBackground(8, R.color.colorLightAlpha);
            }
            else grad = createSolidBackground(8, R.color.colorPrimaryDark);
            cell.layout.setBackground(grad);
        }
        else {
            if (cell.enabled) {
                cell.label.setTextColor(gColor(R.color.colorDark));
                cell.label.setGravity(Gravity.CENTER);

                grad = createSolidBackground(8, R.color.colorLightAlpha);
                cell.layout.setBackground(grad);
            }
            else {
                grad = createSolidBackground(8, R.color.colorLightAlpha);
                cell.layout.setBackground(grad);
            }
        }
        setTouchListener(cell);

    }

    /**
     * Rebuilt on every getView call, so the filter uses the current search query each time the row
     * is drawn. Each response hash becomes a type-8 row in a nested adapter, and rows that do not
     * match the query are dropped.
     */
    private void initLayout4SuperHashView(CellItem cell) {
        if (cell.responseHashes == null) return;

        int countRows = cell.responseHashes.size();
        List<CellItem> rows = new ArrayList<>();

        for (int i = 0; i < countRows; i++) {
            CellItem row = new CellItem(8, cell.responseHashes.get(i));
            row.setSearchQ(cell.getSearchQ());
            // Keeps the unfiltered index, so a click reports the response's place in
            // responseHashes rather than its place in the filtered list.
            row.position = i;
            if (row.isMatchQ()) rows.add(row);
        }
        ItemAdapter listAdapter = new ItemAdapter(context, rows);
        // Replaces the ListView made by the constructor, together with any click listener set on
        // it there.
        cell.listView = new ListView(context);
        cell.listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

        cell.listView.setDividerHeight(dpToPx(8.0));
        cell.listView.setAdapter(listAdapter);
        cell.layout.addView(cell.listView);

        // The nested list gets a fixed height of cell.height dp and scrolls inside it.
        cell.listView.getLayoutParams().height = dpToPx(cell.height);
        cell.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle ListView touch events.
                v.onTouchEvent(event);
                // Always consumes the event after passing it to the list itself, so the list
                // handles scrolling and clicks even while the parent is blocked from intercepting.
                return true;
            }
        });
        if (cell.layoutMode == 1) {
            cell.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItemAdapter adapter = (ItemAdapter) parent.getAdapter();
                    CellItem clicked = adapter.getItem(position);
                    // Reports the original index saved in position, not the adapter position.
                    listener.fItemClickListener4SuperHash(clicked.position);
                }
            });
        }

    }

    /**
     * Renders each key/value as a horizontal row, with the value string able to carry markers:
     * "NULL" shows only the key at full width, "BOLD" shows only the key in bold, and a value
     * containing "RIGHT" is shown right-aligned with no colon after the key. Any other value is
     * shown on the right half of the row.
     */
    private void initLayout4SuperCellHashView(CellItem cell) {
        if (cell.data == null) return;

        cell.layout.setOrientation(LinearLayout.VERTICAL);

        int countColumns = cell.data.size();
        String[] keys = new String[countColumns];
        cell.data.keySet().toArray(keys);

        for (int i = 0; i < cell.data.size(); i++) {
            String key = RussianText.translate(keys[i]);
            String val = cell.data.get(keys[i]);
            LinearLayout lay = new LinearLayout(context);
            lay.setOrientation(LinearLayout.HORIZONTAL);
            TextView keyView = new TextView(context);
            keyView.setGravity(Gravity.LEFT);
            lay.addView(keyView);
            // Key-only rows let the key span the whole row instead of the left half.
            if (val.equals("NULL") || val.equals("BOLD")) keyView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            else {
                keyView.getLayoutParams().width = BaseListView.PX_WIDTH/2 -
                        dpToPx(16);
                if (!val.contains("RIGHT")) key += ":";
            }
            if (val.equals("BOLD")) {
                keyView.setTypeface(null, Typeface.BOLD);
            }
            keyView.setText(Html.fromHtml(key));
            keyView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (val.contains("RIGHT")) keyView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // A value view is created only for rows that have a value, which is why the two
            // key-only markers are excluded here.
            if (!val.equals("NULL") && !val.equals("BOLD")) {
                TextView valueView = new TextView(context);
                valueView.setText(Html.fromHtml(RussianText.translate(val)));
                // When the cell reports a match for the value, the row gets a blue-green
                // background and the text returned by cell.highlight replaces the HTML text.
                if (cell.isNeedHighLight(RussianText.translate(val))) {
                    valueView.setBackgroundColor(gColor(R.color.colorBlueGreen));
                    valueView.setText(cell.highlight(RussianText.translate(val)));
                }
                valueView.setGravity(Gravity.LEFT);
                lay.addView(valueView);
                valueView.getLayoutParams().width = BaseListView.PX_WIDTH / 2;
                valueView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (val.contains("RIGHT")) {
                    // Shows only the text after the first '@', e.g. "RIGHT@12" shows "12". Without
                    // an '@', indexOf returns -1 and the whole value is kept.
                    valueView.setText(Html.fromHtml(RussianText.translate(val.substring(val.indexOf('@') + 1))));
                    valueView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    valueView.setGravity(Gravity.RIGHT);
                }
            }
            cell.layout.addView(lay);
            // Each row is the screen width minus 16dp on each side.
            lay.getLayoutParams().width = BaseListView.PX_WIDTH - dpToPx(16*2);

            // Resets the same background on every pass; the result is one 2dp rounded light
            // background for the whole cell.
            GradientDrawable grad = createSolidBackground(2, R.color.colorLightAlpha);
            cell.layout.setBackground(grad);
        }
    }

    /**
     * Converts dp to pixels, rounding half up before the int cast truncates, e.g. 21.6dp at
     * density 2.625 is 56.7 + 0.5, which gives 57px.
     */
    private int dpToPx(double dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Gives press feedback by halving alpha while held, and reports a click on release. The Rect
     * and location array belong to this one listener and are reused on every touch.
     */
    private void setTouchListener(final CellItem cell) {
        cell.layout.setOnTouchListener(new View.OnTouchListener() {

            Rect rect = new Rect();
            int[] location = new int[2];

            // Converts the view's drawing rect to screen coordinates so it can be compared with
            // the raw screen position of the event.
            private boolean inViewInBounds(View view, int x, int y) {
                view.getDrawingRect(rect);
                view.getLocationOnScreen(location);
                rect.offset(location[0], location[1]);
                return rect.contains(x, y);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN returns true, which keeps the UP and CANCEL events coming to
                // this listener; later events return false.
                boolean consumed = true;
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        consumed = false;
                        // baseId is the position this cell had when getView last drew it, and it
                        // is passed as both position and id. A release outside the cell cancels.
                        if (inViewInBounds(v, (int) event.getRawX(), (int) event.getRawY()))
                            listener.fItemClickListener(v, cell.baseId, cell.baseId);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture only restores alpha and reports no click.
                        v.setAlpha(1f);
                        consumed = false;
                        break;

                    default:
                        consumed = false;
                        break;

                }
                // The view's own touch handling still runs on every event, alongside the dimming
                // and click reporting.
                v.onTouchEvent(event);
                return consumed;
            }
        });
    }

    /**
     * Two-color gradient from bottom-left to top-right with corners rounded by radius dp.
     */
    GradientDrawable createGradientBlTr(int radius, int colorRes1, int colorRes2) {
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BL_TR,
                new int[] {gColor(colorRes1), gColor(colorRes2)});
        grad.setCornerRadius(dpToPx(radius));
        return grad;
    }

    /**
     * Two-color gradient from top-left to bottom-right with corners rounded by radius dp.
     */
    GradientDrawable createGradientTlBr(int radius, int colorRes1, int colorRes2) {
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {gColor(colorRes1), gColor(colorRes2)});
        grad.setCornerRadius(dpToPx(radius));
        return grad;
    }

    /**
     * Single-color rounded rectangle; radius is in dp and converted through dpToPx.
     */
    GradientDrawable createSolidBackground(int radius, int colorRes1) {
        GradientDrawable grad = new GradientDrawable();
        grad.setCornerRadius(dpToPx(radius));
        grad.setColor(gColor(colorRes1));
        return grad;

    }
    @Override
    public boolean isEnabled(int position) {
        return items.get(position).type != 0 &&
                items.get(position).type != 6 &&
                items.get(position).type != 2;
    }

    @Override
    public CellItem getItem(int position) {
        return items.get(position);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Records the current position for the touch listener, which reports it on release.
        items.get(position).baseId = position;

        // Builds a layout only the first time a cell is shown. Type 7 is rebuilt on each call so
        // its filtered nested list follows the current search query.
        if (items.get(position).layout == null || items.get(position).type == 7)
            initLayout(items.get(position));

        View v = items.get(position).layout;

        if (animateNewItems) {
            // A type animates when it shares any bit with the mask, e.g. mask 4 matches type 4 and
            // 16388, while type 0 never animates; the fade from 0.3 to full opacity replays on
            // every getView of a matching row.
            if ((items.get(position).type & animationMask) != 0) {
                Animation anim = new AlphaAnimation(0.3f, 1.0f);
                anim.setDuration(400);
                v.startAnimation(anim);
            }
        }
        return v;
    }
}
