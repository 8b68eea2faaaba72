/*
 * Shows dictionary matches as tiles in a RecyclerView, with the last entry of the list drawn at
 * position 0 by mapping each position p to index size − 1 − p. The character form is picked by the
 * "pref_version" preference, which is read once when the adapter is built. The selection is kept
 * as an adapter position. A tap stores that position, hands the tapped entry to the overridable
 * onViewClicked hook and then rebinds every row. updateList swaps the contents and resets the
 * selection but does not notify, so callers must call notifyDataSetChanged themselves for the new
 * matches to show.
 */
package com.lanviren.assistant.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanviren.assistant.R;
import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.intrfaces.OnTouchActionInterface;
import com.lanviren.assistant.util.AnimRot3D;
import com.lanviren.assistant.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * MatchAdapter
 *  Shows dictionary matches as a row of small tiles, last match first
 *
 */

public class MatchAdapter  extends RecyclerView.Adapter<MatchAdapter.MyViewHolder> implements OnTouchActionInterface {

    private Context context;
    private List<DictEntry> matchList;
    private final boolean isSimplified;

    /**
     * Adapter position, not list index: 0 is the tile showing the last entry of matchList.
     */
    private int selectedPos = 0;

    public MatchAdapter(Context mContext) {

        context = mContext;
        matchList = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here, defaulting to simplified; a later change of the preference is not seen
        // by this adapter.
        isSimplified = prefs.getBoolean("pref_version", true);

        // The adapter itself is passed as the OnTouchActionInterface listener, whose OnClick and
        // OnLongClick below do nothing.
        rot3d = new AnimRot3D(this);

    }

    private final AnimRot3D rot3d;


    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * alter the rows.
     */
    public void updateList(List<DictEntry> newMatch) {
        matchList.clear();
        matchList.addAll(newMatch);
        selectedPos = 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.small_horiz_tile_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Matches are listed in reverse order of the list
        int actualIndex = matchList.size() - 1 - position;

        DictEntry match = matchList.get(actualIndex);
        holder.flipFrontTopText.setText(isSimplified ? match.getSimplified() : match.getTraditional());

        boolean isSelected = (selectedPos == position) ;
        holder.itemView.setSelected(isSelected);

        int tileColor;
        if (match.getHskLevel() != Constants.NOT_HSK) {
            // Each HSK level steps four colors along the palette, wrapping by its length: level 1
            // gives index 1, level 2 gives 5, level 3 gives 9.
            tileColor = Constants.WindowsColors[(1 + (match.getHskLevel() - 1) * 4) % Constants.WindowsColors.length];
        }
        else {
            // Non-HSK entries get a fixed opaque grey.
            tileColor = 0xFFBDB8B8;
        }

        holder.animFlipTileFace.setBackgroundColor(tileColor);


        if (match.getHskLevel() != Constants.NOT_HSK) {
            holder.flipFrontBottomText.setText("HSK " + String.valueOf(match.getHskLevel()));
        }
        else {
            holder.flipFrontBottomText.setText("");
        }

        // Setting Highlight if this tile has been selected
        if (selectedPos == position) {
            // The highlight is painted on the whole item view, while the face keeps its own HSK
            // color set above.
            holder.animFlipTile.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_orange_dark));
        }
        else {
            holder.animFlipTile.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }


    }

    @Override
    public int getItemCount() {
        return matchList.size();
    }


    // MyViewHolder
    public class MyViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {


        public TextView flipFrontTopText, flipFrontBottomText;
        public View animFlipTileFace, animFlipTile;

        public MyViewHolder(View view) {
            super(view);
            itemView.setOnClickListener(this);

            flipFrontTopText = (TextView) view.findViewById(R.id.flipFrontTopText);
            flipFrontBottomText = (TextView) view.findViewById(R.id.flipFrontBottomText);
            animFlipTileFace = view.findViewById(R.id.animFlipTileFace);

            animFlipTile = view;
        }

        @Override
        public void onClick(View view) {

            // A position of −1 (no position) gives actualIndex = size below, which the bounds
            // check skips.
            selectedPos = getLayoutPosition();

            // Math.max keeps the index from going negative when the position is past the end of a
            // list that has shrunk.
            int actualIndex = Math.max(0, matchList.size() - 1 - selectedPos);
            if (actualIndex < matchList.size()) {
                onViewClicked(matchList.get(actualIndex));
            }

            // Rebinds every row so that the previously selected tile loses its highlight.
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to a tapped entry.
     */
    protected void onViewClicked(DictEntry tappedEntry) {
    }

    @Override
    public void OnClick(View nextView, int animIndex) {

    }

    @Override
    public void OnLongClick(View nextView, int animIndex) {

    }
}
