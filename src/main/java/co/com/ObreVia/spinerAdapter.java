/*
 * Supplies the rows of a spinner from a String array, inflating a custom row layout and, for the
 * labels "Open", "Copy", "Paste", "Delete", "Rename" and "Share", placing a stock Android menu
 * icon to the right of the text. The empty label gets text and padding but no icon. Labels that
 * match none of these checks leave the row's text and icon as the inflated or recycled view
 * already had them. The closed spinner and its drop-down list render the same way, because
 * getDropDownView hands off to getView.
 */
package co.com.ObreVia;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.com.SylaVio.R;

public class spinerAdapter extends ArrayAdapter<String> {

    /**
     * Same array given to the superclass; getView and getItem index it directly, so every position
     * they receive must lie within its length.
     */
    private String[] objects;

    public spinerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout_ attributes on the row's root element
            // are not applied against the spinner.
            convertView = inflater.inflate(R.layout.spinner_personalizado,
                    null);
        }

        // each known action gets its menu icon drawn to the right of the text
        String curItem = objects[position];
        // Passing 0 for all four drawables strips any icon a recycled row kept from an earlier
        // label.
        if (curItem.equals("")) {
            TextView txt = convertView
                    .findViewById(R.id.textViewSpinnerItem);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            txt.setText(curItem);
            // setPadding takes pixels: 15 above and below, none at the sides.
            txt.setPadding(0, 15, 0, 15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
        }


        if (curItem.equals("Open")) {
            TextView txt = convertView
                    .findViewById(R.id.textViewSpinnerItem);
            // The third argument is the right-hand drawable, so the icon sits after the text; the
            // left, top and bottom slots are cleared with 0.
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_upload, 0);

            txt.setText(curItem);
            txt.setPadding(0, 15, 0, 15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
        }


        if (curItem.equals("Copy")) {
            TextView txt = convertView
                    .findViewById(R.id.textViewSpinnerItem);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_save, 0);

            txt.setText(curItem);
            txt.setPadding(0, 15, 0, 15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
        }


        if (curItem.equals("Paste")) {
            TextView txt = convertView
                    .findViewById(R.id.textViewSpinnerItem);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_add, 0);

            txt.setText(curItem);
            txt.setPadding(0, 15, 0, 15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
        }


        if (curItem.equals("Delete")) {
            TextView txt = convertView
                    .findViewById(R.id.textViewSpinnerItem);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_delete, 0);

            txt.setText(curItem);
            txt.setPadding(0, 15, 0, 15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
        }


        if (curItem.equals("Rename")) {
            TextView txt = convertView
                    .findViewById(R.id.textViewSpinnerItem);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_edit, 0);


            txt.setText(curItem);
            txt.setPadding(0, 15, 0, 15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
        }



        if (curItem.equals("Share")) {
            TextView txt = convertView
                    .findViewById(R.id.textViewSpinnerItem);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_share, 0);

            txt.setText(curItem);
            txt.setPadding(0, 15, 0, 15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
        }


        // The same view comes back whether or not a branch matched, so a recycled row with an
        // unknown label keeps its previous contents.
        return convertView;
    }

    @Override
    public String getItem(int position) {
        // Reads the constructor's array directly, so a position outside it throws
        // ArrayIndexOutOfBoundsException.
        return objects[position];
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse getView, so they get the same icons, padding and gravity as the
        // selected row.
        return getView(position, convertView, parent);
    }


}
