/*
 * Describes a directory category with its forum count and child categories, and draws it as a list
 * row. The icon URL is built from the category id.
 */
package com.syledor.tapatalkmuslmah.bean;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.syledor.tapatalkmuslmah.TapatalkApp;

import java.io.Serializable;
import java.util.ArrayList;

public class TapatalkCategory extends BaseBean implements Serializable {
    private int numberOfForums;
    /**
     * Starts empty and only grows through addChildCat.
     */
    private ArrayList<TapatalkCategory> childCat = new ArrayList<TapatalkCategory>();

    public int getNumberOfForums() {
        return numberOfForums;
    }

    public void setNumberOfForums(int n) {
        numberOfForums = n;
    }

    public ArrayList<TapatalkCategory> getChildCat() {
        return childCat;
    }

    public void addChildCat(TapatalkCategory child) {
        childCat.add(child);
    }

    /** The directory serves each category's icon under icons/cat<id>.png. */
    public String getIconURL() {
        // Example: id "12" gives directory_url + "icons/cat12.png".
        return id == null ? null : TapatalkApp.directory_url + "icons/cat" + id + ".png";
    }

    public View getListItemView(int position, View convertView, ViewGroup parent, Activity act) {
        // The count is shown in parentheses, for example "(5)" for five forums.
        return row(act, convertView, getIcon(), name, "(" + numberOfForums + ")");
    }
}
