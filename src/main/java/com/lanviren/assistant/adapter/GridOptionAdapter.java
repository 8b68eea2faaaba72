/*
 * Fills a grid of option tiles, each colored by its position and showing a GridOption's title and
 * subtitle. A flip-style tile flips when tapped. A button-style tile gets the shared AnimRot3D
 * touch handler, which is built with this adapter as its callback. This adapter's OnClick passes
 * the position and option on to the OnOptionSelectedListener. An optional delete button reports
 * its tile to the same listener through onDeleteProgress.
 */
package com.lanviren.assistant.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanviren.assistant.R;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.intrfaces.OnOptionSelectedListener;
import com.lanviren.assistant.intrfaces.OnTouchActionInterface;
import com.lanviren.assistant.util.AnimFlipTile;
import com.lanviren.assistant.util.AnimRot3D;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.List;

/**
 * Custom adapter for option tiles.
 * Show the buttons and interact with the listener when they're clicked
 * 
 */
public class GridOptionAdapter extends ArrayAdapter<GridOption> implements OnTouchActionInterface{
	private int resource;
	private AnimRot3D rot3d;
	private Context context = null;
	private OnOptionSelectedListener listener = null;
	/**
	 * The list given to the constructor; getView and both callbacks index into it directly by
	 * position.
	 */
	private List<GridOption> objects = null;
	private int colorOffset = 0;
	
	public GridOptionAdapter(Context context, int resource, List<GridOption> objects, OnOptionSelectedListener listener) {
		super(context, resource, objects);
		this.resource = resource;
		this.context = context;	
		this.objects = objects;	
		this.listener = listener;
		// One handler instance serves every button-style tile and reports back to this adapter as
		// its OnTouchActionInterface.
		rot3d = new AnimRot3D(this);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GridOption data = objects.get(position);
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resource, null);
		}
        v.setTag(R.id.id_position_tag, position);
        GradientDrawable fgd = (GradientDrawable)v.findViewById(R.id.animFlipTileFace).getBackground();
		// Position 2 with offset 1 picks index 2*4+1 = 9, wrapped by the palette length, so
		// neighbouring tiles sit four palette entries apart.
		fgd.setColor(Constants.WindowsColors[(position*4+colorOffset)%Constants.WindowsColors.length]);
		
		TextView textTop = (TextView) v.findViewById(R.id.flipFrontTopText);
        TextView textBottom = (TextView) v.findViewById(R.id.flipFrontBottomText);
        textTop.setText(data.getTitle());
        textBottom.setText(data.getSubtitle());	 
        // A size of 0 or less keeps the layout's own text size.
        if (data.getTitleSize()>0){
        	textTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data.getTitleSize());
        }
        if (data.getSubtitleSize()>0){
        	textBottom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data.getSubtitleSize());
        }
        
        if (data.getOptionStyle() == GridOption.OptionStyleEnum.FlipStyle){
	        // A recycled button tile's touch handler would take this tile's taps.
	        v.setOnTouchListener(null);
	        // A new listener on each bind; the flip animates this tile's face between its front
	        // and back views.
	        v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					AnimFlipTile fl = new AnimFlipTile(context,view,R.id.animFlipTileFace, R.id.animFlipTileFront, R.id.animFlipTileBack);
					fl.flip();					
				}
			});
	        
			// The back side's texts get the same size overrides as the front.
			textTop = (TextView) v.findViewById(R.id.flipBackTopText);
			textBottom = (TextView) v.findViewById(R.id.flipBackBottomText);
	        if (data.getTitleSize()>0){
	        	textTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data.getTitleSize());
	        }
	        if (data.getSubtitleSize()>0){
	        	textBottom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data.getSubtitleSize());
	        } 
        }else if (data.getOptionStyle() == GridOption.OptionStyleEnum.ButtonStyle){
        	// Clearing the click listener leaves taps to rot3d, so a recycled flip tile no longer
        	// flips.
        	v.setOnClickListener(null);
        	v.setOnTouchListener(rot3d);
        }
		
        ImageButton delButton = (ImageButton)v.findViewById(R.id.deleteButton);
        if (delButton!=null){
        	// GONE rather than INVISIBLE, so a hidden delete button takes no space.
        	delButton.setVisibility((data.isTrashShown())?(View.VISIBLE):(View.GONE));
        	delButton.setImageDrawable(Helpers.getDeleteDrawable(this.getContext()));
        	// The position is read back from the tag at tap time, so a recycled button reports the
        	// tile it now shows.
        	delButton.setTag(R.id.id_position_tag, position);
        	delButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag(R.id.id_position_tag);
					if (listener != null){
						listener.onDeleteProgress(index, objects.get(index));
					}
				}
        	});
        }
        return v;
	}


	@Override
	public void OnClick(View v, int position) {
		// With no listener set, the selection is dropped.
		if (listener != null){
			listener.onOptionSelected(position,objects.get(position));
		}
	}
	
	/**
	 * Returns the color offset used to render the tiles. 
	 * @return
	 */
	public int getColorOffset() {
		return colorOffset;
	}

	/**
	 * Define the color offset to render the tiles. 
	 * @param colorOffset
	 */
	public void setColorOffset(int colorOffset) {
		this.colorOffset = colorOffset;
	}



	/**
	 * Long presses on tiles do nothing.
	 */
	@Override
	public void OnLongClick(View v, int position) {
		
	}
	
}
