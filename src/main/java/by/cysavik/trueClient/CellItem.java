/*
 * Models one list row. It holds a numeric type, a title or key/value text, a data map or a map of
 * response rows, optional child options, view references, flags, and a lowercased search query.
 * Each constructor sets every field to a default, then calls setType, which also resets position
 * and height, and then fills in what its row kind needs. Titled rows keep the given type; data
 * rows keep the given type; option groups are type 4 with type 16388 children; hash rows are type
 * 7; and key/value rows are type 6. The search helpers compare lowercased text against the query.
 */
package by.cysavik.trueClient;

import android.text.Html;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.LinkedHashMap;
import java.util.List;

public class CellItem {

	/**
	 * Height restored by every setType call.
	 */
	public static final int defHeight = 54;

	int type;
	String title;
	ImageView icon;
	CellItem parent;
	List<CellItem> children;
	LinearLayout layout;
	EditText input;
	SwitchCompat switchView;
	boolean checkable;
	boolean selected;
	boolean enabled;
	boolean expanded;
	boolean clickable;
	boolean highlighted;
	boolean hasInput;
	/**
	 * CardList sets this to 1 on its card cell.
	 */
	int layoutMode;
	/**
	 * Fallback id returned by FineID while position is -1.
	 */
	int baseId;
    LinkedHashMap<String,String> data;
    LinkedHashMap<Integer,LinkedHashMap<String, String>> responseHashes ;
    ListView listView;
    TextView titleView;
    TextView valueView;
    TextView label;
	boolean hidden;
	boolean selectable;
    /**
     * Always stored lowercased through setSearchQ and starts as "".
     */
    private String query;

	String keyText;
	String valueText;

    /**
     * Returns position, or baseId while position is -1. For example, position 2 returns 2, and
     * position -1 with baseId 5 returns 5.
     */
    public int FineID() {
        return (position == -1 ? baseId : position);
    }

    /**
     * Returns true if any data value contains the query, ignoring case. An empty query matches any
     * non-empty map, and null data never matches.
     */
    public boolean isMatchQ() {
		if (data==null) return false;
		for (String value : data.values()) {
			if (value.toLowerCase().contains(query)) return true;
		}
		return false;
	}

    /**
     * Returns false with no data or an empty query; otherwise it checks the given value, ignoring
     * case.
     */
    public boolean isNeedHighLight(String value) {
		if (data == null) {
			return false;
		}
		else
		if (query.equals("")) {
			return false;
		}
		else {
			return value.toLowerCase().contains(query);
		}
	}

    /**
     * Finds the first case-insensitive match, takes that slice in its original case, and wraps
     * every occurrence of the slice in a red font tag before parsing it as HTML. For example,
     * "Card" with query "ar" gives C<font color='red'>ar</font>d. Call it only for values for
     * which isNeedHighLight returned true.
     */
    public Spanned highlight(String value) {
		int strPos = value.toLowerCase().indexOf(query);
		String resString = value.substring(strPos, strPos+query.length());
		resString = value.replace(resString,"<font color='red'>"+resString+"</font>");
		return Html.fromHtml(resString);
	}

    public String getSearchQ() {
    	return query;
    }
    public void setSearchQ(String sq) {
    	query = sq.toLowerCase();
    }


    double height;
	String group;
	int position;	// for center-cell. Position in list controls
	/**
	 * Data row: the map is assigned after setType, and the row keeps the given type.
	 */
	CellItem(int tp, LinkedHashMap<String, String> data) {
		hasInput = false;
		height = defHeight;
		icon = null;
        selected = false;
        title = "";
		layoutMode = 0;
		label = null;
		input = null;
		switchView = null;
		this.data = null;
		this.responseHashes = null;
		listView = null;
		titleView = null;
		valueView = null;
		highlighted = false;
		clickable = false;
		checkable = false;
        hidden = false;
        enabled = false;
		parent = null;
		children = null;
		group = "";
		expanded = false;
		layout = null;
        query = "";
		setType(tp);
		this.data = data;
	}

	double getHeight () {
		return height;
	}
	/**
	 * Also resets position to -1 and height to the default, so set position or height only after
	 * calling it.
	 */
	void setType(int tp) {
		type = tp;
		position = -1;
		height = defHeight;
	}
	CellItem(String name, int tp) {
        icon = null;
        selected = false;
        title = "";
		layoutMode = 0;
		label = null;
		input = null;
		switchView = null;
		data = null;
		this.responseHashes = null;
		listView = null;
		titleView = null;
		valueView = null;
		highlighted = false;
		clickable = false;
		checkable = false;
        hidden = false;
        enabled = false;
		parent = null;
		children = null;
		group = "";
		expanded = false;
		layout = null;
        query = "";
        hasInput = false;
		setType(tp);
		title = name;
	}

	/**
	 * Turns this cell into a type 4 group that is its own parent, with one type 16388 child per
	 * option indexed from 0. The group's position becomes the index of the option equal to name,
	 * e.g. name "B" in ["A","B"] gives 1; with no match it stays -1.
	 */
	void initChildren(String name, String[] options, String currentGroup) {
		setType(4);
		title = name;
		parent = this;
		group = currentGroup;
		children = new java.util.ArrayList<>();
		int i = 0;
		
		for (String option : options) {
			CellItem member = new CellItem(option, 16388);
			member.parent = this;
			member.group = currentGroup;
			member.position = i;
			if (name.equals(option)) {
				parent.position = i;
			}
			children.add(member);
			i++;
		}
	}
	/**
	 * Builds an option group the same way initChildren does.
	 */
	CellItem(String name, String[] options, String currentGroup) {
        icon = null;
        selected = false;
        title = "";
		layoutMode = 0;
		label = null;
		input = null;
		switchView = null;
		data = null;
		this.responseHashes = null;
		listView = null;
		titleView = null;
		valueView = null;
		highlighted = false;
		clickable = false;
		checkable = false;
        hidden = false;
        enabled = false;
		parent = null;
		children = null;
		group = "";
		expanded = false;
		layout = null;
        query = "";
        hasInput = false;
		setType(4);
		title = name;
		parent = this;
		group = currentGroup;
		children = new java.util.ArrayList<>();
		int i = 0;
		
		for (String option : options) {
			CellItem member = new CellItem(option, 16388);
			member.parent = this;
			member.group = currentGroup;
			member.position = i;
			if (name.equals(option)) {
				parent.position = i;
			}
			children.add(member);
			i++;
		}
	}
	
	
	void setHeight(double h) {
		height = h;
	}

	/**
	 * Type 7 row holding response rows keyed by index.
	 */
	CellItem (LinkedHashMap<Integer, LinkedHashMap<String, String>> hashes) {
        icon = null;
        selected = false;
        title = "";
		layoutMode = 0;
		label = null;
		input = null;
		switchView = null;
		data = null;
		responseHashes = null;
		listView = null;
		titleView = null;
		valueView = null;
		highlighted = false;
		clickable = false;
		checkable = false;
        hidden = false;
        enabled = false;
		parent = null;
		children = null;
		group = "";
		expanded = false;
		layout = null;
        query = "";
        hasInput = false;
		setType(7);
		responseHashes = hashes;
	}
	/**
	 * Type 6 row with separate key and value text.
	 */
	CellItem(String key, String value) {
        icon = null;
        selected = false;
        title = "";
		layoutMode = 0;
		label = null;
		input = null;
		switchView = null;
		data = null;
		responseHashes = null;
		listView = null;
		titleView = null;
		valueView = null;
		highlighted = false;
		clickable = false;
		checkable = false;
        hidden = false;
        enabled = false;
		parent = null;
		children = null;
		group = "";
		expanded = false;
		layout = null;
        query = "";
        hasInput = false;
		setType(6);
		keyText = key;
		valueText = value;
	}
}
