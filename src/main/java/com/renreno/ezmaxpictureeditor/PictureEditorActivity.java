/*
 * Edits a picture passed in by URI: it loads the image, scales it to the display width and stacks
 * layers over it in one FrameLayout pad, namely a finger-drawing view, a text box that can be
 * moved and resized with a corner handle, and a crop view. A TabHost with four tabs decides which
 * layers sit on the pad and sets the mIsDraw, mIsCrop and mIsPreview flags that the options menu,
 * the color callback and the merge dialog read. Previewing flattens the visible layers by taking
 * the pad's drawing cache, cutting it to mCanvasRect (the image's on-screen rectangle), writing it
 * as a PNG and reloading it as the only child of the pad. Saving takes the same snapshot, writes
 * it over the file path of the original URI and returns the new URI as the activity result.
 * mCanvasRect is first set once the pad has been laid out, so drawing, merging and saving depend
 * on that first layout having run.
 */
package com.renreno.ezmaxpictureeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxpicturecrop.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Registered as the ColorPickerDialog listener, so every color picked in the dialog arrives in
 * colorChanged, which applies it to the brush or to the text depending on the current mode.
 */
public class PictureEditorActivity extends TabActivity implements ColorPickerDialog.OnColorChangedListener {
	
	/**
	 * Used as the context for getSystemService inside anonymous listeners, where a bare this would
	 * refer to the listener.
	 */
	private final Context mApp=this;
	
	private String mUriString;
	private DrawingView mDrawingView;
	private Drawable mDrawable;
	private Paint mPaint;
	/**
	 * The three mode flags are set by the tab listener. Draw mode is the starting state, which
	 * matches the first tab. onPrepareOptionsMenu reads the flags to pick a menu group, and
	 * MergeDialogTask reads them to tell which layers must be re-added.
	 */
	private boolean mIsDraw=true;
	private boolean mIsCrop=false;
	private boolean mIsPreview=false;
	/**
	 * Set when a merge is confirmed. On the next switch to the text tab it makes the listener
	 * build a fresh, empty text box, because the old text is now part of the image.
	 */
	private boolean mPreviewIsSaved=false;
	private CropImageView mCropView;
	private ImageView mImageView;
	private FrameLayout mDrawingPad;
	private EditText mTextEditor;
	private ImageButton mAdjustTextButton;
	private Button mCropApplyButton;
	private Uri mCurrentImageUri;
	private Uri mNewImageUri;
	/**
	 * Pad size taken from the first global layout. createTextEditor centers the box with these
	 * values, so it must run only after they are set.
	 */
	private int mLayoutWidth, mLayoutHeight;
	/**
	 * Center of the resize handle at its starting position, recorded by initAdjustButtonPosition.
	 */
	private int mMinButtonCenterX, mMinButtonCenterY;
	private double mNewAngle;
	private double mOriginalAngle;
	/**
	 * Center of the text box in pad coordinates. Dragging updates it, and every resize recomputes
	 * the margins around it so the box grows about its center.
	 */
	private int mOriginalCenterMarginX, mOriginalCenterMarginY;
	/**
	 * Ratio of the current handle distance to the reference distance, set while dragging the
	 * handle. Before any drag it is 0, so afterTextChanged computes a height of 0 and falls back
	 * to the 68 px floor.
	 */
	private float mFactor;
	private float mOriginalDist, mNewDist;
	private double mOriginalLength;
	private Bitmap mViewBitmap;
	/**
	 * Line count used for the box height. It never goes below 2, so the formula 68*mFactor*lines/2
	 * gives 68*mFactor for short text; with a factor of 1.5 and 4 lines it gives 68*1.5*4/2 = 204
	 * px.
	 */
	private int mTotalLineNumber=2;
	/**
	 * Part of the pad covered by the image. DrawingView shows only this part of its stroke bitmap,
	 * and both save paths crop the pad snapshot to it.
	 */
	private Rect mCanvasRect;
	/**
	 * Base text size in pixels, which is also the floor when scaling the text.
	 */
	private int mOriginalTextSize;
	
	/**
	 * Held by the activity but created in the DrawingView constructor, so each new DrawingView
	 * (for example after the clear menu item) replaces it.
	 */
	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * The launching intent must carry an "ImageUri" string extra. The order of calls matters: the
	 * crop view, image view and drawing view must exist before setImageView initializes and
	 * attaches them, and createTabLayout needs the crop apply button found in createCropView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_layout);
		
		Bundle extras=getIntent().getExtras();
		mUriString=extras.getString("ImageUri");
		
		initLayout();
		initPaint();
		createImageView();
		createDrawingView();
		createCropView();
		createTabLayout();
		
		setImageView();
		
	}
	
    /**
     * Back does not close the editor directly; LeaveAppTask asks whether to save, discard or keep
     * editing.
     */
    @Override   
    public void onBackPressed() 
    {
    	new LeaveAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * The pad has no real size during onCreate, so the size-dependent setup waits for a one-shot
     * global layout callback.
     */
    public void initLayout() {
    	
    	mDrawingPad=(FrameLayout) findViewById(R.id.view_drawing_pad);
		
		// View Tree Observer to get actual screen dimensions
		mDrawingPad.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
		 		// By the time of the first layout, onCreate has finished, so setImageView has
		 		// already given the image view the scaled bitmap that createCanvasRect measures.
		 		int width=mDrawingPad.getWidth();
		 		int height=mDrawingPad.getHeight();
		 		mLayoutWidth=width;
		 		mLayoutHeight=height;
		 		createCanvasRect(width, height, mImageView);
		 		initTextEditor();
		 		
				// Removing the listener makes it run once; otherwise every later relayout would
				// rebuild the text box and handle. The removal method was renamed at API 16, so
				// older devices use the old name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		 			mDrawingPad.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
		            mDrawingPad.getViewTreeObserver().removeGlobalOnLayoutListener(this);}
			
	 		}
		});
    }


	
	/**
	 * initAdjustButtonPosition reads the layout params of both the box and the handle, so both
	 * must be created first. Each call makes new views; callers attach them to the pad afterward.
	 */
	public void initTextEditor() {
		
		createTextEditor();
		createAdjustButton();
		initAdjustButtonPosition();
		
	}
	
	/**
	 * Default brush: a red, anti-aliased stroke 8 px wide with round joins and caps. The brush is
	 * shared by the drawing view and by the menu's color picker.
	 */
	public void initPaint() {
		
		// Set paint brush
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(8);
		
	}
	
	public void createImageView() {
		
		mImageView=new ImageView(this);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER;
		mImageView.setLayoutParams(params);
		
	}
	
	/**
	 * Each call makes a new DrawingView with an empty stroke bitmap; the clear menu item relies on
	 * this to discard every stroke.
	 */
	public void createDrawingView() {
	
		mDrawingView=new DrawingView(this);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity=Gravity.CENTER;
		mDrawingView.setLayoutParams(params);
		
	}
	
	/**
	 * The handle is a fixed 80 x 80 px, and the positioning code uses 40 as its half size to find
	 * its center.
	 */
	public void createAdjustButton() {
		
		mAdjustTextButton=new ImageButton(this);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.width=80;
		params.height=80;
		mAdjustTextButton.setLayoutParams(params);
		mAdjustTextButton.setImageResource(R.drawable.edittext_adjust);
		mAdjustTextButton.setBackgroundColor(Color.TRANSPARENT);
		
	}
	
	/**
	 * Builds a 240 x 68 px box centered in the pad. For a 1080 x 1600 pad, leftMargin =
	 * (1080-240)/2 = 420, topMargin = (1600-68)/2 = 766, and the stored center is (540, 800).
	 */
	public void createTextEditor() {
		
		mTextEditor=new EditText(this);
		LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.width=240;
		params.height=68;
		int leftMargin=(mLayoutWidth-params.width)/2;
		int topMargin=(mLayoutHeight-params.height)/2;
		
		int rightMargin=mLayoutWidth-params.width-leftMargin;
		int bottomMargin=mLayoutHeight-params.height-topMargin;
		params.leftMargin=leftMargin;
		params.topMargin=topMargin;
		params.rightMargin=rightMargin;
		params.bottomMargin=bottomMargin;
		mOriginalCenterMarginX=leftMargin+params.width/2;
		mOriginalCenterMarginY=topMargin+params.height/2;
		
		mTextEditor.setBackgroundResource(R.xml.edittext_style);
		mTextEditor.setCursorVisible(false);
		mTextEditor.setHint(getString(R.string.picture_texteditor_hint));
		mTextEditor.setHintTextColor(Color.RED);
		mTextEditor.setBackgroundColor(Color.parseColor("#96FFFFFF"));
		mOriginalTextSize=20;
		mTextEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSize);
		mTextEditor.setTextColor(Color.RED);
		mTextEditor.setLayoutParams(params);
		mTextEditor.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
					
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
		
			@Override
			public void afterTextChanged(Editable s) {
				
				// Fewer than two lines still counts as two, so the /2 in the height formula leaves
				// the base height of 68*mFactor.
				if (mTextEditor.getLineCount()<=1) {
					mTotalLineNumber=2;
				} else {
					mTotalLineNumber=mTextEditor.getLineCount();
				}
				// Worked case: after the handle has scaled the box by 1.25, typing a third line
				// gives 68*1.25*3/2 = 127 px.
				float height=68*mFactor*mTotalLineNumber/2;
				LayoutParams params=(LayoutParams) mTextEditor.getLayoutParams();
				if (height <= 68) {
					params.height=68;
				} else {
					params.height=(int) height;
				}
				// Margins are derived from the stored center so the box keeps its center while its
				// height changes with the line count.
				int leftMargin = mOriginalCenterMarginX - params.width/2;
				int topMargin = mOriginalCenterMarginY - params.height/2;
				int rightMargin = mOriginalCenterMarginX + params.width/2;
				int bottomMargin = mOriginalCenterMarginY + params.height/2;
				params.leftMargin = leftMargin;
				params.topMargin = topMargin;
				params.rightMargin = rightMargin;
				params.bottomMargin = bottomMargin;
				mTextEditor.setLayoutParams(params);
				

			}
		});
	}

	
	/**
	 * Each tab gets an intent to another activity as its content, but the visible editor is the
	 * shared pad, and the change listener swaps its layers. Tab indexes 0 to 3 (draw, text, crop,
	 * preview) are the ones MergeDialogTask passes to setCurrentTab.
	 */
	public void createTabLayout() {
		
		final TabHost tabHost=getTabHost();
        TabHost.TabSpec drawMode = tabHost.newTabSpec(getString(R.string.picture_draw_mode));
        drawMode.setIndicator(getString(R.string.picture_draw_mode));
        Intent drawIntent = new Intent(this, DrawActivity.class);
        drawMode.setContent(drawIntent);
        
        TabHost.TabSpec textMode = tabHost.newTabSpec(getString(R.string.picture_text_mode));
        textMode.setIndicator(getString(R.string.picture_text_mode));
        Intent textIntent = new Intent(this, TextActivity.class);
        textMode.setContent(textIntent);
        
        TabHost.TabSpec cropMode = tabHost.newTabSpec(getString(R.string.picture_crop_mode));
        cropMode.setIndicator(getString(R.string.picture_crop_mode));
        Intent cropIntent = new Intent(this, CropActivity.class);
        cropMode.setContent(cropIntent);
        
        TabHost.TabSpec previewMode = tabHost.newTabSpec(getString(R.string.picture_preview_mode));
        previewMode.setIndicator(getString(R.string.picture_merge_preview));
        Intent previewIntent = new Intent(this, PreviewActivity.class);
        previewMode.setContent(previewIntent);
        
        tabHost.addTab(drawMode);
        tabHost.addTab(textMode);
        tabHost.addTab(cropMode);
        tabHost.addTab(previewMode);
        
        
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				
				// Tab tags are the localized mode strings, matched here against the id of the
				// selected tab.
				if (drawMode.getTag().equals(tabId)) {
					
					mIsPreview=false;
					mIsDraw=true;
					mIsCrop=false;
					mDrawingPad.removeView(mTextEditor);
					mDrawingPad.removeView(mAdjustTextButton);
					mDrawingPad.removeView(mCropView);
					mDrawingPad.addView(mDrawingView);
					mCropApplyButton.setVisibility(View.INVISIBLE);
					
				} else if (textMode.getTag().equals(tabId)) {
					
					mIsPreview=false;
					mIsDraw=false;
					mIsCrop=false;
					mDrawingPad.removeView(mDrawingView);
					mDrawingPad.removeView(mCropView);
					// After a confirmed merge the old text is already flattened into the image, so
					// a fresh, empty box replaces it and the line count returns to its base.
					if (mPreviewIsSaved) {
						initTextEditor();
						mTotalLineNumber=2;
						mPreviewIsSaved=false;
					}
					addTextEditorToImageView();
					mCropApplyButton.setVisibility(View.INVISIBLE);
					
				} else if (cropMode.getTag().equals(tabId)) {
					
					mIsPreview=false;
					mIsDraw=false;
					mIsCrop=true;
					mDrawingPad.removeView(mDrawingView);
					mDrawingPad.removeView(mTextEditor);
					mDrawingPad.removeView(mAdjustTextButton);
					mDrawingPad.addView(mCropView);
					mCropApplyButton.setVisibility(View.VISIBLE);
					// The click listener is replaced each time the crop tab is selected. Applying
					// crops the picture, shows it rescaled to the screen width and recomputes
					// mCanvasRect.
					mCropApplyButton.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
						
							mCropView.crop();
							resetImageView(mCropView.getCropBitmap());
							
						}	
					});
					
					
					
				} else if (previewMode.getTag().equals(tabId)) {
					
					// mIsDraw and mIsCrop are left as they were, so the merge dialog can tell
					// which tab the user came from and re-add the layers that tab had removed.
					mIsPreview=true;
					new MergeDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					mCropApplyButton.setVisibility(View.INVISIBLE);
					
				}
				
			}
		});
        
	}
	
	/**
	 * Puts the handle's center on the box's bottom-right corner. For the centered example box it
	 * gives a left margin of 420+240-40 = 620 and a top margin of 766+68-40 = 794, so the center
	 * is (660, 834), which is 420+240 by 766+68. The formula uses the right and bottom margins,
	 * which equal the left and top margins only while the box is centered.
	 */
	public void initAdjustButtonPosition() {
		
		LayoutParams params0=(LayoutParams) mAdjustTextButton.getLayoutParams();
		LayoutParams params1=(LayoutParams) mTextEditor.getLayoutParams();
		int leftMargin=params1.rightMargin+params1.width-40;
		int topMargin=params1.bottomMargin+params1.height-40;
		
		params0.leftMargin=leftMargin;
		params0.topMargin=topMargin;
		mMinButtonCenterX=leftMargin+40;
		mMinButtonCenterY=topMargin+40;
		mAdjustTextButton.setLayoutParams(params0);
		
	}
	
	/**
	 * Euclidean distance between two points, logged on each call; for example, (0,0) to (3,4)
	 * gives 5.
	 */
	public float calculateDistance(int x1, int y1, int x2, int y2) {
		
		float dist=(float) Math.sqrt(Math.pow(x2-x1, 2)+Math.pow(y2-y1, 2));
		Log.d("Distance", dist+"");
		return dist;
		
	}
	
	/**
	 * Called on every switch to the text tab. Both views must be detached, since addView rejects a
	 * child that already has a parent. The touch listeners are installed again on each call,
	 * replacing the earlier ones.
	 */
	public void addTextEditorToImageView() {
		
		mDrawingPad.addView(mTextEditor);
		mDrawingPad.addView(mAdjustTextButton);
		
		mTextEditor.setOnTouchListener(new View.OnTouchListener() {
			
			// Fields of the listener keep the drag's starting finger position and the margins of
			// both views between touch events.
			int screenX=0, screenY=0;
			int l, t, r, b;
			int bL, bT, bR, bB;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				mTextEditor.requestFocus();
				
				switch (event.getAction()) {
				
					// A tap opens the soft keyboard, then falls through so the stored positions
					// match where the box ended, and the next drag starts from there.
					case MotionEvent.ACTION_UP:
						
						InputMethodManager imm1 = (InputMethodManager) getSystemService(mApp.INPUT_METHOD_SERVICE);
						imm1.showSoftInput(mTextEditor, InputMethodManager.SHOW_IMPLICIT);
						// falls through to record the current positions
						
					case MotionEvent.ACTION_DOWN:
						
						screenX=(int) event.getRawX();
						screenY=(int) event.getRawY();
						
						LayoutParams params0=(LayoutParams) mTextEditor.getLayoutParams();
						l=params0.leftMargin;
						t=params0.topMargin;
						r=params0.rightMargin;
						b=params0.bottomMargin;
						
						LayoutParams params1=(LayoutParams) mAdjustTextButton.getLayoutParams();
						bL=params1.leftMargin;
						bT=params1.topMargin;
						bR=params1.rightMargin;
						bB=params1.bottomMargin;
						break;
						
					case MotionEvent.ACTION_MOVE:
						
						InputMethodManager imm0;
						imm0 = (InputMethodManager) getSystemService(mApp.INPUT_METHOD_SERVICE);
						imm0.hideSoftInputFromWindow(mTextEditor.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
						
						int newX = (int) event.getRawX();
						int newY = (int) event.getRawY();
						LayoutParams params2 = (LayoutParams) mTextEditor.getLayoutParams();
						LayoutParams params3 = (LayoutParams) mAdjustTextButton.getLayoutParams();
						
						// Raw screen coordinates are used, so the offset does not depend on where
						// the box or its rotation puts the touch point. Moving from raw (500, 900)
						// to (530, 880) adds 30 to the left margin, takes 20 from the top margin,
						// and does the opposite to the right and bottom margins.
						int newL = l+(newX-screenX);
						int newT = t+(newY-screenY);
						int newR = r-(newX-screenX);
						int newB = b-(newY-screenY);
						params2.leftMargin = newL;
						params2.topMargin = newT;
						params2.rightMargin = newR;
						params2.bottomMargin = newB;
						
						// The handle is shifted by the same offset so it stays at the box's
						// corner.
						int newBL = bL+(newX-screenX);
						int newBT = bT+(newY-screenY);
						params3.leftMargin = newBL;
						params3.topMargin = newBT;
						
						// The stored center follows the drag, so later resizing and line changes
						// center on the new place.
						mOriginalCenterMarginX = newL + params2.width/2;
						mOriginalCenterMarginY = newT + params2.height/2;
						
						mTextEditor.setLayoutParams(params2);
						mAdjustTextButton.setLayoutParams(params3);
						
						break;
						
					default:
						break;
					
				}
				
				// Consuming every event keeps EditText's own touch handling from running, which is
				// why focus and the keyboard are handled by hand above.
				return true;
				
			} 
		});
		
		// Dragging the handle scales the text and box and rotates the box around its stored
		// center.
		mAdjustTextButton.setOnTouchListener(new View.OnTouchListener() {
			
			int initialX = 0, initialY = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Any touch on the handle hides the keyboard, so it does not cover the box while
				// it is resized.
				mAdjustTextButton.requestFocus();
				InputMethodManager imm0;
				imm0 = (InputMethodManager) getSystemService(mApp.INPUT_METHOD_SERVICE);
				imm0.hideSoftInputFromWindow(mTextEditor.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				
				switch (event.getAction()) {
				
					case MotionEvent.ACTION_DOWN:
						
						// The grab point is relative to the handle. Each move shifts the handle by
						// how far the finger is from that point inside it, which keeps the grab
						// point under the finger.
						initialX = (int) event.getX();
						initialY = (int) event.getY();
						
						// The reference distance and angle come from fixed values, not from the
						// current layout, and mFactor is measured against this distance.
						mOriginalDist = calculateDistance(800, 1095, 920, 1129);
						
						mOriginalLength = Math.sqrt(62224);
						mOriginalAngle = Math.toDegrees(Math.asin(68/mOriginalLength));
						
						break;
						
					case MotionEvent.ACTION_MOVE:
						
						int finalX = (int) event.getX();
						int finalY = (int) event.getY();
						LayoutParams params0 = (LayoutParams) mAdjustTextButton.getLayoutParams();
						LayoutParams params1 = (LayoutParams) mTextEditor.getLayoutParams();
						
						int l = params0.leftMargin+(finalX-initialX);
						int t = params0.topMargin+(finalY-initialY);
						int r = params0.rightMargin-(finalX-initialX);
						int b = params0.bottomMargin-(finalY-initialY);
						params0.leftMargin = l;
						params0.topMargin = t;
						params0.rightMargin = r;
						params0.bottomMargin = b;

						// The handle's center is its top-left corner plus half of its 80 px size.
						int currentX=l+40;
						int currentY=t+40;
						
						mNewDist = calculateDistance(mOriginalCenterMarginX, mOriginalCenterMarginY, currentX, currentY);
						double adjustY=currentY-mOriginalCenterMarginY;
						// asin of the vertical offset over the distance yields only -90 to 90
						// degrees, so it cannot tell left from right of the center; the quadrant
						// tests below handle that.
						mNewAngle = Math.toDegrees(Math.asin(adjustY/mNewDist));
						Log.d("Angle", mNewAngle+"");
						
						int newX=(int) ((mMinButtonCenterX) * Math.cos(mNewAngle - mOriginalAngle)+((mMinButtonCenterY) * Math.sin(mNewAngle - mOriginalAngle)));
						int newY=(int) ((-mMinButtonCenterX) * Math.sin(mNewAngle - mOriginalAngle)+((mMinButtonCenterY) * Math.cos(mNewAngle - mOriginalAngle)));
						Log.d("New Button Center", newX+"");
						Log.d("New Button Center", newY+"");
						
						// When the handle is left of the box center, the rotation is mirrored as
						// 180 minus the angles; otherwise the change in angle is applied directly.
						boolean isQuad1=params0.leftMargin<mOriginalCenterMarginX && params0.topMargin>mOriginalCenterMarginY;
						boolean isQuad2=params0.leftMargin<mOriginalCenterMarginX && params0.topMargin<mOriginalCenterMarginY;
						
						if (isQuad1 || isQuad2) {
							mTextEditor.setRotation((float) (180-mNewAngle-mOriginalAngle));
						} else {
							mTextEditor.setRotation((float) (0+(mNewAngle-mOriginalAngle)));
						}
						
						// If the handle is now 1.5 times the reference distance, the text becomes
						// 20*1.5 = 30 px and the width 240*1.5 = 360 px, and with two lines the
						// height becomes 68*1.5*2/2 = 102 px. Each size has a floor at its
						// original value, so shrinking stops at the starting box.
						mFactor = mNewDist/mOriginalDist;
						if (mOriginalTextSize*mFactor < mOriginalTextSize) {
							mTextEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSize);
						} else {
							mTextEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSize*mFactor);
						}
						float adjustWidth=240*mFactor;
						float adjustHeight=68*mFactor*mTotalLineNumber/2;
						if (adjustWidth < 240) {
							params1.width=240;
						} else {
							params1.width=(int) adjustWidth;
						}
						if (adjustHeight <= 68) {
							params1.height=68;
						} else {
							params1.height=(int) adjustHeight;
						}
						// Margins are rebuilt around the stored center so scaling grows the box
						// evenly on every side.
						int leftMargin = mOriginalCenterMarginX - params1.width/2;
						int topMargin = mOriginalCenterMarginY - params1.height/2;
						int rightMargin = mOriginalCenterMarginX + params1.width/2;
						int bottomMargin = mOriginalCenterMarginY + params1.height/2;
						params1.leftMargin = leftMargin;
						params1.topMargin = topMargin;
						params1.rightMargin = rightMargin;
						params1.bottomMargin = bottomMargin;
						mAdjustTextButton.setLayoutParams(params0);
						mTextEditor.setLayoutParams(params1);
						break;
						
					default:
						
						break;
					
				}
				
				// Returning false lets the ImageButton's own touch handling run; since the button
				// consumes the down event, later move events still reach this listener.
				return false;
				
			} 
		});
		
	}
	
	/**
	 * A finger-painting layer: finished strokes are kept in an off-screen bitmap sized to the
	 * view, the stroke in progress is kept as a path, and a circle marks the finger while drawing.
	 */
	public class DrawingView extends ImageView {
		
		private static final float MINP = 0.25f;
		private static final float MAXP = 0.75f;

		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath;
		private Paint mBitmapPaint;
		private float mX, mY;
		private Paint circlePaint;
		private Path circlePath;
		/**
		 * Moves shorter than 4 px on both axes are not added to the path, which keeps jitter out
		 * of the stroke.
		 */
		private static final float TOUCH_TOLERANCE = 4;
		
	    /**
	     * Pinch scale, kept by onScale between 0.1 and 5; for example, 4.0 times a gesture factor
	     * of 1.5 gives 6, which is clamped to 5.
	     */
	    private float scaleFactor = 1.f;
	    
	    
		public DrawingView(Context context) {
			
			super(context);
			// circlePaint marks the current touch position while drawing
			circlePaint = new Paint();
			circlePath = new Path();
			circlePaint.setAntiAlias(true);
			circlePaint.setColor(Color.BLUE);
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStrokeJoin(Paint.Join.MITER);
			circlePaint.setStrokeWidth(4f);
			
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);

			// Stores the detector in the activity's field, so the most recently created
			// DrawingView owns it.
			scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		}
		
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    	  
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
		
				scaleFactor *= detector.getScaleFactor();
	            // Don't let the scale get too small or too large.
	            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
	            invalidate();
				return true;
			} 
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		    super.onSizeChanged(w, h, oldw, oldh);
		    // A new bitmap is made on each size change, so strokes already committed do not
		    // survive a resize.
		    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		    mCanvas = new Canvas(mBitmap);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			
			// Only the mCanvasRect part of the stroke bitmap is drawn, at the same place, so
			// strokes outside the image area are not shown.
			canvas.drawBitmap(mBitmap, mCanvasRect, mCanvasRect, mPaint);
			canvas.drawPath(mPath, mPaint);
			canvas.drawPath(circlePath, circlePaint);
		}
	
		private void touch_start(float x, float y) {
		   
			mPath.reset();
		    mPath.moveTo(x, y);
		    mX = x;
		    mY = y;
		}
		/**
		 * Points are smoothed with a quadratic curve to the midpoint: with the last point at
		 * (100,100) and the finger at (110,104), dx is 10, which is at least 4, so the curve ends
		 * at (105,102) with (100,100) as its control point.
		 */
		private void touch_move(float x, float y) {
		    
			float dx = Math.abs(x - mX);
		    float dy = Math.abs(y - mY);
		    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
		        mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
		        mX = x;
		        mY = y;
		    }
		    
		    circlePath.reset();
		    // The circle (radius 30) marks the last accepted point, not the raw finger position.
		    circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		}
		/**
		 * The stroke is drawn into the off-screen bitmap with the brush's current settings, so a
		 * later color change does not recolor strokes already committed.
		 */
		private void touch_up() {
		   
			mPath.lineTo(mX, mY);
		    // commit the path to our offscreen
		    mCanvas.drawPath(mPath, mPaint);
		    // kill this so we don't double draw
		    circlePath.reset();
		    mPath.reset();
		}
	
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// Let the ScaleGestureDetector inspect all events.
			scaleGestureDetector.onTouchEvent(event);
		
			float x = event.getX();
		    float y = event.getY();
		
		    // One-finger events draw only while no pinch is in progress; a second finger turns the
		    // gesture into scaling, and three or more fingers are only logged.
		    if (event. getPointerCount()==1 && !scaleGestureDetector.isInProgress()){
		    	
				switch (event.getAction()) {
				
				   case MotionEvent.ACTION_DOWN:
				       touch_start(x, y);
				       invalidate();
				       break;
				   case MotionEvent.ACTION_MOVE:
				       touch_move(x, y);
				       invalidate();
				       break;
				   case MotionEvent.ACTION_UP:
				       touch_up();
				       invalidate();
				       break;
				}
			
		    } else if (event.getPointerCount()==2) {
		    	// Let the ScaleGestureDetector inspect all events.
				  scaleGestureDetector.onTouchEvent(event);	  
				  invalidate();
			} else {
				
				Log.e("Points: ", "3");
				
			}
		    
		    // Every event is consumed so the view keeps receiving the rest of the gesture.
		    return true;
		}
		
	}
	
	/**
	 * Works out where the image sits in the pad and stores it in mCanvasRect. The image view must
	 * already hold a drawable. The ratio check uses integer division, so 1000x1500 gives 1 (the
	 * portrait branch) and 1500x1000 gives 0 (the landscape branch).
	 */
	public void createCanvasRect(int layoutWidth, int layoutHeight, ImageView imageVeiw) {
		
		int imageHeight = imageVeiw.getDrawable().getIntrinsicHeight();
		int imageWidth = imageVeiw.getDrawable().getIntrinsicWidth();
		int top = 0, bottom = 0, left = 0, right = 0;
		
		if (imageHeight/imageWidth >= 1.0) {
			
			// A portrait image taller than the pad is fitted to the pad height and centered
			// horizontally: a 1080x1920 image in a 1080x1600 pad gives a width of 1080*1600/1920 =
			// 900 and a rect of (90, 0, 990, 1600).
			if (imageHeight >= layoutHeight) {
				
				int tempWidth=(imageWidth*layoutHeight/imageHeight);
				left=(layoutWidth-tempWidth)/2;
				right=(layoutWidth+tempWidth)/2;
				mCanvasRect=new Rect(left, top, right, layoutHeight);
				
			} else if ((imageHeight<layoutHeight)) {
				
				// A shorter portrait image spans the pad width and is centered vertically: a 1350
				// px high image in a 1600 px pad gives a top of 125 and a bottom of 1475.
				top=(layoutHeight - imageHeight) / 2;
				bottom=(layoutHeight + imageHeight) / 2;
				mCanvasRect=new Rect(0, top, layoutWidth, bottom);
				
			}
		} else {
			
			if (imageWidth >= layoutWidth) {
				
				// A landscape image at least as wide as the pad is fitted to the pad width: a
				// 1080x720 image in a 1080x1600 pad gives a top of 440 and a bottom of 1160.
				int tempHeight=imageHeight*layoutWidth/imageWidth;
				top=(layoutHeight-tempHeight)/2;
				bottom=(layoutHeight+tempHeight)/2;
				mCanvasRect=new Rect(left, top, layoutWidth, bottom);
				
			} else if ((imageWidth < layoutWidth)) {
				
				// A narrower landscape image stays at its own size, centered on both axes.
				left=(layoutWidth-imageWidth)/2;
				top=(layoutHeight-imageHeight)/2;
				mCanvasRect=new Rect(left, top, left+imageWidth, top+imageHeight);
				
			}

		}
			
	}
	
	/**
	 * Loads the bitmap, scales it to the display width while keeping its aspect ratio (3000x4000
	 * on a 1080 px display becomes 1080x1440), and gives the same bitmap to the image view and the
	 * crop view.
	 */
	public void setImageView() {
		
		mCurrentImageUri = Uri.parse(mUriString);
		Bitmap bitmap;
		
		try {
			
			bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mCurrentImageUri);
			// Get screen width
			Display display=getWindowManager().getDefaultDisplay();
			try {
				Point size = new Point();
		  	    display.getSize(size);
		  	    int width = size.x;
		  	    float scaleFactor=(float) width/(float) bitmap.getWidth();
				bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight()*scaleFactor), false);
			} catch (NoSuchMethodError e) {
				int width = display.getWidth();  // deprecated
				float scaleFactor=(float) width/(float) bitmap.getWidth();
				bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight()*scaleFactor), false);
			}
			
			mImageView.setImageBitmap(bitmap);
			mCropView.initialize(bitmap);
		
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		
		} catch (IOException e) {
		
			e.printStackTrace();
		
		}
		
		// Without a loaded image the editor cannot lay out its canvas, so it closes.
		if (mImageView.getDrawable()==null) {
			// A failed load leaves the image view empty, and the editor closes before any layer is
			// attached.
			finish();
			return;
		}
		// The pad holds the image with the drawing view above it.
		mDrawingPad.addView(mImageView);
		// The image goes in first so the drawing layer sits above it.
		mDrawingPad.addView(mDrawingView);
		
	}
	
	
	/**
	 * The crop apply button comes from the activity layout and is only shown by the tab listener
	 * while the crop tab is active.
	 */
	public void createCropView() {
		
		mCropView = new CropImageView(this);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mCropView.setLayoutParams(params);
		mCropApplyButton=(Button) findViewById(R.id.cropApplyButton);
		
	}
	
	/**
	 * Holder for crop aspect and output sizes, with every field defaulting to 0.
	 */
	public static class CropParam {

		public int mAspectX = 0;
		public int mAspectY = 0;
		public int mOutputX = 0;
		public int mOutputY = 0;
		public int mMaxOutputX = 0;
		public int mMaxOutputY = 0;
	}
	
	/**
	 * Returns the DATA column of the first row that the content resolver returns for the URI; the
	 * cursor is closed in the finally block even if reading fails.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION };
		Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
		try {
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndex(projection[0]);
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	
	}
	
	/**
	 * Draws a 500 x 500 rounded rectangle with the brush paint onto the image view's own bitmap
	 * and sets the result back.
	 */
	public void test() {
		
		// Testing code.
		Bitmap tempBitmap=((BitmapDrawable)mImageView.getDrawable()).getBitmap();
		Canvas tempCanvas=new Canvas(tempBitmap);
		tempCanvas.drawBitmap(tempBitmap, 0, 0, null);
		tempCanvas.drawRoundRect(new RectF(0, 0, 500, 500), 2, 2, mPaint);
		Drawable drawable=new BitmapDrawable(getResources(), tempBitmap);
		mImageView.setImageDrawable(drawable);
	}
	
	
	/**
	 * Color picks go to the brush only in draw mode; in every other mode they change the text and
	 * hint color.
	 */
	@Override
	public void colorChanged(int color) {
		
		if (mIsDraw) {
			mPaint.setColor(color);
		} else {
			mTextEditor.setTextColor(color);
			mTextEditor.setHintTextColor(color);
		}
		
	}

	/**
	 * Builds one menu group per mode: group 0 for draw (pick color, clear, save, cancel), 1 for
	 * text, 2 for preview and 3 for crop. onOptionsItemSelected dispatches on the item ids 1 to
	 * 13, which skip 5.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, 1, 0, getString(R.string.picture_menu_pick_a_color));
		menu.add(0, 2, 0, getString(R.string.picture_menu_clear));
		menu.add(0, 3, 0, getString(R.string.picture_menu_save));
		menu.add(0, 4, 0, getString(R.string.picture_menu_cancel));
		
		menu.add(1, 6, 0, getString(R.string.picture_menu_pick_text_color));
		menu.add(1, 7, 0, getString(R.string.picture_menu_save));
		menu.add(1, 8, 0, getString(R.string.picture_menu_cancel));
		
		menu.add(2, 9, 0, getString(R.string.picture_menu_save));
		menu.add(2, 10, 0, getString(R.string.picture_menu_cancel));
		
		menu.add(3, 11, 0, getString(R.string.picture_menu_reset));
		menu.add(3, 12, 0, getString(R.string.picture_menu_save));
		menu.add(3, 13, 0, getString(R.string.picture_menu_cancel));
				
		return true;
		
	}
	
	/**
	 * Shows exactly one group. The text tab clears every flag and gets group 1; while mIsPreview
	 * is set, the else branch shows group 2 whatever the other flags hold.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		      
		super.onPrepareOptionsMenu(menu);
		
		if(!mIsDraw && !mIsPreview && !mIsCrop) {
		
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(1, true);
		
		} else if(mIsDraw && !mIsPreview && !mIsCrop){
		
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(0, true);
		
		} else if(mIsCrop && !mIsPreview){
		
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(3, true);
	
		} else {
			
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(2, true);
		}
	
		return true;
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		// The brush is reset to normal, opaque drawing before any item is handled.
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		
		switch (item.getItemId()) {
		
			case 1:
				
				// The dialog opens with the brush's color, sized to its content and centered, and
				// cannot be dismissed by tapping outside.
				Dialog dialog=new ColorPickerDialog(this, this, mPaint.getColor());
				WindowManager.LayoutParams params0 = new WindowManager.LayoutParams();  
				params0.copyFrom(dialog.getWindow().getAttributes());  
				params0.width = LayoutParams.WRAP_CONTENT;  
				params0.height = LayoutParams.WRAP_CONTENT;
				params0.gravity=Gravity.CENTER;
				dialog.show();
				dialog.getWindow().setAttributes(params0);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				break;
				
			case 2:
				// Clearing swaps in a new, empty DrawingView and also detaches the text box.
				mDrawingPad.removeView(mDrawingView);
				mDrawingPad.removeView(mTextEditor);
				createDrawingView();
				mDrawingPad.addView(mDrawingView);
				
				break;
				
			case 3:
				
				// The draw tab detaches the text box, so saving re-adds it with no background or
				// hint and with the handle hidden, so that only the typed text is captured.
				mDrawingPad.addView(mTextEditor);
				mTextEditor.setBackgroundColor(Color.TRANSPARENT);
				mTextEditor.setHint("");
				mAdjustTextButton.setVisibility(View.GONE);
				new FinalSaveProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				break;
				
			case 4:
				
				new CancelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
				
				
			case 6:
				
				dialog=new ColorPickerDialog(this, this, mPaint.getColor());
				dialog.show();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				break;
				
			case 7:
				
				// The stack is rebuilt as image, drawing and then text so the snapshot layers
				// match what the user sees.
				mDrawingPad.removeAllViews();
				mDrawingPad.addView(mImageView);
				mDrawingPad.addView(mDrawingView);
				mDrawingPad.addView(mTextEditor);
				mTextEditor.setBackgroundColor(Color.TRANSPARENT);
				mTextEditor.setHint("");
				mAdjustTextButton.setVisibility(View.GONE);
				new FinalSaveProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				break;
				
			case 8:
				
				new CancelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
				

			case 9:
				
				// In preview the pad already holds the merged image loaded by
				// loadBitmapFromInternal.
				new FinalSaveProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				break;
				
			case 10:
				
				new CancelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			
			
			case 11:
				
				// Shows the crop view's reset bitmap through resetImageView, which also recomputes
				// mCanvasRect.
				resetImageView(mCropView.reset());
				break;
			
			case 12:
				
				// The crop tab detaches the drawing and text layers, so they are re-added before
				// the snapshot.
				mDrawingPad.addView(mDrawingView);
				mDrawingPad.addView(mTextEditor);
				mTextEditor.setBackgroundColor(Color.TRANSPARENT);
				mTextEditor.setHint("");
				mAdjustTextButton.setVisibility(View.GONE);
				new FinalSaveProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				break;
			
			case 13:
				
				new CancelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
				

		}
		
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Scales the given bitmap to the display width, shows it, and recomputes mCanvasRect against
	 * the pad's current size, so the drawing clip and the save crop follow the new image. On any
	 * exception the stack trace is printed.
	 */
	public void resetImageView(Bitmap imagePath) {
		
		try {
			
			Display display=getWindowManager().getDefaultDisplay();
			Bitmap tempBitmap=imagePath;
			
			try {
				
				Point size = new Point();
		  	    display.getSize(size);
		  	    int width = size.x;
		  	    float scaleFactor=(float) width/(float) tempBitmap.getWidth();
		  	    tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, (int) (tempBitmap.getHeight()*scaleFactor), false);
		  	    
			} catch (NoSuchMethodError e) {
				
				int width = display.getWidth();  // deprecated
				float scaleFactor=(float) width/(float) tempBitmap.getWidth();
				tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, (int) (tempBitmap.getHeight()*scaleFactor), false);
				
			}
	  	    
	  	    mImageView.setImageBitmap(tempBitmap);
	  	    createCanvasRect(mDrawingPad.getWidth(), mDrawingPad.getHeight(), mImageView);
	  	    
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Runs on the merge task's worker thread. It takes a snapshot of the pad, cuts it to
	 * mCanvasRect, writes it as profile.png in the private "imageDir" directory, and returns the
	 * directory path even when writing fails. Each merge overwrites the same file.
	 */
	public String saveToInternalStorage() {
		
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		// Private app directory "imageDir", created if missing
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File myPath=null;
		
		try {
			
			mDrawingPad.setDrawingCacheEnabled(true);
			
			try {
				
				// The pause runs on the worker thread, so it delays the snapshot without blocking
				// the UI.
				Thread.sleep(1000);
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
			mDrawingPad.buildDrawingCache();
			mViewBitmap=mDrawingPad.getDrawingCache(true);
			
			myPath = new File(directory,"profile.png");
			FileOutputStream fos = null;
			try {
				
				fos = new FileOutputStream(myPath);
				// The snapshot has the pad's size, so mCanvasRect must lie inside the pad.
				mViewBitmap=Bitmap.createBitmap(mViewBitmap, mCanvasRect.left, mCanvasRect.top, mCanvasRect.width(), mCanvasRect.height());
				// PNG is lossless, so the quality argument is ignored.
				mViewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
			} finally {
				
				mDrawingPad.setDrawingCacheEnabled(false);
				// The crop view is re-seeded with the merged bitmap, so later cropping starts from
				// the merged picture.
				mCropView.initialize(mViewBitmap);
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		return directory.getAbsolutePath();
	
	}
	
	/**
	 * Reads profile.png from the given directory and makes it the pad's only child, which detaches
	 * the drawing and text layers now flattened into it. If the file is missing, the stack trace
	 * is printed and the pad is left as it was.
	 */
	public void loadBitmapFromInternal(String path) {
		
		try {
			
			File f=new File(path, "profile.png");
			FileInputStream fis=new FileInputStream(f);
			Bitmap bitmap;
			try {
				bitmap=BitmapFactory.decodeStream(fis);
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mImageView.setImageBitmap(bitmap);
			mDrawingPad.removeAllViews();
			mDrawingPad.addView(mImageView);
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Runs on the final save task's worker thread. It takes a snapshot of the pad as in
	 * saveToInternalStorage, cuts it to mCanvasRect, and writes it over the file named by the
	 * original URI.
	 */
	public void saveAndOverrideImage() {
				
		mDrawingPad.setDrawingCacheEnabled(true);
			
		try {
				
			Thread.sleep(1000);
				
		} catch (Exception e) {
				
			e.printStackTrace();
		
		}
			
		mDrawingPad.buildDrawingCache();
		mViewBitmap=mDrawingPad.getDrawingCache(true);
		mCurrentImageUri=Uri.parse(mUriString);
			
		try {
				
			MediaStore.Images.Media.getBitmap(this.getContentResolver(), mCurrentImageUri);
			
			} catch (FileNotFoundException e) {
					
				e.printStackTrace();
				
			} catch (IOException e) {
					
				e.printStackTrace();
		
			}
		
		// The path component of the URI is used directly as a file path, and the file is created
		// if it does not exist.
		String path=Uri.parse(mUriString).getPath();
		FileOutputStream fos = null;
		File file=new File(path);
		
		try {
			
			if (!file.exists()) {
				
				file.createNewFile();
				
			}
			
			fos = new FileOutputStream(file);
			mViewBitmap=Bitmap.createBitmap(mViewBitmap, mCanvasRect.left, mCanvasRect.top, mCanvasRect.width(), mCanvasRect.height());
			// PNG is lossless, so the quality value of 10 has no effect on the output.
			mViewBitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
			fos.close();
			// Set only after the write and close succeed; FinalSaveProgressTask treats a non-null
			// value as success, and the same URI goes back to the caller under "NewImageUri".
			mNewImageUri = Uri.fromFile(file);
			
			Intent mIntent=new Intent();
			mIntent.putExtra("NewImageUri", mNewImageUri.toString());
			setResult(RESULT_OK, mIntent);
			mDrawingPad.invalidate();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		
		} finally {
			
			mDrawingPad.setDrawingCacheEnabled(false);
			// The crop view is re-seeded with the saved bitmap whether or not the write succeeded.
			mCropView.initialize(mViewBitmap);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
		}
		
	}
	
	/**
	 * onPreExecute hides the keyboard, shows a progress dialog that cannot be dismissed, and
	 * detaches the crop view so it is left out of the snapshot. The worker thread writes the
	 * merged file, and onPostExecute loads it back into the pad.
	 */
	private class MergeAndPreviewProgressTask extends AsyncTask<Void, Void, String> {
		
		ProgressDialog applyTaskProgress = new ProgressDialog(PictureEditorActivity.this);
		
		@Override
		protected void onPreExecute() {
			
			InputMethodManager imm0;
			imm0 = (InputMethodManager) getSystemService(mApp.INPUT_METHOD_SERVICE);
			imm0.hideSoftInputFromWindow(mTextEditor.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY); 
			
			applyTaskProgress.setTitle(getString(R.string.picture_title_apply_changes));
			applyTaskProgress.setMessage(getString(R.string.picture_merging_wait));
			applyTaskProgress.show();
			applyTaskProgress.setCancelable(false);
			applyTaskProgress.setCanceledOnTouchOutside(false);
			mDrawingPad.removeView(mCropView);
			
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			loadBitmapFromInternal(result);
			applyTaskProgress.dismiss();
			super.onPostExecute(result);
			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String path=saveToInternalStorage();
			
			return path;
			
		}
		
	}
	
	
	/**
	 * All the work happens in onPreExecute, which shows the confirm dialog; the background step
	 * does nothing.
	 */
	private class MergeDialogTask extends AsyncTask<Void, Void, Void> {
		
		AlertDialog.Builder mergeAlertDialog=new AlertDialog.Builder(PictureEditorActivity.this);
		
		@Override
		protected void onPreExecute() {
		
			mergeAlertDialog.setTitle(getString(R.string.picture_merge_changes));
			mergeAlertDialog.setCancelable(false);
			
			mergeAlertDialog.setPositiveButton(getString(R.string.picture_merge_changes_confirm), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					mPreviewIsSaved=true;
					
					// Adds the layers that the previous tab detached: the text box after draw, the
					// drawing layer after text, and both after crop, so the snapshot holds every
					// edit.
					if (mIsDraw && !mIsCrop) {
						mDrawingPad.addView(mTextEditor);
						mTextEditor.setBackgroundColor(Color.TRANSPARENT);
						mTextEditor.setHint("");
						mAdjustTextButton.setVisibility(View.GONE);
					} else if (!mIsDraw && !mIsCrop) {
						mDrawingPad.addView(mDrawingView);
						mTextEditor.setBackgroundColor(Color.TRANSPARENT);
						mTextEditor.setHint("");
						mAdjustTextButton.setVisibility(View.GONE);
					} else if (mIsCrop) {
						mDrawingPad.addView(mDrawingView);
						mDrawingPad.addView(mTextEditor);
						mTextEditor.setBackgroundColor(Color.TRANSPARENT);
						mTextEditor.setHint("");
						mAdjustTextButton.setVisibility(View.GONE);
					}
					
					new MergeAndPreviewProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				} 
				
			});
			
			// Detaches the overlays and returns to the previous tab by index; the tab listener
			// then re-adds that tab's layers. mPreviewIsSaved is false here, so the text tab keeps
			// its existing text.
			mergeAlertDialog.setNegativeButton(getString(R.string.picture_keep_editing), new DialogInterface.OnClickListener() { 
				
			    public void onClick(DialogInterface dialog, int which) { 
			        
			    	mPreviewIsSaved=false;
			    	mDrawingPad.removeView(mDrawingView);
			    	mDrawingPad.removeView(mAdjustTextButton);
					mDrawingPad.removeView(mTextEditor);	
					mDrawingPad.removeView(mCropView);
					
					TabHost tabHost=getTabHost();
					if (mIsDraw && !mIsCrop) {
						
						tabHost.setCurrentTab(0);
						
					} else if (!mIsDraw && !mIsCrop) {
						
						tabHost.setCurrentTab(1);
						
					} else if (mIsCrop) {
						
						tabHost.setCurrentTab(2);
						
					}
			        
			    }   
			    
			});
			
			mergeAlertDialog.show();
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			
			return null;
			
		}
		
	}
	
	
	/**
	 * Shows a progress dialog that cannot be dismissed and detaches the crop view on the UI
	 * thread, then runs saveAndOverrideImage on a worker thread.
	 */
	private class FinalSaveProgressTask extends AsyncTask<Void, Void, Void> {
		
		ProgressDialog taskDialog = new ProgressDialog(PictureEditorActivity.this);
		
		@Override
		protected void onPreExecute() {
			
			taskDialog.setTitle(getString(R.string.picture_save_image));
			taskDialog.setMessage(getString(R.string.picture_saving_image_wait));
			taskDialog.show();
			taskDialog.setCancelable(false);
			taskDialog.setCanceledOnTouchOutside(false);	
			mDrawingPad.removeView(mCropView);
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			taskDialog.dismiss();
			// Closes the editor once saveAndOverrideImage has saved the picture and set the result;
			// a failed save keeps the editor and its edits open and says so.
			if (mNewImageUri != null) {
				finish();
			} else {
				Toast.makeText(PictureEditorActivity.this, getString(R.string.offlinephoto_save_error), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
			
			}
		
		@Override
		protected Void doInBackground(Void... params) {
	
			saveAndOverrideImage();
			return null;
			
		}
		
	}
	
	/**
	 * Asks before leaving: discarding closes the editor without setting a result, and keep editing
	 * just closes the dialog.
	 */
	private class CancelTask extends AsyncTask<Void, Void, Void> {
		
		AlertDialog.Builder cancelDialog=new AlertDialog.Builder(PictureEditorActivity.this);
		
		@Override
		protected void onPreExecute() {
			
			cancelDialog.setTitle(getString(R.string.picture_title_exit_editor));
			cancelDialog.setCancelable(false);
			
			cancelDialog.setPositiveButton(getString(R.string.picture_discard_changes), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					finish();
					
				} 
				
			});
			
			cancelDialog.setNegativeButton(getString(R.string.picture_keep_editing), new DialogInterface.OnClickListener() {
				
			    public void onClick(DialogInterface dialog, int which) { 
			        
			    	
			        
			    }   
			    
			});
			
			cancelDialog.show();
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			
			super.onPostExecute(result);
			
			}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			
			return null;
			
		}
		
	}
	
	/**
	 * Offers save, discard or keep editing. Save rebuilds the stack as image, drawing and text,
	 * hides the text box's background, hint and handle, and runs the final save as in text mode.
	 */
	private class LeaveAppTask extends AsyncTask<Void, Void, Void> {
		
		AlertDialog.Builder leaveAppDialog=new AlertDialog.Builder(PictureEditorActivity.this);
		
		@Override
		protected void onPreExecute() {
			
			leaveAppDialog.setTitle(getString(R.string.picture_title_exit_editor));
			leaveAppDialog.setCancelable(false);
			
			leaveAppDialog.setPositiveButton(getString(R.string.picture_save_changes), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					mDrawingPad.removeAllViews();
					mDrawingPad.addView(mImageView);
					mDrawingPad.addView(mDrawingView);
					mDrawingPad.addView(mTextEditor);
					mTextEditor.setBackgroundColor(Color.TRANSPARENT);
					mTextEditor.setHint("");
					mAdjustTextButton.setVisibility(View.GONE);
					new FinalSaveProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				} 
				
			});
			
			leaveAppDialog.setNeutralButton(getString(R.string.picture_discard_changes), new DialogInterface.OnClickListener() {
				
			    public void onClick(DialogInterface dialog, int which) { 
			        
			    	finish();
			        
			    }   
			    
			});
			
			leaveAppDialog.setNegativeButton(getString(R.string.picture_keep_editing), new DialogInterface.OnClickListener() {
				
			    public void onClick(DialogInterface dialog, int which) { 
			        
			    	
			        
			    }   
			    
			});
			
			leaveAppDialog.show();
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			
			super.onPostExecute(result);
			
			}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
			
		}
		
	}

}
