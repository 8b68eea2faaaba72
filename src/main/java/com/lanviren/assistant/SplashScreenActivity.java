/*
 * Shows a splash layout while two AsyncTasks fill the word databases one after the other, then
 * starts MainActivity and closes itself. onCreate opens and closes a writable database once, then
 * starts the HSK task. That task's onPostExecute runs on the UI thread and starts the dictionary
 * task, which reads the HSK database the first task stored in hskdb. The dictionary build reports
 * counts to onProgress, which swaps in a determinate progress bar on first use. When the
 * dictionary task finishes with the HSK flag set, launchApp runs.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanviren.assistant.data.DictionaryDatabase;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.intrfaces.ProgressListener;
import com.lanviren.assistant.util.MyDatabaseLoader;

/**
 * Displays a splash screen with progress bar while initializing the database in the background.
 * 
 * <p>
 * Populates the HSK and dictionary databases if necessary and runs the MainActivity activity
 * when it's ready.
 * 
 */
public class SplashScreenActivity extends Activity implements ProgressListener {

	/**
	 * Created lazily by switchProgressBar on the first progress report; null until then.
	 */
	protected ProgressBar pBar = null;
	private View firstLoadLabel = null;
	private boolean hskLoaded = false;
	private boolean dictLoaded = false;
	/**
	 * Written on the HSK task's worker thread and read by the dictionary task, which starts only
	 * after the HSK task has finished.
	 */
	private HSKDatabase hskdb = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash_screen_activity);
		splashProgressContainer = (RelativeLayout)this.findViewById(R.id.progressContainer);
		firstLoadLabel = this.findViewById(R.id.firstLoadLabel);
		
		
		// Open and close the database once before the loader tasks start.
		MyDatabaseLoader lo = new MyDatabaseLoader(this);
		SQLiteDatabase myDb = lo.getWritableDatabase();
		myDb.close();
		
		// Start the HSKDBLoadTask Task
		new HSKDBLoadTask().execute(R.raw.hsk_data);
	}
	
	private RelativeLayout splashProgressContainer;
	/**
	 * A static lock shared by every instance, held while the two loaded flags are written in the
	 * task callbacks.
	 */
	private static final Object syncObject=new Object();
	
	private void switchProgressBar(){
		if (splashProgressContainer !=  null){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Clears the container's contents and puts a horizontal bar in their place;
					// RelativeLayout.LayoutParams takes raw pixels, so 250 by 25 is a pixel size.
					splashProgressContainer.removeAllViews();
					
					pBar = new ProgressBar(SplashScreenActivity.this, null, android.R.attr.progressBarStyleHorizontal);
					pBar.setIndeterminate(false);
					pBar.setMax(110000);
					pBar.setProgress(0);
					
					int width=250;
					int height=25;
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width, height);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);	
					splashProgressContainer.addView(pBar, params);
					firstLoadLabel.setVisibility(View.VISIBLE);
				}
			});
		}		
	}
	
	private void launchApp(){
		//Go to the main activity and close this one
		startActivity(new Intent(this, MainActivity.class));
		// finish takes the splash off the back stack, so Back from MainActivity does not return
		// here.
		finish();		
	}
	
	
	private class HSKDBLoadTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// arg0 carries the raw resource id passed to execute in onCreate.
			hskdb = HSKDatabase.getDatabase(SplashScreenActivity.this,arg0);		
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer ... prog) {
			super.onProgressUpdate(prog);
		}
		
		@Override
		protected void onPostExecute(Integer result){
			super.onPostExecute(result);
			synchronized(syncObject){
				hskLoaded = true;
			}
			//Start DictDBLoadTask
			new DictDBLoadTask().execute();
		}
	}
	
	
	private class DictDBLoadTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Passes the activity both as the context and as the ProgressListener that receives
			// counts. hskdb is already set because this task is started from the HSK task's
			// onPostExecute.
			DictionaryDatabase.createDatabase(SplashScreenActivity.this, hskdb, SplashScreenActivity.this);
			return 0;
		}

		
		@Override
		protected void onPostExecute(Integer result){
			super.onPostExecute(result);
			synchronized(syncObject){
				dictLoaded = true;
				// hskLoaded is set before this task is started, so on this path the check passes.
				if(hskLoaded)
					launchApp();
			}
		}
	}


	
	@Override
	public void onProgress(final int count) {
		// Counts may arrive from the loader's worker thread, so all view work is posted to the UI
		// thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(pBar==null)
					switchProgressBar();
				// Only counts below the bar's maximum are shown; 120000 against the maximum of
				// 110000 set in switchProgressBar is dropped.
				if(pBar.getMax()>count)
					pBar.setProgress(count);
			}
		});
	}
}
