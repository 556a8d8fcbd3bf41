/*
 * Compound view for picking which language versions of highlights to show. Setup seeds three
 * checkbox rows from shared preferences. The confirm button writes the current checkbox states
 * back and reports them to the listener; the close button asks the listener to close without
 * syncing. A click anywhere on a row's container flips its checkbox, so the whole row is the tap
 * target. A script type and a font size are also read from preferences and kept in fields, which
 * onClick updates for other view ids.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

public class MyHighlightFilterScreen extends LinearLayout implements View.OnClickListener {

	private Context context;
	
	/**
	 * Public so callers can read or set the states directly; saveFilters reads these checkboxes,
	 * not the boolean fields below.
	 */
	public CheckBox chineseCheck, englishCheck, engChineseCheck;
	private TextView filterByLanguageLabel, chineseLabel, englishLabel, engChineseLabel;
	private RelativeLayout relEnglishRow, relEngChineseRow;
	
	private ImageView closeButton;
	private Button confirmButton;
	private RelativeLayout relChineseRow;
	
	/**
	 * May stay null; both callbacks are guarded by a null check, so confirming without a listener
	 * still saves the preferences.
	 */
	private HighlightFilterListener listener;
	   public interface HighlightFilterListener {
		public void onFiltersApplied(boolean chinese, boolean english, boolean engChinese);
		public void onCloseRequested(boolean sync);
	}
	
	SharedPreferences prefs;
	/**
	 * Hold the checkbox states as of the last saveFilters call and stay false until then, because
	 * setup sets only the checkboxes.
	 */
	boolean chineseChecked, englishChecked, engChineseChecked;
	
	/**
	 * Starts from the chinese type preference, default 0; onClick sets it to 1 or 2.
	 */
	int scriptType;
	int fontSize;

	
	private LinearLayout languageLayout;
	private LinearLayout fontSizeLayout;

	private TextView languageLabel;

	private View topDivider;

	/**
	 * The only constructor takes an AttributeSet, so this view is built from layout XML.
	 */
	public MyHighlightFilterScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	/**
	 * Initialise the custom view
	 */
	private void setup(Context context) {
		
		this.context = context;

		// Inflate the layout into this view
		inflate(context, R.layout.myhighlight_filter_screen, this);
		
		// Every lookup below depends on the inflate above having added the layout's children to
		// this view.
		topDivider = findViewById(R.id.tocLanguageScreen_v_top);

		// Set up language
		languageLabel = (TextView) findViewById(R.id.tocLanguageScreen_tv_language);
		languageLayout = (LinearLayout) findViewById(R.id.tocLanguageScreen_ll_language);
		
		fontSizeLayout = (LinearLayout) findViewById(R.id.tocLanguageScreen_ll_fontsize);
		
		relChineseRow = (RelativeLayout) findViewById(R.id.relCheckBoxChinese);
		
		relEnglishRow = (RelativeLayout) findViewById(R.id.relCheckBoxEnglish);	
		
		relEngChineseRow = (RelativeLayout) findViewById(R.id.relCheckBoxEngChinese);	
		
		chineseCheck = (CheckBox) findViewById(R.id.checkBoxChinese);
		
		// TEXTVIEWS
		filterByLanguageLabel = (TextView) findViewById(R.id.tvFilterByLanguage);
		chineseLabel = (TextView) findViewById(R.id.tvCheckBoxChinese);
		englishLabel = (TextView) findViewById(R.id.tvCheckBoxEnglish);
		engChineseLabel = (TextView) findViewById(R.id.tvCheckBoxEngChinese);
		
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		confirmButton.setBackgroundColor(Color.rgb(46, 69, 184));
		
		// Must come after the labels and the confirm button are found, since applyTypefaces
		// dereferences them; the checkboxes it does not touch are found afterwards.
		applyTypefaces();			
		
		englishCheck = (CheckBox) findViewById(R.id.checkBoxEnglish);
		engChineseCheck = (CheckBox) findViewById(R.id.checkBoxEngChinese);
		
		// Custom anonymous click listeners to toggle state properly
		// from anywhere within the RelativeLayout containing each CheckBox
		relChineseRow.setOnClickListener(new OnClickListener() {
		     @Override
		     public void onClick(View v) {
                 // Flips the checkbox's current state, so a tap on the row has the same effect as
                 // a tap on the box.
                 if (chineseCheck.isChecked()) {
                	 chineseCheck.setChecked(false);		                     
                 } else {
		            chineseCheck.setChecked(true);	                         		    	 
		     	 } 
		     }
		 });
		
		relEnglishRow.setOnClickListener(new OnClickListener() {
		     @Override
		     public void onClick(View v) {
                 if (englishCheck.isChecked()) {
                	 englishCheck.setChecked(false);                    	 
                 } else {
                	 englishCheck.setChecked(true);	                         		     	 
		     	 } 
		     }
		 });
		
		relEngChineseRow.setOnClickListener(new OnClickListener() {
		     @Override
		     public void onClick(View v) {
                 if (engChineseCheck.isChecked()) {
                	 engChineseCheck.setChecked(false);                    	 
                 } else {
                	  engChineseCheck.setChecked(true);
		     	 } 
		     }
		 });
	
		
		closeButton = (ImageView) findViewById(R.id.close_fontsize_button);
		closeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
		
		// Read last, once all three checkboxes exist; each flag defaults to false when its key is
		// absent.
		prefs = AppPreferences.getPreferences();
		
		chineseCheck.setChecked(prefs.getBoolean(AppPreferences.chineseCheckedKey, false));
		englishCheck.setChecked(prefs.getBoolean(AppPreferences.englishCheckedKey, false));
		engChineseCheck.setChecked(prefs.getBoolean(AppPreferences.engChineseCheckedKey, false));
		
		scriptType = prefs.getInt(AppPreferences.chineseTypeKey, 0);
		fontSize = prefs.getInt(AppPreferences.fontSizeKey, TEBApplication.FONT_SIZE_DEFAULT);
	}
	

	/**
	 * Copies each checkbox into its field and its preference key, committing after each key, so
	 * all three keys are written synchronously before the listener is told. For example, Chinese
	 * checked with the other two clear stores true, false, false and calls onFiltersApplied(true,
	 * false, false).
	 */
	public void saveFilters() {
		
		SharedPreferences.Editor editor = this.prefs.edit();
		
		if(chineseCheck.isChecked()){
			chineseChecked = true;
			editor.putBoolean(AppPreferences.chineseCheckedKey, true);
			editor.commit();
		} else {
			chineseChecked = false;	
			editor.putBoolean(AppPreferences.chineseCheckedKey, false);
			editor.commit();
		}
		
		if(englishCheck.isChecked()){
			englishChecked = true;	
			editor.putBoolean(AppPreferences.englishCheckedKey, true);
			editor.commit();
		} else {
			englishChecked = false;	
			editor.putBoolean(AppPreferences.englishCheckedKey, false);
			editor.commit();
		}
		
		if(engChineseCheck.isChecked()){
			engChineseChecked = true;	
			editor.putBoolean(AppPreferences.engChineseCheckedKey, true);
			editor.commit();
		} else {
			engChineseChecked = false;	
			editor.putBoolean(AppPreferences.engChineseCheckedKey, false);
			editor.commit();
		}
		
		if (listener != null) {
			listener.onFiltersApplied(chineseChecked, englishChecked, engChineseChecked);
		}
     }
	
	/**
	 * The heading gets the bold typeface in black; the three labels get the other typeface in
	 * near-black (13, 13, 13), and the confirm button gets it with white text. Calling this before
	 * setup has found the views would dereference null fields.
	 */
	public void applyTypefaces(){		
		// Set fonts
		filterByLanguageLabel.setTypeface(TEBApplication.getInstance().getEconSansBold());		
		filterByLanguageLabel.setTextColor(Color.rgb(0, 0, 0));
		
		chineseLabel.setTypeface(TEBApplication.getInstance().getMilo());
		chineseLabel.setTextColor(Color.rgb(13, 13, 13));
		
		englishLabel.setTypeface(TEBApplication.getInstance().getMilo());
		englishLabel.setTextColor(Color.rgb(13, 13, 13));
		
		engChineseLabel.setTypeface(TEBApplication.getInstance().getMilo());
		engChineseLabel.setTextColor(Color.rgb(13, 13, 13));
		
		confirmButton.setTypeface(TEBApplication.getInstance().getMilo());
		confirmButton.setTextColor(Color.rgb(255, 255, 255));
	}
	
	/**
	 * Both divider methods recolour the same top view from colour resources, so the last call
	 * wins.
	 */
	public void setDividerDark(){		
		topDivider.setBackgroundColor(getResources().getColor(R.color.eco_toc_black_alpha));
	}
	
	public void setDividerTransparent(){		
		topDivider.setBackgroundColor(getResources().getColor(R.color.eco_toc_black_transparent));
	}	

   @Override
   public void onClick(View v) {
       // Setup registers this handler only on the close and confirm buttons; the other cases map
       // ids to a font size constant or a script type number.
       int id = v.getId(); 
       switch (id)
       {
           case R.id.tocLanguageScreen_tv_default:
                fontSize = TEBApplication.FONT_SIZE_DEFAULT;
               break;

           case R.id.tocLanguageScreen_tv_medium:
                fontSize = TEBApplication.FONT_SIZE_MEDIUM;
               break;
               
           case R.id.tocLanguageScreen_tv_large:
                fontSize = TEBApplication.FONT_SIZE_LARGE;
               break;               
    
           // Passes false, so closing asks the listener not to sync; the checkbox states are not
           // saved on this path.
           case R.id.close_fontsize_button:
               if (listener != null) {
   				listener.onCloseRequested(false);
   			}
               break;
               
           case R.id.btnConfirm:
        	   saveFilters();
        	   break;
           
           case R.id.tocLanguageScreen_tv_simplified:
        	   // Simplified maps to 1 and traditional to 2; 0 is the preference default read in
        	   // setup.
        	   scriptType = 1;
			break;

		case R.id.tocLanguageScreen_tv_traditional:
			scriptType = 2;	
			break;
       }
   }
   
   /**
    * Replaces any earlier listener; passing null silences both callbacks.
    */
   public void setMyHighlightFilterScreenListener(HighlightFilterListener listener) {
	   this.listener = listener;
   }
}
