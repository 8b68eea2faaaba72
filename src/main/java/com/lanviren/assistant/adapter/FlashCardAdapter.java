/*
 * Builds two-sided flashcards for HSK records. The front holds the word in the preferred script
 * with its pinyin. The back holds the first two translations or, in pinyin mode, the pinyin. Both
 * sides show a star rating of half the correct-answer count. The flags behind the setters are read
 * on the next getView, so a change shows only once views are bound again. A position past the end
 * yields a "Set completed" card, and tapping a card while flipping is enabled flips it and marks
 * the adapter as flipped.
 */
package com.lanviren.assistant.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanviren.assistant.R;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.util.AnimFlipTile;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.List;

/**
 * Custom adapter for flashcards.
 * Show the flashcards and number of stars, and turns them around if needed.
 * 
 */
public class FlashCardAdapter extends ArrayAdapter<HSKRecord> {
	private int resource;
	private SharedPreferences prefs;
	/**
	 * Pinyin reveal delay in milliseconds. Zero or more fades the pinyin in after that delay, -1
	 * always shows it, and -2 hides it. The constructor always overwrites this default.
	 */
	private int showPinYinDelay = 1000;
	private View flashView = null;
	
	public FlashCardAdapter(Context context, int textViewResourceId,
			List<HSKRecord> objects) {
		super(context, textViewResourceId, objects);
		resource = textViewResourceId;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		isSimplified = prefs.getBoolean("pref_version", true);
		if (prefs.getBoolean("pref_pinyin", true)){				
			// The preference is stored as a string and parsed here; a stored -1 takes the
			// show-always branch in getView.
			showPinYinDelay = Integer.parseInt(prefs.getString("pref_pinyin_delay", "0"));
		}else{
			// -2 marks pinyin as switched off, so getView keeps the front's bottom text hidden.
			showPinYinDelay = -2;
		}
	}
	
	

	private boolean flipEnabled = true;
	private boolean flipped = false;
	private boolean isSimplified = true;
	private boolean reversed = false;
	private boolean pinyinMode = false;
	private boolean showPinYin = false;
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HSKRecord de = null;
		// getItem throws for a position beyond the list, which leaves de null and draws the
		// completion card below.
		try{
			de = getItem(position);
		}catch(Exception ex){}
		
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resource, null);
		}
        v.setTag(R.id.id_position_tag, position);
        View front = v.findViewById(R.id.animFlipTileFront);
        View back = v.findViewById(R.id.animFlipTileBack);
        RatingBar rating = (RatingBar)v.findViewById(R.id.flashRatingBar);
        RatingBar ratingBack = (RatingBar)v.findViewById(R.id.flashRatingBarBack);
        
        //Decide which side to show
		if (!reversed){
	        front.setVisibility(View.VISIBLE);
	        back.setVisibility(View.INVISIBLE);
		}else{
			front.setVisibility(View.INVISIBLE);
			back.setVisibility(View.VISIBLE);
		}
		TextView textTop = (TextView) v.findViewById(R.id.flipFrontTopText);
        TextView textBottom = (TextView) v.findViewById(R.id.flipFrontBottomText);
        if (de == null){
        	textTop.setText("Set\ncompleted");
        	Helpers.setFontSizeFromResource(getContext(), textTop, R.dimen.flash_finish_font_size);
        	textBottom.setVisibility(View.INVISIBLE);
        	// Returns before the colors, ratings, texts and listeners are set.
        	return v;
        }
        GradientDrawable fgd;
        if (de.getHskLevel()==Constants.NOT_HSK){
        	fgd = (GradientDrawable)v.findViewById(R.id.animFlipTileFace).getBackground();
        	fgd.setColor(Color.rgb(189,184,184));
        }else{
        	fgd = (GradientDrawable)v.findViewById(R.id.animFlipTileFace).getBackground();
        	// HSK level n maps to palette index ((n-1)*4+1), wrapped by the palette length; for
        	// example, level 2 uses index 5.
        	fgd.setColor(Constants.WindowsColors[(((de.getHskLevel()-1)*4)+1)%Constants.WindowsColors.length]);
        }
        
		textBottom.setVisibility(View.VISIBLE);
		
		
		// RatingBar receives half the correct count, so 5 correct answers show 2.5 stars.
		rating.setRating(de.getCorrectCnt()/2f);
		ratingBack.setRating(de.getCorrectCnt()/2f);
		
		
        // In pinyin mode the pinyin moves to the back, so the front's bottom text is hidden.
        if (pinyinMode){
        	textBottom.clearAnimation();
        	textBottom.setVisibility(View.INVISIBLE);
        }else if (showPinYinDelay>=0 && !showPinYin){
        	Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
    		anim.setDuration(1500);
    		if (showPinYinDelay > 0)
    			anim.setStartOffset(showPinYinDelay);
    		anim.setFillAfter(true);
    		anim.setFillEnabled(true);
        	textBottom.setVisibility(View.INVISIBLE);
        	textBottom.setAnimation(anim);
        	textBottom.startAnimation(anim);
        	
		}else if (showPinYin){
			textBottom.clearAnimation();
			textBottom.setVisibility(View.VISIBLE);
		}else{
			//show always
			if (showPinYinDelay == -1){
				textBottom.clearAnimation();
				textBottom.setVisibility(View.VISIBLE);
			}else if (showPinYinDelay == -2){
				textBottom.clearAnimation();
				textBottom.setVisibility(View.INVISIBLE);
			}
		}
		
		//SET VALUES
		String chineseText;
		if (isSimplified)
			chineseText = de.getSimplified();
		else
			chineseText = de.getTraditional();
		// Words longer than three characters break after the second character.
		chineseText = (chineseText.length()>3)?(chineseText.substring(0, 2)+"\n"+chineseText.substring(2)):chineseText;
		textTop.setText(chineseText);
		Spannable pinyinText = Helpers.formatPinYin(de.getPinYin(),false);
		textBottom.setText(pinyinText);

		//SET LISTENERS
		
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				if (flipEnabled){
					// Set once any card is flipped; it is cleared only through setFlipped.
					flipped = true;
					AnimFlipTile fl = new AnimFlipTile(getContext(),view,R.id.animFlipTileFace, R.id.animFlipTileFront, R.id.animFlipTileBack);
					fl.flip();

				}
			}
		});

		textTop = (TextView) v.findViewById(R.id.flipBackTopText);
        textBottom = (TextView) v.findViewById(R.id.flipBackBottomText);
      
      
        if (pinyinMode){
        	textTop.setText(pinyinText);
        }else{        
	        String[] translations = de.getTranslations();
	        String translation1;
	        String translation2 = null;
	        // Assumes at least one translation. Doubled single quotes in the stored text are
	        // turned back into single quotes.
	        translation1 = translations[0].replace("''", "'");
	        if (translations.length>1)
	        	translation2 = translations[1].replace("''", "'");
			textTop.setText((translation2==null)?(translation1):(translation1+"\n"+translation2));
        }
		textBottom.setText("");
		
		flashView = v;
		return v;
	}


	public boolean isFlipEnabled() {
		return flipEnabled;
	}


	public void setFlipEnabled(boolean flipEnabled) {
		this.flipEnabled = flipEnabled;
	}


	public boolean isFlipped() {
		return flipped;
	}


	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}


	public boolean isShowPinYin() {
		return showPinYin;
	}


	public void setShowPinYin(boolean showPinYin) {
		this.showPinYin = showPinYin;
	}


	public boolean isReversed() {
		return reversed;
	}


	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}



	public boolean isPinyinMode() {
		return pinyinMode;
	}



	public void setPinyinMode(boolean pinyinMode) {
		this.pinyinMode = pinyinMode;
	}
	
}
