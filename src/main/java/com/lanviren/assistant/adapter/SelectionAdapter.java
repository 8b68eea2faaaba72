/*
 * Lists dictionary entries, each with its meanings and a toggle that shows whether the entry is
 * stored as a record in MyDatabase. Binding a row sets the toggle from a contains check. Tapping
 * the toggle writes to the database at once, inserting or removing a record built from the entry.
 * One shared click listener serves every row and finds its entry through the toggle's tag.
 */
package com.lanviren.assistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanviren.assistant.R;
import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;

import java.util.List;

/**
 *  SelectionAdapter
 *
 *  Lists dictionary entries with a toggle to add or remove each one as a record
 *
 */
public class SelectionAdapter extends ArrayAdapter<DictEntry> {

    private int resource;
    /**
     * Database handle obtained once from MyDatabase.getDatabase and used by both binding and the
     * toggle listener.
     */
    private MyDatabase mydb = null;
    private List<DictEntry> objects = null;


    public SelectionAdapter(Context context, int resource, List<DictEntry> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.objects = objects;

        mydb = MyDatabase.getDatabase(context);
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DictEntry entry = getItem(position);

        View v = convertView;

        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resource, null);
        }

        TextView translation = v.findViewById(R.id.selectionTranslation);

        String extraStr = "";
        String meaning0 = entry.getMeaning0();
        String meaning1 = entry.getMeaning1();

        // A second meaning is appended after a comma and a line break; when meaning1 is empty,
        // only meaning0 is shown.
        if (meaning1.length() > 0) {
            extraStr = meaning0 + ",\n" + meaning1;
        }
        else {
            extraStr = meaning0;
        }
        translation.setText(extraStr);

        final ToggleButton toggle =  v.findViewById(R.id.selectionToggle);
        // Reset on each bind, so a recycled toggle acts on the entry now shown and not on the one
        // it was first bound to.
        toggle.setTag(entry);
        toggle.setOnClickListener(toggleClickListener);
        // setChecked does not fire click listeners, so binding a row never writes to the database.
        toggle.setChecked(mydb.contains(new HSKRecord(entry)));


        return v;
    }


    // toggleClickListener
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Ignores any view whose tag is not a DictEntry.
            if (v.getTag() instanceof DictEntry) {

                DictEntry entry = (DictEntry)v.getTag();

                // By the time onClick runs, the toggle has already flipped, so isChecked is its
                // new state.
                if (((ToggleButton)v).isChecked()) {
                    mydb.insertOrUpdateRecord(new HSKRecord(entry));
                }
                else {
                    mydb.remove(new HSKRecord(entry));
                }
            }
        }
    };



}
