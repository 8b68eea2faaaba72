/*
 * Flips a tile in two halves. flip starts a to-middle animation on the face view; when it ends,
 * the front and back views swap visibility and a from-middle animation plays on the same face
 * view. Both animations use this object as listener, but the identity check means only the end of
 * the first half does any work.
 */
package com.lanviren.assistant.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lanviren.assistant.R;

/*
 * AnimFlipTile - 2D tile which flips to show "back side"
*/
public class AnimFlipTile implements Animation.AnimationListener{
	private Animation animFlipToMiddle;
	private Animation animFlipFromMiddle;
	private View faceView;
	private View frontView;
	private View backView;
	
	public AnimFlipTile(Context context, View parentView, int faceViewId, int frontViewId, int backViewId){
		animFlipToMiddle = AnimationUtils.loadAnimation(context, R.anim.flip_to_middle);
		animFlipToMiddle.setAnimationListener(this);
		animFlipFromMiddle = AnimationUtils.loadAnimation(context, R.anim.flip_from_middle);
		animFlipFromMiddle.setAnimationListener(this);
		// All three ids must resolve under parentView; a missing one leaves a null field that
		// fails on the first flip.
		faceView = parentView.findViewById(faceViewId);
		frontView = parentView.findViewById(frontViewId);
		backView = parentView.findViewById(backViewId);
	}
	
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if(animation == animFlipToMiddle){
			if(frontView.getVisibility() == View.VISIBLE){
				frontView.setVisibility(View.GONE);
				backView.setVisibility(View.VISIBLE);
			}
			else{
				frontView.setVisibility(View.VISIBLE);
				backView.setVisibility(View.GONE);
			}
			// Clearing first drops the finished half, so the second half starts fresh on the
			// swapped views.
			faceView.clearAnimation();
			faceView.setAnimation(animFlipFromMiddle);
			faceView.startAnimation(animFlipFromMiddle);
		}
	}
	

	/*
	 * flip()
	 * run flip animation
	*/
	public void flip(){
		faceView.clearAnimation();
		faceView.setAnimation(animFlipToMiddle);
		faceView.startAnimation(animFlipToMiddle);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
